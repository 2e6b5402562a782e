// Stand-in for ExoPlayer 2's DefaultBandwidthMeter (not served by any registry here): no bitrate is adapted here.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;

import com.google.android.exoplayer2.util.Clock;

public final class DefaultBandwidthMeter {
    /** eventListener: callers pass null. */
    public DefaultBandwidthMeter(Handler eventHandler, Object eventListener, int maxWeight, Clock clock) {
    }
}
