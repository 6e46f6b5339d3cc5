/*
 * Logging facade with five levels, each taking a message alone or with an exception; Log4jLogger
 * forwards to log4j and NullLogger discards every call.
 */
package com.quaranix.healthcare.scope;

public interface ILogger {

	void debug(String message);
	
	void debug(String message, Exception exception);
	
	void info(String message);
	
	void info(String message, Exception exception);
	
	void warn(String message);
	
	void warn(String message, Exception exception);
		
	void error(String message);
	
	void error(String message, Exception exception);
	
	void fatal(String message);
	
	void fatal(String message, Exception exception);
	
}
