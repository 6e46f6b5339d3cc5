package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Starts or stops a track upload or download: the track index, the memory switch and the audio
 * type.
 */
final class RecordingTransferCommand extends ParserPipeline {
	private int index;

	RecordingTransferCommand(int index) {
		this.index = index;
	}

	@Override
	public final short getCode() {
		return 0x18;
	}

	@Override
	public final short[] getPayload(Stethoscope stethoscope) {
		AudioManager audio = stethoscope.audioController;
		// Read when the packet is encoded, so the switches in AudioManager at that moment are
		// sent. An unset switch goes out as 0.
		return new short[] { 0, (short) index, ReportSettingsCommand.ordinal(audio.getMemorySwitch()),
				ReportSettingsCommand.ordinal(audio.getAudioType()) };
	}

	@Override
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> list = new ArrayList<>();
		list.add(IgnoredRecordType.class);
		list.add(CommandErrorHandler.class);
		return list;
	}
}
