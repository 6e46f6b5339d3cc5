/*
 * Command 30 with a fixed four-value payload that reads nothing from the stethoscope; replies go
 * to IgnoredRecordType and then CommandErrorHandler.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

final class ResetPacket extends ParserPipeline {	
	public final short getCode() {
		return 30;
	}

	public final short[] getPayload(Stethoscope stethoscope) {
		return new short[] {
				0x0,
				0x1,
				127,
				127
				
			};
	}

	/**
	 * A new list is built on each call, so changing it affects no other caller.
	 */
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> parsers = new ArrayList<Class<? extends StethoscopeParser>>();
		parsers.add(IgnoredRecordType.class);
		parsers.add(CommandErrorHandler.class);

		return parsers;
	}
}
