package com.quaranix.healthcare.scope;

/**
 * Passes the first word, the audio blocks the stethoscope asks for, to requestAudioBlocks; the
 * second word is read and discarded.
 */
class StatusRecordType implements StethoscopeParser {
	@Override
	public final short getCode() {
        return 0x008C;
    }
    
    @Override
    public final void parse(Stethoscope stethoscope, short[] payload) {
        short[] buffer;
        buffer = new short[] { payload[0], payload[1], };
        int blockCount = BitMask.readUInt16(buffer, 0);
        buffer = new short[] { payload[2], payload[3], };
        BitMask.readUInt16(buffer, 0);
        stethoscope.requestAudioBlocks(blockCount);
    }
}
