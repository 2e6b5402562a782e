// Stand-in for Media3's MediaSource (no registry serves Media3): a media item with the data source factory that opens
// it.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;

import java.io.IOException;
import java.util.List;

public abstract class MediaSource {
    // The library's C.TIME_UNSET: no known duration (a live source).
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }

    protected final MediaItem mediaItem;
    protected final DataSource.Factory dataSourceFactory;

    protected MediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    // Engine side, off the main thread: opens the source, adds the track groups it declares with the selection made,
    // and gives the duration in ms, or TIME_UNSET.
    public abstract long load(List<Tracks.Group> groups, String preferredAudioLanguage) throws IOException;
}
