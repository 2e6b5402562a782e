// Stand-in for ExoPlayer 2's MediaSource (not served by any registry here): a source that the player opens on prepare.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

public interface MediaSource {
    /** Opens the source (called off the main thread) and returns what it declares. */
    Timeline open() throws IOException;
}
