/*
 * Command 15 packs three button-enable flags into a 3-bit BitMask and sends its first element,
 * followed by three fixed values.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

final class VolumeEqPacket extends ParserPipeline {	
	public final short getCode() {
		return 15;
	}

	public final short[] getPayload(Stethoscope stethoscope) {
		// Bit 0 holds the M button flag, bit 1 the filter button flag, and bit 2 the flag for the
		// plus and minus buttons.
		BitMask mask = new BitMask(3);
		mask.setBit(0, stethoscope.isMButtonEnabled);
		mask.setBit(1, stethoscope.isFilterButtonEnabled);
		mask.setBit(2, stethoscope.isPlusAndMinusButtonsEnabled);
	
		return new short[] {
				mask.toArray()[0],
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
