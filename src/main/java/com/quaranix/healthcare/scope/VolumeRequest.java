/*
 * Builds command 0x0E, which carries the stethoscope's sound amplification level and the ordinal
 * of its filter setting.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * The volume request.
 *
 */
final class VolumeRequest extends ParserPipeline
{
    @Override
    public final short getCode()
    {
        return 0x0E;
    }

    @Override
    public final short[] getPayload(Stethoscope stethoscope)
    {
        // Uses the ordinal of the filter enum, so reordering that enum's constants changes the
        // value sent.
        short f = (short)stethoscope.filter.ordinal();
        short v = (short)stethoscope.getSoundAmplificationLevel();
        // The amplification level comes first and the filter second, followed by two fixed words.
        return new short[]
            {v, f, 0x7F, 0x7F};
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
