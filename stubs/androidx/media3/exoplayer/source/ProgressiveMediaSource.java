// Stand-in for Media3's ProgressiveMediaSource (no registry serves Media3): opens the stream and checks that its
// container is recognised.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.extractor.DefaultExtractorsFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads at most SNIFF_LENGTH bytes, stopping early at end of stream, and fails if the extractors
 * reject them. The library raises that failure as UnrecognizedInputFormatException, a
 * ParserException, not a DataSourceException.
 */
public final class ProgressiveMediaSource extends MediaSource {
    private final DefaultExtractorsFactory extractorsFactory;

    private ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory) {
        super(mediaItem, dataSourceFactory);
        this.extractorsFactory = extractorsFactory;
    }

    // No groups: the stand-in does not demultiplex, so the container's tracks stay unknown, as does its length.
    @Override
    public long load(List<Tracks.Group> groups, String preferredAudioLanguage) throws IOException {
        byte[] head = new byte[DefaultExtractorsFactory.SNIFF_LENGTH];
        int length = 0;
        try (InputStream in = dataSourceFactory.createDataSource().open(mediaItem.uri)) {
            for (int n; length < head.length && (n = in.read(head, length, head.length - length)) > 0; ) {
                length += n;
            }
        }
        if (!extractorsFactory.sniff(head, length)) {
            throw new DataSourceException("None of the available extractors could read the stream.", null,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
        }
        return TIME_UNSET;
    }

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;
        private final DefaultExtractorsFactory extractorsFactory;

        public Factory(DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem, dataSourceFactory, extractorsFactory);
        }
    }
}
