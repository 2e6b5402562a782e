// Stand-in for ExoPlayer 2's ExtractorMediaSource (not served by any registry here): a progressive source.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;

    private ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** No container is parsed here: duration and tracks stay unknown. */
    @Override
    public Timeline open() throws IOException {
        // The stream is opened and closed unread, so only an unreachable address fails; the
        // library's source reads the media through its extractors.
        dataSourceFactory.open(new DataSpec(uri)).close();
        return new Timeline(C.TIME_UNSET, TrackGroupArray.EMPTY);
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }
}
