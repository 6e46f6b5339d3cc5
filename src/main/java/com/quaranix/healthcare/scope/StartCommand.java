/*
 * Command with code 0x01 and a fixed four-entry payload that HeartbeatTask sends on every tick;
 * its only reply parser is ResetCommandHandler.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

final class StartCommand extends ParserPipeline {
	
	public final short getCode() {
		return 0x01;
	}
	
	public final short[] getPayload(Stethoscope stethoscope) {
		return new short[] { 0x80, 0x80, 0x7F, 0x7F };
	}
	
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> parsers =
			new ArrayList<Class<? extends StethoscopeParser>>();
		parsers.add(ResetCommandHandler.class);		
		return parsers;
	}

}
