// Stand-in for ExoPlayer 2's TrackSelectionArray (not served by any registry here): a type in the track events.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
