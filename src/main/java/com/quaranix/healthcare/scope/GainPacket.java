/*
 * Command 18, whose four-value payload starts with the stethoscope's raw output gain step,
 * followed by fixed values.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

final class GainPacket extends ParserPipeline {	
	public final short getCode() {
		return 18;
	}

	public final short[] getPayload(Stethoscope stethoscope) {
		// The byte cast keeps the low 8 bits as a signed value, so a step of 200 is sent as -56.
		return new short[] {
				(byte) stethoscope.rawOutputGainStep,
				0x80,
				127,
				127
			};
	}

	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> parsers = new ArrayList<Class<? extends StethoscopeParser>>();
		parsers.add(IgnoredRecordType.class);
		parsers.add(CommandErrorHandler.class);
		
		return parsers;
	}
}
