package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Reports the audio switches that AudioManager keeps to the stethoscope: output, input, input
 * selector and memory switch, each as its ordinal. This is what starts and stops streaming.
 */
final class ReportSettingsCommand extends ParserPipeline {
	@Override
	public final short getCode() {
		return 0x07;
	}

	@Override
	public final short[] getPayload(Stethoscope stethoscope) {
		AudioManager audio = stethoscope.audioController;
		// Read at encode time, not when queued, so later changes to AudioManager are the ones
		// sent.
		return new short[] { ordinal(audio.getOutputSwitch()), ordinal(audio.getInputSwitch()),
				ordinal(audio.getInputSelectorMode()), ordinal(audio.getMemorySwitch()) };
	}

	@Override
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> list = new ArrayList<>();
		list.add(IgnoredRecordType.class);
		list.add(CommandErrorHandler.class);
		return list;
	}

	/**
	 * A switch that is not set is sent as 0.
	 */
	static short ordinal(Enum<?> value) {
		return (short) (value == null ? 0 : value.ordinal());
	}
}
