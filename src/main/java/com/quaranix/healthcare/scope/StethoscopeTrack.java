package com.quaranix.healthcare.scope;

/**
 * The class represents a single track for the stethoscope for body sound and
 * voice comment that can be recorded and played back.
 */
public class StethoscopeTrack
{
    // Private member variables:
    private Stethoscope stethoscope;

    // Data members:
    int index;
    String name;
    int bodySoundLength;
    int voiceCommentLength;
    boolean isLocked;

    /**
     * Constructs a stethoscope track. Both section lengths start at zero.
     *
     * @param stethoscope           The current stethoscope.
     * @param name                  The name for the track.
     * @param index                 The index of the track.
     * @param totalSize             Not used.
     * @param bodySoundLength       Not used.
     * @param voiceCommentLength    Not used.
     * @param isLocked              Value indicating whether the track is locked (i.e. cannot be deleted or have
     *                              any of the sections overwritten.
     */
    StethoscopeTrack(Stethoscope stethoscope, String name, int index, int totalSize, int bodySoundLength, int voiceCommentLength, boolean isLocked)
    {
        // The three size arguments are ignored; both section lengths always start at zero until
        // updated elsewhere in the package.
        this.stethoscope = stethoscope;
        this.name = name;
        this.index = index;
        this.bodySoundLength = 0;
        this.voiceCommentLength = 0;
        this.isLocked = isLocked;
    }

    /**
     * Gets the name of the track.
     */
    public String getName()
    {
        stethoscope.checkConnected();

        return this.name;
    }

    /**
     * Sets the name of the track.
     */
    public void setName(String value)
    {
        stethoscope.checkConnected();

        ensureUnlocked();

        BitMask.requireNonNull(value,"name");

        // convert all names to uppercase
        String uppercaseValue = value.toUpperCase();

        String k = "name";

        // only ASCII characters from 0x20 to 0x5F are allowed
        for (char c : uppercaseValue.toCharArray())
        {
            // Uppercasing first means lowercase letters pass this range check; characters above
            // '_' such as '{' or '~' are still rejected.
            if (c < ' ' || '_' < c)
            {
                throw new IllegalArgumentException("Method or property <" + k
                    + "> parameter can only have ASCII characters be between 0x" + Integer.toHexString(32)
                    + " and 0x" + Integer.toHexString(95) + ".");
            }
        }

        // The length is checked after uppercasing, which can change the length of some non-ASCII
        // strings, but those fail the character check first.
        if (uppercaseValue.length() > 6)
        {
            throw new IllegalArgumentException("Method or property <" + k
                + "> string parameter has to be between 0 and 6" + " characters.");
        }

        // Left-aligned and space-padded to exactly six characters, so "AB" is stored and sent as
        // "AB    ".
        this.name = String.format("%-6s", uppercaseValue);
        // The device must confirm the name before a settings refresh is requested, so the refresh
        // reflects the new name.
        this.stethoscope.sendCommandAndWait(new SendTextCommand(this.index, this.name));

        this.stethoscope.sendCommand(new SettingsRequest());
    }

    /**
     * Gets the index of the track.
     */
    public int getIndex()
    {
        stethoscope.checkConnected();

        return this.index;
    }

    /**
     * Gets the length the body sound section of the track.
     */
    public int getBodySoundLength()
    {
        stethoscope.checkConnected();

        return this.bodySoundLength;
    }

    /**
     * Gets the length of the audio comment section of the track.
     */
    public int getVoiceCommentLength()
    {
        stethoscope.checkConnected();

        return this.voiceCommentLength;
    }

    /**
     * Gets a value indicating whether the track is locked or not.
     */
    public boolean getIsLocked()
    {
        stethoscope.checkConnected();

        return this.isLocked;
    }

    /**
     * Sets a value indicating whether the track is locked or not.
     *
     * @param value true to lock the track for deletion or further recording, false to unlock.
     */
    public void setIsLocked(boolean value)
    {
        stethoscope.checkConnected();

        // An empty track cannot be locked or unlocked; this also means an unlocked empty track can
        // never become locked.
        if (isEmpty())
        {
            throw new StethoscopeException("The audio track is empty.");
        }

        this.isLocked = value;
        this.stethoscope.sendCommandAndWait(new SetFlagCommand(this.index, this.isLocked));

        this.stethoscope.sendCommand(new SettingsRequest());
    }

    /**
     * Deletes the track and requests a settings update.
     */
    public void delete()
    {
        stethoscope.checkConnected();

        // Deleting an empty track does nothing, not even the locked check.
        if (!this.isEmpty())
        {
            ensureUnlocked();

            this.stethoscope.sendCommand(new DeleteTrackRequest(this.index));
            this.stethoscope.requestSettingsUpdate();
        }
    }

    /**
     * Returns the name of the track.
     */
    @Override
    public String toString()
    {
        return this.getName();
    }

    /**
     * Returns true if the given section of the track is empty.
     *
     * @param type The audio type of the section to check.
     */
    final boolean isSectionEmpty(AudioType type)
    {
        boolean empty = false;

        switch (type)
        {
            case Body:
                empty = (this.bodySoundLength == 0);
                break;
            case VoiceComment:
                empty = (this.voiceCommentLength == 0);
                break;
            // Any other audio type is reported as not empty.
            default:
                break;
        }

        return empty;
    }

    /**
     * Ensures that a track is not locked.
     */
    private void ensureUnlocked()
    {
        // Goes through the getter, so this also fails when the stethoscope is disconnected.
        if (this.getIsLocked())
        {
            throw new StethoscopeException("The audio track is locked.");
        }
    }

    /**
     * Returns true if both sections are empty.
     */
    private boolean isEmpty()
    {
        return (this.bodySoundLength == 0) && (this.voiceCommentLength == 0);
    }
}
