package com.quaranix.healthcare.scope;

/**
 * Parses track labels, code 143: every 8 entries hold a 6-character label and 2 lock bytes.
 */
class TrackLabelParser implements StethoscopeParser {
    @Override
    public final short getCode()
    {
        return 143;
    }

    @Override
    public final void parse(Stethoscope scope, short[] bytes)
    {
        boolean first = false;
        int idx = 0;
        char[] label = new char[6];
        short[] locked = new short[2];
        int labelIdx = 0;
        int lockIdx = 0;
        boolean trackUnlocked = false;

        // Creates tracks when none exist yet; otherwise updates the existing tracks at matching
        // indices in place.
        if (scope.stethoscopeTracks.size() == 0)
        {
            first = true;
        }

        //Bytes aren't packed by 2's like other data.
        //So, we need to read the first 6 bytes, the the next 2 (30 & 31/32) are part of the lock mechanism
        //Then go for 8
        for (int i = 0; i < bytes.length; i++)
        {
            if (labelIdx < 6)
            {
                label[labelIdx] = (char)bytes[i];
                labelIdx++;
            }
            else
            {
                locked[lockIdx] = bytes[i];
                lockIdx++;
            }

            //It's as if there were 8 bytes between LABEL BYTES
            //When we hit the 8th byte, we know we need to process the record
            if ((i + 1) % 8 == 0 && i != 0)
            {
                // Only the lock pairs (30,32) and (30,31) mark a track as unlocked.
                if (locked[0] == 30 && locked[1] == 32 || locked[0] == 30 && locked[1] == 31)
                    trackUnlocked = true;

                if (first)
                    scope.stethoscopeTracks.add(new StethoscopeTrack(scope, String.copyValueOf(label), idx, 0, 0, 0, !trackUnlocked));
                else
                {
                    StethoscopeTrack stethTrack = scope.stethoscopeTracks.get(idx);
                    stethTrack.name = String.copyValueOf(label);
                    stethTrack.isLocked = !trackUnlocked;
                }

                idx++;
                labelIdx = 0;
                lockIdx = 0;
                // Resets the per-record state so nothing carries over into the next record.
                trackUnlocked = false;
            }
        }
    }
}
