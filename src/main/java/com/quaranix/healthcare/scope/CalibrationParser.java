/*
 * Decodes the calibration message (code 132) into six Stethoscope timeout fields, reading
 * consecutive two-entry values from the start of the array.
 */
package com.quaranix.healthcare.scope;

class CalibrationParser implements StethoscopeParser {
    @Override
    public final short getCode()
    {
        return 132;
    }

    @Override
    public final void parse(Stethoscope scope, short[] bytes)
    {
        //This is the calibration byte

        int skip = 0; //Where this byte starts

        // Each field consumes two entries and advances skip by 2, so bytes needs at least 12
        // entries; for example, backlightTimeoutDeciseconds comes from bytes[4] and bytes[5].
        scope.sleepTimeoutMinutes = BitMask.readUInt16(new short[]{bytes[skip], bytes[skip + 1]}, 0); skip += 2;
        scope.activeTimeoutDeciseconds = BitMask.readUInt16(new short[]{bytes[skip], bytes[skip + 1]}, 0); skip += 2;
        scope.backlightTimeoutDeciseconds = BitMask.readUInt16(new short[]{bytes[skip], bytes[skip + 1]}, 0); skip += 2;
        scope.bluetoothTimeoutDeciseconds = BitMask.readUInt16(new short[]{bytes[skip], bytes[skip + 1]}, 0); skip += 2;
        scope.automaticOffTimeoutDeciseconds = BitMask.readUInt16(new short[]{bytes[skip], bytes[skip + 1]}, 0); skip += 2;
        scope.bluetoothPairTimeoutDeciseconds = BitMask.readUInt16(new short[]{bytes[skip], bytes[skip + 1]}, 0); skip += 2;
    }
}
