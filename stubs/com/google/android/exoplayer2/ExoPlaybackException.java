// Stand-in for ExoPlayer 2's ExoPlaybackException (not served by any registry here): a playback error, here only of type SOURCE.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;

    public final int type;
    public final int rendererIndex;

    private ExoPlaybackException(int type, IOException cause, int rendererIndex) {
        super(cause);
        this.type = type;
        this.rendererIndex = rendererIndex;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, C.INDEX_UNSET);
    }

    public IOException getSourceException() {
        return (IOException) getCause();
    }
}
