/*
 * Builds command 0x09, whose payload carries six timeout values read from the stethoscope: sleep,
 * active, backlight, Bluetooth, automatic off and Bluetooth pairing. Each value is split by
 * BitMask.intToBytes and sent as two words.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Sends the six timeouts.
 *
 */
final class FilterRequest extends ParserPipeline
{
    @Override
    public final short getCode()
    {
        return 0x09;
    }

    @Override
    public final short[] getPayload(Stethoscope stethoscope)
    {
        // Only the sleep timeout is in minutes; the other five fields are in deciseconds.
        short[] sleep = BitMask.intToBytes(stethoscope.sleepTimeoutMinutes);
        short[] active = BitMask.intToBytes(stethoscope.activeTimeoutDeciseconds);
        short[] backlight = BitMask.intToBytes(stethoscope.backlightTimeoutDeciseconds);
        short[] bluetooth = BitMask.intToBytes(stethoscope.bluetoothTimeoutDeciseconds);
        short[] autoOff = BitMask.intToBytes(stethoscope.automaticOffTimeoutDeciseconds);
        short[] pair = BitMask.intToBytes(stethoscope.bluetoothPairTimeoutDeciseconds);

        // For each value, element 1 of the intToBytes result goes before element 0, giving twelve
        // words in the fixed order sleep, active, backlight, Bluetooth, auto-off, pair.
        return new short[]
            {
                // sleep mode
                sleep[1], sleep[0],
                // active mode
                active[1], active[0],
                // backlight
                backlight[1], backlight[0],
                // bluetooth
                bluetooth[1], bluetooth[0],
                // auto-off
                autoOff[1], autoOff[0],
                // bluetooth paring mode
                pair[1], pair[0]
            };
    }

    @Override
    public final ArrayList<Class<? extends StethoscopeParser>> getParsers()
    {
        ArrayList<Class<? extends StethoscopeParser>> list = new ArrayList<>();

        list.add(IgnoredRecordType.class);
        list.add(CommandErrorHandler.class);

        return list;
    }
}
