/*
 * Copies a record with code 0x0083 into the stethoscope's settings, and ignores payloads shorter
 * than eight values. The fine gain is a 16-bit word built from values 6 and 7.
 */
package com.quaranix.healthcare.scope;

class SettingsRecordType implements StethoscopeParser {
	@Override
	public final short getCode() {
        return 0x0083;
    }
    
    @Override
    public final void parse(Stethoscope stethoscope, short[] payload) {
        if (payload == null || payload.length < 8) {
            return;
        }
        stethoscope.soundAmplificationLevel = payload[0];
        Filter[] filters = Filter.values();
        stethoscope.filter = filterAt(filters, payload[1], stethoscope.filter);
        stethoscope.startUpSoundAmplificationLevel = payload[2];
        stethoscope.startUpFilter = filterAt(filters, payload[3], stethoscope.startUpFilter);
        stethoscope.startupGainStep = payload[5];
        short[] field = new short[] {payload[6], payload[7]};
        stethoscope.fineGain = BitMask.readUInt16(field, 0);
        stethoscope.rawOutputGainStep = payload[4];
    }

    /**
     * An index outside the Filter enum keeps the current filter, so a negative index leaves it
     * unchanged.
     */
    private static Filter filterAt(Filter[] filters, short index, Filter current) {
        if (index >= 0 && index < filters.length) {
            return filters[index];
        }
        return current;
    }
}
