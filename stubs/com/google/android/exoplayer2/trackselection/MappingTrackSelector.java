// Stand-in for ExoPlayer 2's MappingTrackSelector (not served by any registry here): there are no renderers to map tracks to.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector {
    // Always null: the stand-in has no renderers.
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }

    public static final class MappedTrackInfo {
        private MappedTrackInfo() {
        }
    }
}
