package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * The stop request.
 *
 */
final class StopRequest extends ParserPipeline
{
    @Override
    public final short getCode()
    {
        // Command code for stop; the reply is read as a track label.
        return 0x1A;
    }

    @Override
    public final short[] parse(Stethoscope stethoscope)
    {
        // Fixed four-word payload; 0xFF & 0x7F evaluates to 0x7F.
        return new short[] {0x80, 0x80, 0xFF & 0x7F, 0xFF & 0x7F};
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
