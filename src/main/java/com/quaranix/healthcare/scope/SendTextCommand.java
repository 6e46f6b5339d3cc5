/*
 * Carries one index and text, fixed at construction, into the 0x20 payload; IgnoredRecordType and
 * CommandErrorHandler are its parsers.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Names a track: the track index and the six characters of its name.
 */
final class SendTextCommand extends ParserPipeline {
	private int index;
	private String text;

	SendTextCommand(int index, String text) {
		this.index = index;
		this.text = text;
	}

	@Override
	public final short getCode() {
		return 0x20;
	}

	@Override
	public final short[] getPayload(Stethoscope stethoscope) {
		// Eight values make four words in PacketEncoder's length field. Value 0 stays 0.
		short[] payload = new short[8];
		payload[1] = (short) index;
		for (int i = 0; i < 6; i++) {
			// text needs at least six characters, or charAt throws; PacketEncoder.encode then logs
			// it and sends nothing. Only each char's low byte reaches the wire.
			payload[2 + i] = (short) text.charAt(i);
		}
		return payload;
	}

	@Override
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> list = new ArrayList<>();
		list.add(IgnoredRecordType.class);
		list.add(CommandErrorHandler.class);
		return list;
	}
}
