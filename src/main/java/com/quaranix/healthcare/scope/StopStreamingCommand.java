/*
 * A 0x08 command with a constant payload; IgnoredRecordType and CommandErrorHandler parse what
 * follows it.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Tells the stethoscope that streaming has stopped.
 */
final class StopStreamingCommand extends ParserPipeline {
	@Override
	public final short getCode() {
		return 0x08;
	}

	@Override
	public final short[] getPayload(Stethoscope stethoscope) {
		// The same four values every time, whatever stethoscope is passed; four values make two
		// words.
		return new short[] { 0x80, 0x80, 0x7F, 0x7F };
	}

	@Override
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> list = new ArrayList<>();
		list.add(IgnoredRecordType.class);
		list.add(CommandErrorHandler.class);
		return list;
	}
}
