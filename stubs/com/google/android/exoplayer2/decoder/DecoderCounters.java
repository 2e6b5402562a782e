// Stand-in for ExoPlayer 2's DecoderCounters (not served by any registry here): a type in the renderer events.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
