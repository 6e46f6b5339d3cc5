/*
 * Builds command 0x23, which deletes one track; its four-word payload carries the track index as
 * the second word, and IgnoredRecordType and CommandErrorHandler are the reply parsers.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * The delete track request.
 *
 */
final class DeleteTrackRequest extends ParserPipeline
{
    private int index;

    DeleteTrackRequest(int index)
    {
        this.index = index;
    }

    @Override
    public final short getCode()
    {
        return 0x23;
    }

    @Override
    public final short[] getPayload(Stethoscope stethoscope)
    {
        // The (byte) cast keeps only the low eight bits, so index 300 is sent as 44 and index 200
        // as -56.
        return new short[] {0, (byte) index, 0xDE, 0x55};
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
