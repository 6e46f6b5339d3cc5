package com.quaranix.healthcare.scope;

final class TrackState
{
    /**
     * Immutable after construction; the default initializers are always overwritten by the
     * constructor.
     */
    private int count = 0;
    private boolean enabled = false;

    public TrackState(final int count, final boolean enabled)
    {
        this.count = count;
        this.enabled = enabled;
    }

    /**
     * Gets the count.
     */
    final int getCount()
    {
        return this.count;
    }

    /**
     * Gets a value indicating whether the state is enabled.
     */
    final boolean isEnabled()
    {
        return this.enabled;
    }
}
