/*
 * Carries one index and flag, fixed at construction, into the 0x21 payload; IgnoredRecordType and
 * CommandErrorHandler are its parsers.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Locks or unlocks a track: the track index and the lock flag.
 */
final class SetFlagCommand extends ParserPipeline {
	private int index;
	private boolean flag;

	SetFlagCommand(int index, boolean flag) {
		this.index = index;
		this.flag = flag;
	}

	@Override
	public final short getCode() {
		return 0x21;
	}

	@Override
	public final short[] getPayload(Stethoscope stethoscope) {
		// Four values give two words; the flag goes out as 1 or 0, and only the index's low eight
		// bits survive encode.
		return new short[] { 0, (short) index, 0, (short) (flag ? 1 : 0) };
	}

	@Override
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> list = new ArrayList<>();
		list.add(IgnoredRecordType.class);
		list.add(CommandErrorHandler.class);
		return list;
	}
}
