/*
 * Decodes the stethoscope's panic packet (code 0x8E) into a source file name and line number,
 * keeps both in fields, and logs them as a warning. The fields are overwritten on each call.
 */
package com.quaranix.healthcare.scope;

class PanicCommandHandler implements StethoscopeParser {
	private ILogger logger = ConfigurationFactory.getLogger(PanicCommandHandler.class);
	private int line;
	private String file;
	@Override
	public final short getCode()
	{
		return 0x8E;
	}

	@Override
	public final void parse(Stethoscope stethoscope, short[] buffer)
	{
		BitMask.readUInt16(new short[] { buffer[0], buffer[1] }, 0);
		StringBuilder sb = new StringBuilder();
		//Stop before the line #
		for (int i = 2; i < buffer.length - 4; i++)
		{
			sb.append((char) buffer[i]);
		}
		sb.trimToSize();
		file = sb.toString();
		// The last element is passed first, so the two trailing elements go to readUInt16 in
		// reverse order.
		line = BitMask.readUInt16(
				new short[] { buffer[buffer.length - 1], buffer[buffer.length - 2] }, 0);
		logger.warn("The stethoscope has sent a panic command in " + file + " line " + line + ".");
	}
}
