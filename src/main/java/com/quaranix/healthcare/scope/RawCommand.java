package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Sends u-Law audio as it is given; no reply is waited for.
 */
final class RawCommand extends ParserPipeline {
	private short[] data;

	RawCommand(short[] data) {
		// Cloned, so the caller may reuse its buffer right away.
		this.data = data.clone();
	}

	@Override
	public final short getCode() {
		return 0x15;
	}

	@Override
	public final short[] getPayload(Stethoscope stethoscope) {
		return data.clone();
	}

	@Override
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		// No parsers, so the sender never waits for a reply.
		return new ArrayList<Class<? extends StethoscopeParser>>();
	}
}
