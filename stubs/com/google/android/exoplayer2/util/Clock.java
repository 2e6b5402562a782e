// Stand-in for ExoPlayer 2's Clock (not served by any registry here): the elapsed-time clock, by default the system's.
package com.google.android.exoplayer2.util;

import android.os.SystemClock;

public interface Clock {
    Clock DEFAULT = SystemClock::elapsedRealtime;

    long elapsedRealtime();
}
