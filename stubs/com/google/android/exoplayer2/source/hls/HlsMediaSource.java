// Stand-in for ExoPlayer 2's HlsMediaSource (not served by any registry here): reads the HLS playlists for tracks and duration.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource implements MediaSource {
    private final Uri uri;
    private final DefaultDataSourceFactory dataSourceFactory;
    private final Handler eventHandler;
    private final MediaSourceEventListener eventListener;

    private HlsMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, Handler eventHandler,
                           MediaSourceEventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /**
     * A master playlist gives a video group of its variants (RESOLUTION, FRAME-RATE), an audio group for
     * each TYPE=AUDIO rendition and a text group for each TYPE=SUBTITLES one; the first variant's media
     * playlist then gives the duration: the sum of #EXTINF with #EXT-X-ENDLIST, else live (C.TIME_UNSET).
     */
    @Override
    public Timeline open() throws IOException {
        List<String> lines = load(uri);
        List<TrackGroup> groups = new ArrayList<>();
        List<Format> variants = new ArrayList<>();
        Uri mediaPlaylist = null;
        try {
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    String size = attribute(line, "RESOLUTION");
                    String frameRate = attribute(line, "FRAME-RATE");
                    int x = size == null ? -1 : size.indexOf('x');
                    // Every variant gets video/avc whatever its CODECS attribute says, while the
                    // library takes the format from CODECS.
                    variants.add(new Format(String.valueOf(variants.size()), "video/avc", null,
                            x < 0 ? -1 : Integer.parseInt(size.substring(0, x)), x < 0 ? -1 : Integer.parseInt(size.substring(x + 1)),
                            frameRate == null ? -1 : Float.parseFloat(frameRate)));
                    if (mediaPlaylist == null && i + 1 < lines.size()) {
                        mediaPlaylist = Uri.parse(URI.create(uri.toString()).resolve(lines.get(i + 1)).toString());
                    }
                } else if (line.startsWith("#EXT-X-MEDIA:")) {
                    String type = attribute(line, "TYPE");
                    // Audio renditions always get the AAC type here, while the library derives it
                    // from the codecs.
                    String mime = "AUDIO".equals(type) ? "audio/mp4a-latm" : "SUBTITLES".equals(type) ? "text/vtt" : null;
                    if (mime != null) {
                        groups.add(new TrackGroup(new Format(attribute(line, "GROUP-ID") + ":" + attribute(line, "NAME"), mime,
                                attribute(line, "LANGUAGE"), -1, -1, -1)));
                    }
                }
            }
            if (!variants.isEmpty()) {
                groups.add(0, new TrackGroup(variants.toArray(new Format[0])));
            }
            if (mediaPlaylist != null) {
                lines = load(mediaPlaylist);
            }
            double seconds = 0;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                }
            }
            long durationMs = lines.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1000) : C.TIME_UNSET;
            return new Timeline(durationMs, new TrackGroupArray(groups.toArray(new TrackGroup[0])));
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed playlist: " + uri, e);
        }
    }

    /** Reads a playlist's non-empty lines; a failed load is reported to the event listener, then thrown. */
    private List<String> load(Uri playlist) throws IOException {
        long start = SystemClock.elapsedRealtime();
        DataSpec dataSpec = new DataSpec(playlist);
        // A failed load is thrown at once, without the retries the library makes before it gives
        // up.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(dataSourceFactory.open(dataSpec), StandardCharsets.UTF_8))) {
            List<String> lines = new ArrayList<>();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
            if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
                throw new IOException("Input does not start with the #EXTM3U header: " + playlist);
            }
            return lines;
        } catch (IOException e) {
            // Only failures reach the listener: a successful load sends no onLoadStarted or
            // onLoadCompleted here, unlike the library.
            if (eventHandler != null && eventListener != null) {
                long now = SystemClock.elapsedRealtime();
                // 4: a manifest load, -1: of no track type
                eventHandler.post(() -> eventListener.onLoadError(dataSpec, 4, -1, null, 0, null,
                        C.TIME_UNSET, C.TIME_UNSET, now, now - start, 0, e, false));
            }
            throw e;
        }
    }

    private static String attribute(String line, String name) {
        Matcher m = Pattern.compile("[:,]" + name + "=(?:\"([^\"]*)\"|([^,]*))").matcher(line);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** No segment is parsed here. */
        public Factory setExtractorFactory(DefaultHlsExtractorFactory extractorFactory) {
            return this;
        }

        /** Always so here: only the playlists are read. */
        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri, Handler eventHandler, MediaSourceEventListener eventListener) {
            return new HlsMediaSource(uri, dataSourceFactory, eventHandler, eventListener);
        }
    }
}
