/*
 * Command 13 sends entries 46 through 91 of the display bitmap's pixel array, continuing where
 * FirstBitmapPacket stops; replies go to the same two parsers.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;
import java.util.Arrays;

class SecondBitmapPacket extends ParserPipeline {

	SecondBitmapPacket() {
		ConfigurationFactory.getLogger(SecondBitmapPacket.class);
	}
	
	public final short getCode() {
		return 13;
	}

	public final short[] getPayload(Stethoscope stethoscope) {
		IBitmap display = stethoscope.display;
		short[] buffer = display.getStethoscopeBitmapPixels();
		// The end bound is exclusive, so this gives 46 entries, zero-padded past the array's end.
		buffer = Arrays.copyOfRange(buffer, 46, 92);
		return buffer;
	}

	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> parsers = new ArrayList<Class<? extends StethoscopeParser>>();
		parsers.add(IgnoredRecordType.class);
		parsers.add(CommandErrorHandler.class);

		return parsers;
	}
}
