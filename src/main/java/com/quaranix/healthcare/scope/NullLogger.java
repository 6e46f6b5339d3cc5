package com.quaranix.healthcare.scope;

/**
 * ILogger that discards every message, for when no logging is wanted.
 */
public class NullLogger implements ILogger {

	public NullLogger() {
		
	}
	
	/**
	 * The name is accepted to match Log4jLogger and is ignored.
	 */
	public NullLogger( String clazz ) {
		
	}

	@Override
	public void debug(String message) {
		// Ignore log requests
	}

	@Override
	public void debug(String message, Exception exception) {
		// Ignore log requests
	}

	@Override
	public void info(String message) {
		// Ignore log requests
	}

	@Override
	public void info(String message, Exception exception) {
		// Ignore log requests
	}

	@Override
	public void warn(String message) {
		// Ignore log requests
	}

	@Override
	public void warn(String message, Exception exception) {
		// Ignore log requests
	}

	@Override
	public void error(String message) {
		// Ignore log requests
	}

	@Override
	public void error(String message, Exception exception) {
		// Ignore log requests
	}

	@Override
	public void fatal(String message) {
		// Ignore log requests
	}

	@Override
	public void fatal(String message, Exception exception) {
		// Ignore log requests
		
	}

}
