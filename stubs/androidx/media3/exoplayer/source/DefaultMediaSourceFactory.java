// Stand-in for Media3's DefaultMediaSourceFactory (no registry serves Media3): progressive sources (Media3.java takes
// HLS addresses to the HLS factory itself).
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final ProgressiveMediaSource.Factory progressiveFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory) {
        progressiveFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        return progressiveFactory.createMediaSource(mediaItem);
    }
}
