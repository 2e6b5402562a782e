// Stand-in for ExoPlayer 2's Timeline (not served by any registry here): an opened source's duration and tracks.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;

public final class Timeline {
    /** In ms, C.TIME_UNSET when live or not known. */
    public final long durationMs;
    public final TrackGroupArray trackGroups;

    public Timeline(long durationMs, TrackGroupArray trackGroups) {
        this.durationMs = durationMs;
        this.trackGroups = trackGroups;
    }
}
