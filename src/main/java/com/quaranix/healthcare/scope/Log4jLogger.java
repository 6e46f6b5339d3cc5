/*
 * Implements ILogger on top of a log4j Logger: each method forwards its message, and the exception
 * when one is given, to the log4j method of the same level. Output goes wherever the log4j
 * configuration sends that logger's name.
 */
package com.quaranix.healthcare.scope;

import org.apache.log4j.Logger;

public class Log4jLogger implements ILogger {

	/**
	 * Set once in a constructor and used by every logging method.
	 */
	private Logger logger;
	
	public Log4jLogger() {
		this.initLogger("");
	}
	
	/**
	 * clazz is passed to log4j as the logger name; log4j returns the same Logger for the same
	 * name, so instances built with one name share its level and appenders.
	 */
	public Log4jLogger( String clazz ) {
		this.initLogger(clazz);
	}
	
	/**
	 * Both constructors end here, so logger is never left unset after construction.
	 */
	private void initLogger(String clazz) {
		this.logger = Logger.getLogger(clazz);
	}
	
	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ILogger#debug(java.lang.String)
	 */
	public void debug(String message) {
		this.logger.debug(message);
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ILogger#debug(java.lang.String, java.lang.Exception)
	 */
	public void debug(String message, Exception exception) {
		// The two-argument forms hand the exception to log4j as a Throwable, so its stack trace is
		// recorded with the message.
		this.logger.debug(message, exception);
	}
	
	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ILogger#info(java.lang.String)
	 */
	public void info(String message) {
		this.logger.info(message);
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ILogger#info(java.lang.String, java.lang.Exception)
	 */
	public void info(String message, Exception exception) {
		this.logger.info(message, exception);
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ILogger#warn(java.lang.String)
	 */
	public void warn(String message) {
		this.logger.warn(message);
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ILogger#warn(java.lang.String, java.lang.Exception)
	 */
	public void warn(String message, Exception exception) {
		this.logger.warn(message, exception);
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ILogger#error(java.lang.String)
	 */
	public void error(String message) {
		this.logger.error(message);
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ILogger#error(java.lang.String, java.lang.Exception)
	 */
	public void error(String message, Exception exception) {
		this.logger.error(message, exception);
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ILogger#fatal(java.lang.String)
	 */
	public void fatal(String message) {
		this.logger.fatal(message);
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ILogger#fatal(java.lang.String, java.lang.Exception)
	 */
	public void fatal(String message, Exception exception) {
		this.logger.fatal(message, exception);
	}

}
