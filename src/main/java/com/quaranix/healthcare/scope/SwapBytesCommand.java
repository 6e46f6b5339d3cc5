package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * This command sends its data with each pair of adjacent entries swapped.
 * 
 */
final class SwapBytesCommand extends ParserPipeline {

	private short[] data = null;
	
	/**
	 * Copies the input, so later changes to the caller's array are not seen.
	 */
	SwapBytesCommand(short[] data) {
		this.data = new short[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}
	
	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ParserPipeline#getCode()
	 */
	public final short getCode() {
		return 0x14;
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ParserPipeline#getPayload(com.quaranix.healthcare.scope.Stethoscope)
	 */
	public final short[] getPayload(Stethoscope stethoscope) {
		// Assumes an even length; an odd length would read past the end.
		short[] tempPayload = new short[this.data.length];
		for (int i = 0; i < this.data.length; i+=2) {
			tempPayload[i] = this.data[i + 1];
			tempPayload[i + 1] = this.data[i];
		}
		return tempPayload;
	}

	/* (non-Javadoc)
	 * @see com.quaranix.healthcare.scope.ParserPipeline#getParsers()
	 */
	public final ArrayList<Class<? extends StethoscopeParser>> getParsers() {
		return new ArrayList<Class<? extends StethoscopeParser>>();
	}

}
