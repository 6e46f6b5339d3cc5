/*
 * Command with code 0x05 and the same fixed four-entry payload as the other commands; its replies
 * are handled by the SettingsRecordType and CommandErrorHandler parsers.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

final class SettingsCommand extends ParserPipeline {
	
	public final short getCode() {
		return 0x05;
	}

	public final short[] getPayload(Stethoscope stethoscope) {
		return new short[]{ 0x80, 0x80, 0x7F, 0x7F };
	}
	
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		ArrayList<Class<? extends StethoscopeParser>> parsers =
			new ArrayList<Class<? extends StethoscopeParser>>();
		parsers.add(SettingsRecordType.class);
		parsers.add(CommandErrorHandler.class);
		return parsers;
	}
	
}
