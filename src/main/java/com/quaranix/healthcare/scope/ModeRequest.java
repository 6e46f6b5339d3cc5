/*
 * Builds command 0x06, whose reply is handed to CalibrationParser and CommandErrorHandler.
 */
package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Asks for the six timeouts.
 *
 */
final class ModeRequest extends ParserPipeline
{
    @Override
    public final short getCode()
    {
        return 0x06;
    }

    @Override
    public final short[] getPayload(Stethoscope stethoscope)
    {
        // The payload never reads the stethoscope argument, so every instance sends the same four
        // words.
        return new short[] {0x80, 0x80, 0xF7, 0xF7};
    }

    @Override
    public final ArrayList<Class<? extends StethoscopeParser>> getParsers()
    {
        ArrayList<Class<? extends StethoscopeParser>> list = new ArrayList<>();

        list.add(CalibrationParser.class);
        list.add(CommandErrorHandler.class);

        return list;
    }
}
