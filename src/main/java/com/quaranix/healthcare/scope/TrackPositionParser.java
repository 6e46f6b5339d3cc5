/*
 * Decodes the track position message (code 144) into lengths for twelve existing tracks, each
 * found by its index field.
 */
package com.quaranix.healthcare.scope;

import java.util.Iterator;

class TrackPositionParser implements StethoscopeParser {
    @Override
    public final short getCode()
    {
        return 144;
    }
    
    @Override
    public final void parse(Stethoscope scope, short[] bytes)
    {
        int trackIndex = 0;

        // i steps from 0 to 22, covering tracks 0 to 11. Three 24-entry tables follow each other,
        // so bytes needs at least 72 entries, and each index from 0 to 11 must already have a
        // track.
        for (int i = 0; i < 24; i += 2)
        {
            //Find the track with the current index
            StethoscopeTrack currentTrack = null;
            Iterator<StethoscopeTrack> iterator = scope.stethoscopeTracks.iterator();
            while (iterator.hasNext())
            {
                StethoscopeTrack track = iterator.next();
                if (track.index == trackIndex)
                {
                    currentTrack = track;
                    break;
                }
            }

            //Record the track length
            int trackLength = BitMask.readUInt16(new short[]{bytes[i], bytes[i + 1]}, 0);
            //Track comment length
            int trackCommentLength = BitMask.readUInt16(new short[]{bytes[i + 24], bytes[i + 24 + 1]}, 0);
            //The body sounds length is read but not used
            BitMask.readUInt16(new short[]{bytes[i + 48], bytes[i + 48 + 1]}, 0);

            // Shifting left by 4 multiplies by 16, so for track 2, bytes[4] and bytes[5] decoding
            // to 100 give bodySoundLength 1600.
            currentTrack.bodySoundLength = trackLength << 4;
            currentTrack.voiceCommentLength = trackCommentLength << 4;

            trackIndex++;
        }
    }
}
