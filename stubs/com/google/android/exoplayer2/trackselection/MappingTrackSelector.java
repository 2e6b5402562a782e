// Stand-in for ExoPlayer 2's MappingTrackSelector (not served by any registry here): the prepared source's tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {
    private MappedTrackInfo currentMappedTrackInfo;

    /** Null until a source is prepared. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** Called by the player with the groups of the source it prepared. */
    public final void selectTracks(TrackGroupArray trackGroups) {
        currentMappedTrackInfo = new MappedTrackInfo(trackGroups);
    }

    public static final class MappedTrackInfo {
        public final TrackGroupArray trackGroups;

        MappedTrackInfo(TrackGroupArray trackGroups) {
            this.trackGroups = trackGroups;
        }
    }
}
