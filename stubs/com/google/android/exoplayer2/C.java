// Stand-in for ExoPlayer 2's C (not served by any registry here): constants, audio session ids.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;

public final class C {
    /** A time that is not known, e.g. the duration of a live stream. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int INDEX_UNSET = -1;

    private C() {
    }

    public static int generateAudioSessionIdV21(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
    }
}
