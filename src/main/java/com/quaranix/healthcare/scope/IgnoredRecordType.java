/*
 * Accepts record code 0x0088 and reads its first four payload values as two 16-bit words without
 * storing them, so the record leaves the stethoscope unchanged.
 */
package com.quaranix.healthcare.scope;

class IgnoredRecordType implements StethoscopeParser {
	@Override
	public final short getCode() {
	        return 0x0088;
	    }

    @Override
    public final void parse(Stethoscope stethoscope, short[] payload) {
        short[] buffer;
        buffer = new short[] {payload[0], payload[1],};
        BitMask.readUInt16(buffer, 0);
        buffer = new short[] {payload[2], payload[3],};
        BitMask.readUInt16(buffer, 0);
    }
}
