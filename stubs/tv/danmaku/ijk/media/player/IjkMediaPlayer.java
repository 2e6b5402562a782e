// Stand-in for ijkplayer's IjkMediaPlayer (not served by any registry here): a renderer that opens the source and reads HLS playlists, without decoding.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * prepareAsync opens the source (http(s) or file) off the main thread; an HLS master playlist gives the video and
 * audio tracks, a media playlist the duration (live: 0). Failures go to OnErrorListener. Once prepared the position
 * runs with the clock while playing. Listeners are called on the main looper.
 */
public class IjkMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
    private static final int MEDIA_INFO_BUFFERING_START = 701;
    private static final int MEDIA_INFO_BUFFERING_END = 702;
    private static final int MEDIA_ERROR_IJK_PLAYER = -10000;

    public interface OnPreparedListener {
        void onPrepared(IjkMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(IjkMediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(IjkMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(IjkMediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(IjkMediaPlayer mp, int what, int extra);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnSeekCompleteListener onSeekComplete;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private Uri uri;
    // Bumped by stop/reset/release, so that results of an earlier open are dropped.
    private volatile int generation;
    private boolean prepared;
    private boolean playing;
    private boolean completed;
    private long duration;
    private long startUs;
    private long basePosition;
    private long clockStart;
    private float speed = 1.0f;
    private final List<IjkTrackInfo> tracks = new ArrayList<>();
    private final List<String> trackUris = new ArrayList<>();
    private int selectedVideo = -1;
    private int selectedAudio = -1;
    private final Runnable completion = this::complete;

    /**
     * The category is ignored and options are keyed by name alone, so two categories that set the
     * same name overwrite each other here. ijkplayer hands the category, name and value to its
     * native engine instead.
     */
    public void setOption(int category, String name, long value) {
        options.put(name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(name, value);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    public void setDataSource(Context context, Uri uri) {
        this.uri = uri;
    }

    public void setSurface(Surface surface) {
        // Nothing is drawn.
    }

    public void prepareAsync() {
        if (uri == null) {
            throw new IllegalStateException("prepareAsync: no data source");
        }
        final int gen = generation;
        final String source = uri.toString();
        final int timeoutMs = (int) (longOption("timeout", 10000000) / 1000);
        post(gen, () -> info(MEDIA_INFO_BUFFERING_START, 1));
        Thread opener = new Thread(() -> {
            try {
                Playlist master = Playlist.load(source, timeoutMs);
                Playlist media = master;
                if (master != null && !master.streams.isEmpty()) {
                    media = Playlist.load(resolve(source, master.streams.get(0).get("URI")), timeoutMs);
                }
                final Playlist m = media;
                post(gen, () -> opened(master, m, source));
            } catch (Exception e) {
                post(gen, this::failed);
            }
        }, "IjkMediaPlayer-open");
        opener.setDaemon(true);
        opener.start();
    }

    private void opened(Playlist master, Playlist media, String source) {
        tracks.clear();
        trackUris.clear();
        selectedVideo = -1;
        selectedAudio = -1;
        if (master != null) {
            for (Map<String, String> s : master.streams) {
                String[] size = s.getOrDefault("RESOLUTION", "0x0").split("x");
                int width = size.length == 2 ? parseInt(size[0]) : 0;
                int height = size.length == 2 ? parseInt(size[1]) : 0;
                IjkMediaFormat format = new IjkMediaFormat(width, height, parseInt(s.getOrDefault("BANDWIDTH", "0")));
                if (selectedVideo < 0) {
                    selectedVideo = tracks.size();
                }
                addTrack(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und", format, source, s.get("URI"));
            }
            boolean defaultFound = false;
            for (Map<String, String> m : master.media) {
                if ("AUDIO".equals(m.get("TYPE"))) {
                    boolean isDefault = "YES".equals(m.get("DEFAULT"));
                    if (selectedAudio < 0 || isDefault && !defaultFound) {
                        selectedAudio = tracks.size();
                        defaultFound = isDefault;
                    }
                    addTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO, m.getOrDefault("LANGUAGE", "und"), null, source, m.get("URI"));
                }
            }
        }
        duration = media != null ? media.durationMs() : 0;
        startUs = media != null ? media.startMs() * 1000 : 0;
        prepared = true;
        completed = false;
        basePosition = 0;
        info(MEDIA_INFO_BUFFERING_END, 0);
        if (onPrepared != null) {
            onPrepared.onPrepared(this);
        }
        if (longOption("start-on-prepared", 1) != 0 && prepared && !playing) {
            start();
        }
    }

    private void addTrack(int type, String language, IjkMediaFormat format, String source, String ref) {
        tracks.add(new IjkTrackInfo(type, language, format));
        trackUris.add(ref == null ? null : resolve(source, ref));
    }

    private void failed() {
        prepared = false;
        playing = false;
        handler.removeCallbacks(completion);
        // As the engine does: an error not handled by the listener ends in completion.
        if ((onError == null || !onError.onError(this, MEDIA_ERROR_IJK_PLAYER, 0)) && onCompletion != null) {
            onCompletion.onCompletion(this);
        }
    }

    private void info(int what, int extra) {
        if (onInfo != null) {
            onInfo.onInfo(this, what, extra);
        }
    }

    public void start() {
        if (!prepared) {
            throw new IllegalStateException("start: not prepared");
        }
        if (playing) {
            return;
        }
        if (completed) {
            basePosition = 0;
            completed = false;
        }
        clockStart = SystemClock.elapsedRealtime();
        playing = true;
        scheduleCompletion();
    }

    public void pause() {
        if (playing) {
            basePosition = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completion);
        }
    }

    public void stop() {
        pause();
        prepared = false;
        generation++;
    }

    public void reset() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        uri = null;
        prepared = false;
        playing = false;
        completed = false;
        duration = 0;
        startUs = 0;
        basePosition = 0;
        tracks.clear();
        trackUris.clear();
        selectedVideo = -1;
        selectedAudio = -1;
    }

    public void release() {
        reset();
        onPrepared = null;
        onCompletion = null;
        onSeekComplete = null;
        onError = null;
        onInfo = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * This stub reports playable only after a successful open. ijkplayer's isPlayable returns true
     * in every state.
     */
    public boolean isPlayable() {
        return prepared;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        if (!playing) {
            return basePosition;
        }
        long position = basePosition + (long) ((SystemClock.elapsedRealtime() - clockStart) * speed);
        return duration > 0 ? Math.min(position, duration) : position;
    }

    public void seekTo(long msec) {
        if (!prepared) {
            return;
        }
        // A live source (no duration) keeps its position.
        if (duration > 0) {
            basePosition = Math.max(0, Math.min(msec, duration));
            clockStart = SystemClock.elapsedRealtime();
            completed = false;
            scheduleCompletion();
        }
        post(generation, () -> {
            if (onSeekComplete != null) {
                onSeekComplete.onSeekComplete(this);
            }
        });
    }

    public void setSpeed(float speed) {
        basePosition = getCurrentPosition();
        clockStart = SystemClock.elapsedRealtime();
        this.speed = speed;
        scheduleCompletion();
    }

    public void setVolume(float left, float right) {
        // No sound is played.
    }

    public IjkTrackInfo[] getTrackInfo() {
        return tracks.toArray(new IjkTrackInfo[0]);
    }

    public int getSelectedTrack(int type) {
        if (type == ITrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
            return selectedVideo;
        }
        return type == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO ? selectedAudio : -1;
    }

    /** Switches to the track and opens its playlist, as the engine does; a failure goes to the error path. */
    public void selectTrack(int track) {
        if (track < 0 || track >= tracks.size()) {
            return;
        }
        if (tracks.get(track).getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
            selectedVideo = track;
        } else {
            selectedAudio = track;
        }
        final String ref = trackUris.get(track);
        if (ref == null) {
            return;
        }
        final int gen = generation;
        final int timeoutMs = (int) (longOption("timeout", 10000000) / 1000);
        Thread opener = new Thread(() -> {
            try {
                Playlist.load(ref, timeoutMs);
            } catch (Exception e) {
                post(gen, this::failed);
            }
        }, "IjkMediaPlayer-track");
        opener.setDaemon(true);
        opener.start();
    }

    public void deselectTrack(int track) {
        if (track >= 0 && track == selectedVideo) {
            selectedVideo = -1;
        } else if (track >= 0 && track == selectedAudio) {
            selectedAudio = -1;
        }
    }

    /**
     * The bundle carries only the start key, with startUs as text, and is null before prepare.
     * ijkplayer returns the stream meta that its engine fills in.
     */
    public Bundle getMediaMeta() {
        if (!prepared) {
            return null;
        }
        Bundle meta = new Bundle();
        meta.putString(IjkMediaMeta.IJKM_KEY_START_US, Long.toString(startUs));
        return meta;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (playing && duration > 0) {
            handler.postDelayed(completion, (long) ((duration - basePosition) / speed));
        }
    }

    private void complete() {
        basePosition = duration;
        playing = false;
        completed = true;
        if (onCompletion != null) {
            onCompletion.onCompletion(this);
        }
    }

    private void post(int gen, Runnable r) {
        handler.post(() -> {
            if (gen == generation) {
                r.run();
            }
        });
    }

    private long longOption(String name, long def) {
        Object value = options.get(name);
        return value instanceof Long ? (Long) value : def;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String resolve(String base, String ref) {
        return URI.create(base).resolve(ref).toString();
    }

    /** The parts of an HLS playlist the engine reads: variants, renditions, segment durations, end and start tags. */
    private static final class Playlist {
        private static final Pattern ATTR = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
        final List<Map<String, String>> streams = new ArrayList<>();
        final List<Map<String, String>> media = new ArrayList<>();
        final List<Double> segments = new ArrayList<>();
        boolean ended;
        Double startOffset;

        /** Opens the source; null when it holds something other than a playlist. */
        static Playlist load(String url, int timeoutMs) throws IOException {
            Uri uri = Uri.parse(url);
            InputStream in;
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(timeoutMs);
                c.setReadTimeout(timeoutMs);
                if (c.getResponseCode() >= 400) {
                    c.disconnect();
                    throw new IOException("HTTP " + c.getResponseCode() + ": " + url);
                }
                in = c.getInputStream();
            } else if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                in = new FileInputStream(uri.getPath());
            } else {
                throw new IOException("Protocol not supported: " + url);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException("No data: " + url);
                }
                if (!line.trim().startsWith("#EXTM3U")) {
                    return null;
                }
                Playlist p = new Playlist();
                Map<String, String> stream = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        stream = attributes(line);
                    } else if (line.startsWith("#EXT-X-MEDIA:")) {
                        p.media.add(attributes(line));
                    } else if (line.startsWith("#EXTINF:")) {
                        p.segments.add(Double.parseDouble(line.substring(8).split(",")[0].trim()));
                    } else if (line.startsWith("#EXT-X-ENDLIST")) {
                        p.ended = true;
                    } else if (line.startsWith("#EXT-X-START:") && attributes(line).containsKey("TIME-OFFSET")) {
                        p.startOffset = Double.parseDouble(attributes(line).get("TIME-OFFSET"));
                    } else if (!line.isEmpty() && !line.startsWith("#") && stream != null) {
                        stream.put("URI", line);
                        p.streams.add(stream);
                        stream = null;
                    }
                }
                return p;
            }
        }

        static Map<String, String> attributes(String line) {
            Map<String, String> attrs = new HashMap<>();
            Matcher m = ATTR.matcher(line.substring(line.indexOf(':') + 1));
            while (m.find()) {
                attrs.put(m.group(1), m.group(2).replace("\"", ""));
            }
            return attrs;
        }

        /** The sum of the segments for a finished playlist; 0 (unknown) for a live one. */
        long durationMs() {
            return ended ? Math.round(total(0) * 1000) : 0;
        }

        /** Where playback starts in the source: EXT-X-START, else 0 for VOD and three segments from the end for live. */
        long startMs() {
            double start = 0;
            if (startOffset != null) {
                start = startOffset >= 0 ? startOffset : total(0) + startOffset;
            } else if (!ended) {
                start = total(3);
            }
            return Math.round(Math.max(0, start) * 1000);
        }

        private double total(int lastSkipped) {
            double sum = 0;
            for (int i = 0; i < segments.size() - lastSkipped; i++) {
                sum += segments.get(i);
            }
            return sum;
        }
    }
}
