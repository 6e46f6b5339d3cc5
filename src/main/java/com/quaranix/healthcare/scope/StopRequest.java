package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Asks for the track labels.
 *
 */
final class StopRequest extends ParserPipeline
{
    @Override
    public final short getCode()
    {
        // The reply is read as the track labels.
        return 0x1A;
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

        list.add(TrackLabelParser.class);
        list.add(CommandErrorHandler.class);

        return list;
    }
}
