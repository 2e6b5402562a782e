// Stand-in for ExoPlayer 2's AdaptiveTrackSelection (not served by any registry here): no bitrate is adapted here.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Clock;

public final class AdaptiveTrackSelection {
    public static final int DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS = 10000;
    public static final float DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE = 0.75f;

    private AdaptiveTrackSelection() {
    }

    public static final class Factory {
        public Factory(DefaultBandwidthMeter meter, int maxInitialBitrate, int minUpMs, int maxDownMs, int minRetainMs,
                       float bandwidthFraction, float liveEdgeFraction, long reevaluationMs, Clock clock) {
        }
    }
}
