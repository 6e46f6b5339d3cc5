package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Asks for the lengths of the tracks.
 *
 */
final class PlayRequest extends ParserPipeline
{
    @Override
    public final short getCode()
    {
        // The reply carries the track lengths.
        return 0x1B;
    }

    @Override
    public final short[] getPayload(Stethoscope stethoscope)
    {
        // Fixed four-word payload.
        return new short[] {0x80, 0x80, 0x7F, 0x7F};
    }

    @Override
    public final ArrayList<Class<? extends StethoscopeParser>> getParsers()
    {
        ArrayList<Class<? extends StethoscopeParser>> list = new ArrayList<>();

        list.add(TrackPositionParser.class);
        list.add(CommandErrorHandler.class);

        return list;
    }
}
