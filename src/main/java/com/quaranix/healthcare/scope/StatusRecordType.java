package com.quaranix.healthcare.scope;

/**
 * Applies the first status word as the audio input switch; the second word is read and discarded.
 */
class StatusRecordType implements StethoscopeParser {
	@Override
	public final short getCode() {
        return (short)0x008C;
    }
    
    @Override
    public final void parse(Stethoscope stethoscope, short[] payload) {
        short[] buffer;
        buffer = new short[] { payload[0], payload[1], };
        int state2 = BitMask.readUInt16(buffer, 0);
        buffer = new short[] { payload[2], payload[3], };
        BitMask.readUInt16(buffer, 0);
        stethoscope.applyAudioInputSwitch(state2);
    }
}
