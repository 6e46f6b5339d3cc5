package com.quaranix.healthcare.scope;

final class TrackState
{
    /**
     * Immutable after construction; the default initializers are always overwritten by the
     * constructor.
     */
    private int count = 0;
    private boolean endOfOutputStream = false;

    public TrackState(final int count, final boolean endOfOutputStream)
    {
        this.count = count;
        this.endOfOutputStream = endOfOutputStream;
    }

    /**
     * Gets the count.
     */
    final int getCount()
    {
        return this.count;
    }

    /**
     * Gets a value indicating whether the output stream ends after these blocks.
     */
    final boolean isEndOfOutputStream()
    {
        return this.endOfOutputStream;
    }
}
