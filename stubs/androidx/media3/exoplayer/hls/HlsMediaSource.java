// Stand-in for Media3's HlsMediaSource (no registry serves Media3): reads the playlists only (chunkless). A master's
// variants make one video group, each audio rendition an audio group; the first variant's media playlist gives the
// duration, or none while it is live (no #EXT-X-ENDLIST).
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the master playlist and then the first variant's media playlist, and sums the #EXTINF
 * seconds only when #EXT-X-ENDLIST is present.
 */
public final class HlsMediaSource extends MediaSource {
    // Video codec families the stand-in knows; it has decoders for the first seven.
    private static final List<String> VIDEO_CODECS = Arrays.asList(
            "avc1", "avc3", "hev1", "hvc1", "mp4v", "vp08", "vp09", "av01", "dvh1", "dvhe", "vvc1", "vvi1");

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        super(mediaItem, dataSourceFactory);
    }

    // Selects every supported video track (adaptive) and one audio rendition: the preferred language's, else the first.
    @Override
    public long load(List<Tracks.Group> groups, String preferredAudioLanguage) throws IOException {
        List<String> lines = read(mediaItem.uri);
        List<Format> video = new ArrayList<>();
        List<Format> audio = new ArrayList<>();
        Uri mediaPlaylist = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                String codec = null;
                for (String c : String.valueOf(attribute(line, "CODECS")).split(",")) {
                    c = c.trim();
                    if (codec == null && c.length() >= 4 && VIDEO_CODECS.contains(c.substring(0, 4))) {
                        codec = c;
                    }
                }
                if (codec != null || attribute(line, "RESOLUTION") != null) {
                    String bandwidth = attribute(line, "BANDWIDTH");
                    String frameRate = attribute(line, "FRAME-RATE");
                    video.add(new Format(String.valueOf(video.size()), codec,
                            bandwidth == null ? -1 : Integer.parseInt(bandwidth), null, null,
                            frameRate == null ? -1 : Float.parseFloat(frameRate)));
                }
                if (mediaPlaylist == null && i + 1 < lines.size()) {
                    mediaPlaylist = Uri.parse(URI.create(mediaItem.uri.toString()).resolve(lines.get(i + 1)).toString());
                }
            } else if (line.startsWith("#EXT-X-MEDIA:") && "AUDIO".equals(attribute(line, "TYPE"))) {
                audio.add(new Format(attribute(line, "GROUP-ID") + ":" + attribute(line, "NAME"), null, -1,
                        attribute(line, "LANGUAGE"), null, -1));
            }
        }
        boolean[] supported = new boolean[video.size()];
        for (int i = 0; i < supported.length; i++) {
            String codec = video.get(i).codecs;
            // Support is fixed by a codec's place in VIDEO_CODECS, and a variant with no video
            // codec counts as supported. The library asks the device's decoders instead.
            supported[i] = codec == null || VIDEO_CODECS.indexOf(codec.substring(0, 4)) < 7;
        }
        if (!video.isEmpty()) {
            groups.add(new Tracks.Group(C.TRACK_TYPE_VIDEO, video.toArray(new Format[0]), supported, supported.clone()));
        }
        int chosen = 0;
        for (int i = audio.size() - 1; i >= 0; i--) {
            // Matching is exact string equality, scanned backwards so the first match wins: with
            // "fr" and renditions en, fr, fr, the second is chosen. The library's selector
            // normalizes language codes and also scores partial matches.
            chosen = preferredAudioLanguage != null && preferredAudioLanguage.equals(audio.get(i).language) ? i : chosen;
        }
        for (int i = 0; i < audio.size(); i++) {
            groups.add(new Tracks.Group(C.TRACK_TYPE_AUDIO, new Format[] {audio.get(i)}, new boolean[] {true},
                    new boolean[] {i == chosen}));
        }
        if (mediaPlaylist != null) {
            lines = read(mediaPlaylist);
        }
        if (!lines.contains("#EXT-X-ENDLIST")) {
            return TIME_UNSET;
        }
        double seconds = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            }
        }
        return Math.round(seconds * 1000);
    }

    // The playlist's lines, trimmed, without blank ones.
    private List<String> read(Uri uri) throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = dataSourceFactory.createDataSource().open(uri)) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new DataSourceException("Input does not start with the #EXTM3U header.", null,
                    DataSourceException.CONNECTION_FAILED);
        }
        return lines;
    }

    // The value of one attribute of a tag line, without quotes, or null.
    private static String attribute(String line, String name) {
        Matcher m = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|([^,]*))").matcher(line);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(3);
    }

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setExtractorFactory(DefaultHlsExtractorFactory extractorFactory) {
            return this;
        }

        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }
}
