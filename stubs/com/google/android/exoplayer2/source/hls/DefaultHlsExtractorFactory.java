// Stand-in for ExoPlayer 2's DefaultHlsExtractorFactory (not served by any registry here): no segment is parsed here.
package com.google.android.exoplayer2.source.hls;

public final class DefaultHlsExtractorFactory {
}
