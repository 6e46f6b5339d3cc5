package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Groups the parsers for one code and tracks a read position.
 */
abstract class ParserPipeline {
    private int position = 0;

    public abstract short getCode();

    public abstract short[] parse(Stethoscope scope);

    public abstract ArrayList<Class<? extends StethoscopeParser>> getParsers();

    public int getPosition() {
        return position;
    }

    /**
     * The position is not checked for range.
     */
    public void setPosition(int position) {
        this.position = position;
    }
}
