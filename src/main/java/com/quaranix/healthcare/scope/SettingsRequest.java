/*
 * Builds command 0x04 with a fixed four-word payload; StethoscopeErrorHandler and
 * CommandErrorHandler are its reply parsers.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Asks for the error flags.
 *
 */
final class SettingsRequest extends ParserPipeline
{
    @Override
    public final short getCode()
    {
        return 0x04;
    }

    @Override
    public final short[] getPayload(Stethoscope stethoscope)
    {
        // Four-word payload.
        return new short[] {0x80, 0x80, 0x7F, 0x7F};
    }

    @Override
    public final ArrayList<Class<? extends StethoscopeParser>> getParsers()
    {
        // A new list is built on each call, so a caller may change it without affecting later
        // requests.
        ArrayList<Class<? extends StethoscopeParser>> list = new ArrayList<>();

        list.add(StethoscopeErrorHandler.class);
        list.add(CommandErrorHandler.class);

        return list;
    }
}
