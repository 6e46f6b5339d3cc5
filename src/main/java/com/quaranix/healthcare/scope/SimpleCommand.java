package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * This command is used send an empty response back to the
 * stethoscope.
 * 
 */
final class SimpleCommand extends ParserPipeline {
	
	/**
	 * Command code 0x13.
	 */
	public final short getCode() {
		return 0x13;
	}

	@Override
	public final short[] getPayload(Stethoscope stethoscope) {
		// The same four-entry body as the other plain commands.
		return new short[]{ 0x80, 0x80, 0x7F, 0x7F };
	}
	
	@Override
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		return new ArrayList<Class<? extends StethoscopeParser>>();
	}

}
