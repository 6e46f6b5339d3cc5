package com.quaranix.healthcare.scope;

import java.util.ArrayList;

/**
 * Groups the parsers for one code and counts how often the command was resent.
 */
abstract class ParserPipeline {
    private int resendCount = 0;

    public abstract short getCode();

    public abstract short[] getPayload(Stethoscope scope);

    public abstract ArrayList<Class<? extends StethoscopeParser>> getParsers();

    public int getResendCount() {
        return resendCount;
    }

    /**
     * The count is not checked for range.
     */
    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }
}
