/*
 * Command with code 0x03 that HeartbeatTask sends on every tick after the start command; it
 * carries the same fixed four-entry payload as the other commands.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

final class StatusCommand extends ParserPipeline {
	
	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ParserPipeline#getCode()
	 */
	public final short getCode() {
		return 0x03;
	}
	
	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ParserPipeline#getPayload(com.quaranix.healthcare.scope.Stethoscope)
	 */
	public final short[] getPayload(Stethoscope stethoscope) {
		return new short[] { 0x80, 0x80, 0x7F, 0x7F };
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ParserPipeline#getParsers()
	 */
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		// A new list is built on each call, so callers may change it freely; replies are offered
		// to the DeviceInfoRecordType and CommandErrorHandler parsers.
		ArrayList<Class<? extends StethoscopeParser>> parsers =
			new ArrayList<Class<? extends StethoscopeParser>>();
		parsers.add(DeviceInfoRecordType.class);
		parsers.add(CommandErrorHandler.class);
		return parsers;
	}
	
}
