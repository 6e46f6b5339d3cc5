/*
 * Command 12 sends the first 46 entries of the display bitmap's pixel array, and its replies go to
 * IgnoredRecordType and then CommandErrorHandler.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;
import java.util.Arrays;

class FirstBitmapPacket extends ParserPipeline {

	FirstBitmapPacket() {
		ConfigurationFactory.getLogger(FirstBitmapPacket.class);
	}
	
	public final short getCode() {
		return 12;
	}

	public final short[] getPayload(Stethoscope stethoscope) {
		IBitmap display = stethoscope.display;
		short[] buffer = display.getStethoscopeBitmapPixels();
		// copyOfRange always returns 46 entries, zero-padded if the pixel array is shorter;
		// SecondBitmapPacket sends entries 46 to 91.
		buffer = Arrays.copyOfRange(buffer, 0, 46);
		return buffer;
	}

	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> parsers = new ArrayList<Class<? extends StethoscopeParser>>();
		parsers.add(IgnoredRecordType.class);
		parsers.add(CommandErrorHandler.class);

		return parsers;
	}
}
