// Stand-in for ExoPlayer 2's DefaultLoadControl (not served by any registry here): no media is buffered here.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

public class DefaultLoadControl implements LoadControl {
    public static final int DEFAULT_TARGET_BUFFER_BYTES = -1;

    public DefaultLoadControl() {
    }

    public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs, int startMs, int restartMs,
                              int targetBytes, boolean timeFirst) {
    }
}
