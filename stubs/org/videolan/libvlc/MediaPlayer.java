// Stand-in for libVLC's MediaPlayer (its Android native libraries can't load on a JVM): a renderer that opens the media and reads HLS playlists, without decoding.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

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

import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * play opens the media (http(s) or file) off the main thread: Opening, then Playing, SeekableChanged (finite media)
 * and LengthChanged (live: 0), or EncounteredError. An HLS master playlist gives the audio tracks. While playing the
 * time runs with the clock, with TimeChanged and EndReached at the end of finite media. Events reach the listener on
 * the main looper.
 */
public class MediaPlayer {
    /**
     * Events carry only their type here, while the engine's events also carry values such as the
     * new time, length or buffering level; of these types, this stub never sends MediaChanged,
     * Buffering, PositionChanged, PausableChanged, Vout or the ES events.
     */
    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int TIME_EVENT_MS = 250;
    private static final int TIMEOUT_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private EventListener listener;
    private Uri uri;
    // Bumped by stop/release, so that results and events of an earlier open are dropped.
    private volatile int generation;
    private boolean opening;
    private boolean opened;
    private boolean playing;
    private boolean ended;
    private long length = -1;
    private long baseTime;
    private long clockStart;
    private float rate = 1.0f;
    private int volume = 100;
    // Audio track ids follow the list order; the first entry, "Disable", has id -1.
    private final List<TrackDescription> audioTracks = new ArrayList<>();
    private final List<String> audioUris = new ArrayList<>();
    private int audioTrack = -1;
    private int spuTracks;
    private final Runnable tick = this::tick;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        stop();
        uri = media != null ? media.uri : null;
    }

    public void setAspectRatio(String aspect) {
        // Nothing is drawn.
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play() {
        if (uri == null || playing || opening) {
            return;
        }
        if (opened && !ended) {
            clockStart = SystemClock.elapsedRealtime();
            playing = true;
            event(Event.Playing);
            handler.post(tick);
            return;
        }
        opening = true;
        final int gen = generation;
        final String source = uri.toString();
        event(Event.Opening);
        Thread opener = new Thread(() -> {
            try {
                Playlist master = Playlist.load(source);
                Playlist media = master;
                if (master != null && !master.streams.isEmpty()) {
                    // Only the first variant is read, and only for its length; the engine's
                    // adaptive stream picks and switches variants while it plays.
                    media = Playlist.load(resolve(source, master.streams.get(0)));
                }
                final Playlist m = media;
                post(gen, () -> opened(master, m, source));
            } catch (Exception e) {
                post(gen, this::failed);
            }
        }, "MediaPlayer-open");
        opener.setDaemon(true);
        opener.start();
    }

    private void opened(Playlist master, Playlist media, String source) {
        audioTracks.clear();
        audioUris.clear();
        audioTrack = -1;
        spuTracks = 0;
        // Audio tracks come only from a master playlist's AUDIO renditions here; the engine also
        // lists the audio streams inside the media itself, so a single-stream file shows tracks
        // there but none here.
        if (master != null) {
            boolean defaultFound = false;
            for (Map<String, String> m : master.media) {
                if ("SUBTITLES".equals(m.get("TYPE"))) {
                    // Counted with the "Disable" entry, as the audio tracks are.
                    spuTracks = Math.max(spuTracks, 1) + 1;
                }
                if (!"AUDIO".equals(m.get("TYPE"))) {
                    continue;
                }
                if (audioTracks.isEmpty()) {
                    audioTracks.add(new TrackDescription(-1, "Disable"));
                    audioUris.add(null);
                }
                // The id is the list position, so the first rendition gets 1, whereas the engine
                // hands out its own stream ids.
                int id = audioTracks.size();
                String name = m.getOrDefault("NAME", "Track " + id);
                if (m.containsKey("LANGUAGE")) {
                    name += " - [" + m.get("LANGUAGE") + "]";
                }
                audioTracks.add(new TrackDescription(id, name));
                audioUris.add(m.containsKey("URI") ? resolve(source, m.get("URI")) : null);
                boolean isDefault = "YES".equals(m.get("DEFAULT"));
                if (audioTrack < 0 || isDefault && !defaultFound) {
                    audioTrack = id;
                    defaultFound = isDefault;
                }
            }
        }
        opening = false;
        opened = true;
        ended = false;
        // Media that is not a playlist reaches here as null and gets length 0, so it is treated as
        // live and never ends, whereas the engine reads the media's real length.
        length = media != null ? media.durationMs() : 0;
        baseTime = 0;
        clockStart = SystemClock.elapsedRealtime();
        playing = true;
        event(Event.Playing);
        if (length > 0) {
            event(Event.SeekableChanged);
        }
        event(Event.LengthChanged);
        handler.postDelayed(tick, TIME_EVENT_MS);
    }

    private void failed() {
        opening = false;
        opened = false;
        playing = false;
        length = -1;
        handler.removeCallbacks(tick);
        event(Event.EncounteredError);
    }

    /** While playing: TimeChanged every TIME_EVENT_MS, EndReached once a finite source is played out. */
    private void tick() {
        if (!playing) {
            return;
        }
        long time = getTime();
        if (length > 0 && time >= length) {
            baseTime = length;
            playing = false;
            ended = true;
            event(Event.EndReached);
            return;
        }
        event(Event.TimeChanged);
        long next = TIME_EVENT_MS;
        if (length > 0) {
            next = Math.min(next, (long) Math.ceil((length - time) / rate));
        }
        handler.postDelayed(tick, next);
    }

    public void pause() {
        if (playing) {
            baseTime = getTime();
            playing = false;
            handler.removeCallbacks(tick);
            event(Event.Paused);
        }
    }

    public void stop() {
        boolean active = opening || opened;
        generation++;
        handler.removeCallbacksAndMessages(null);
        opening = false;
        opened = false;
        playing = false;
        ended = false;
        length = -1;
        baseTime = 0;
        audioTracks.clear();
        audioUris.clear();
        audioTrack = -1;
        spuTracks = 0;
        if (active) {
            event(Event.Stopped);
        }
    }

    public void release() {
        stop();
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        if (!opened) {
            return -1;
        }
        if (!playing) {
            return baseTime;
        }
        long time = baseTime + (long) ((SystemClock.elapsedRealtime() - clockStart) * rate);
        return length > 0 ? Math.min(time, length) : time;
    }

    public long getLength() {
        return opened ? length : -1;
    }

    public void setTime(long time) {
        // A live source (length 0) keeps its time.
        if (!opened || ended || length <= 0) {
            return;
        }
        baseTime = Math.max(0, Math.min(time, length));
        clockStart = SystemClock.elapsedRealtime();
        handler.removeCallbacks(tick);
        if (playing) {
            handler.post(tick);
        } else {
            event(Event.TimeChanged);
        }
    }

    public void setRate(float rate) {
        if (opened) {
            baseTime = getTime();
            clockStart = SystemClock.elapsedRealtime();
        }
        this.rate = rate;
    }

    public int getVolume() {
        return volume;
    }

    public int setVolume(int volume) {
        // No sound is played; the level is kept for getVolume.
        this.volume = volume;
        return 0;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks.isEmpty() ? null : audioTracks.toArray(new TrackDescription[0]);
    }

    public int getAudioTracksCount() {
        return audioTracks.size();
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    /** Switches to the track and opens its playlist, as the engine does; a failure ends in EncounteredError. */
    public boolean setAudioTrack(int index) {
        int position = index == -1 ? 0 : index;
        if (position < 0 || position >= audioTracks.size()) {
            return false;
        }
        audioTrack = index;
        final String ref = audioUris.get(position);
        if (ref != null) {
            final int gen = generation;
            Thread opener = new Thread(() -> {
                try {
                    Playlist.load(ref);
                } catch (Exception e) {
                    post(gen, this::failed);
                }
            }, "MediaPlayer-track");
            opener.setDaemon(true);
            opener.start();
        }
        return true;
    }

    public int getSpuTrack() {
        // Subtitles stay off: nothing here selects one.
        return -1;
    }

    public long getSpuDelay() {
        return 0;
    }

    public int getSpuTracksCount() {
        return spuTracks;
    }

    private void event(int type) {
        post(generation, () -> {
            if (listener != null) {
                listener.onEvent(new Event(type));
            }
        });
    }

    private void post(int gen, Runnable r) {
        handler.post(() -> {
            if (gen == generation) {
                r.run();
            }
        });
    }

    private static String resolve(String base, String ref) {
        return URI.create(base).resolve(ref).toString();
    }

    /**
     * Only the attach state and the callbacks are kept; no surface is drawn on, so the views and
     * the window size are ignored, where the engine renders into them.
     */
    private static final class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private boolean attached;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews() {
            if (!attached) {
                attached = true;
                for (Callback c : new ArrayList<>(callbacks)) {
                    c.onSurfacesCreated(this);
                }
            }
        }

        @Override
        public void detachViews() {
            if (attached) {
                attached = false;
                for (Callback c : new ArrayList<>(callbacks)) {
                    c.onSurfacesDestroyed(this);
                }
            }
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }

    /** The parts of an HLS playlist the engine reads: variant URIs, renditions, segment durations and the end tag. */
    private static final class Playlist {
        private static final Pattern ATTR = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
        final List<String> streams = new ArrayList<>();
        final List<Map<String, String>> media = new ArrayList<>();
        double total;
        boolean ended;

        /** Opens the source; null when it holds something other than a playlist. */
        static Playlist load(String url) throws IOException {
            Uri uri = Uri.parse(url);
            InputStream in;
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                if (c.getResponseCode() >= 400) {
                    c.disconnect();
                    throw new IOException("HTTP " + c.getResponseCode() + ": " + url);
                }
                in = c.getInputStream();
            } else if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                in = new FileInputStream(uri.getPath());
            } else {
                // Only http(s) and file addresses are opened here; the engine also handles other
                // protocols such as rtsp.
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
                boolean variant = false;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        variant = true;
                    } else if (line.startsWith("#EXT-X-MEDIA:")) {
                        Map<String, String> attrs = new HashMap<>();
                        Matcher m = ATTR.matcher(line.substring(line.indexOf(':') + 1));
                        while (m.find()) {
                            attrs.put(m.group(1), m.group(2).replace("\"", ""));
                        }
                        p.media.add(attrs);
                    } else if (line.startsWith("#EXTINF:")) {
                        p.total += Double.parseDouble(line.substring(8).split(",")[0].trim());
                    } else if (line.startsWith("#EXT-X-ENDLIST")) {
                        p.ended = true;
                    } else if (variant && !line.isEmpty() && !line.startsWith("#")) {
                        p.streams.add(line);
                        variant = false;
                    }
                }
                return p;
            }
        }

        /** The sum of the segments for a finished playlist; 0 (unknown) for a live one. */
        long durationMs() {
            return ended ? Math.round(total * 1000) : 0;
        }
    }
}
