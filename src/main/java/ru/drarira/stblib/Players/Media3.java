/*
 * Wraps one Media3 ExoPlayer behind the app's IPlayer interface. The constructor builds everything
 * once from saved settings: the HTTP data-source stack, the track selector, the renderers, the
 * extractors and three media-source factories. setDataSource picks an HLS, progressive or default
 * source from the URI, and prepareAsync starts playback. Two listeners from createListeners turn
 * player events into the callbacks registered through the setOn... methods. Many failure signals
 * end in reloadUrl, which passes the saved URI and WebView to Controller, and shared state lives
 * in static fields of MainActivity and Controller. Two Timers post their work to the main looper,
 * and release cancels them and frees the player.
 */
package ru.drarira.stblib.Players;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import androidx.annotation.OptIn;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.Controller.CustomDnsResolver;
import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

/**
 * Most methods check _mp for null before touching it, so after release they do nothing or return a
 * default value instead of failing.
 */
@OptIn(markerClass = UnstableApi.class)
public class Media3 implements IPlayer {
    /**
     * Built only in the constructor and set to null by release, so an instance cannot play again
     * after release.
     */
    private androidx.media3.exoplayer.ExoPlayer _mp;

    private OnCompletionListener _onComplete = null;
    private OnErrorListener _onError = null;
    private OnPreparedListener _onPrepared = null;
    private OnSeekCompleteListener _onSeeked = null;
    /**
     * Set by seekTo and cleared by the next position discontinuity, which then fires _onSeeked
     * once for that seek.
     */
    private boolean _seeking = false;
    private Player.Listener playerListener;
    private final DefaultTrackSelector trackSelector;
    private final Context ctx;
    private final DefaultMediaSourceFactory mediaSourceFactory;
    private final LoadControl loadControl;
    private final ProgressiveMediaSource.Factory udpMediaFactory;
    private final HlsMediaSource.Factory hlsFactory;
    /**
     * Written in onPlayerError with the player's current position, raised to MPposition when that
     * is larger; both fields are static and so are shared by every instance.
     */
    public static long position = 0;
    public static long MPposition = 0;
    private SurfaceHolder _holder;
    private WebView wv;
    private AnalyticsListener analyticsListener;
    /**
     * Created on a player error and repeats a reload request every 5 seconds until releaseTimers
     * or a later error replaces it; several reload paths skip their own reload while it is
     * non-null, so reloads do not pile up.
     */
    private Timer reconnect = null;
    /**
     * Started on the first ready state of a stream when freeze checking is enabled; it polls the
     * position once a second.
     */
    private Timer freez = null;
    /**
     * Level saved by setMute(true) and restored by setMute(false); it starts at 1, the player's
     * full volume.
     */
    private float current_volume = 1;
    /**
     * Static, so every instance shares one client and its connection pool; it is rebuilt under the
     * Media3 class lock only when the DNS setting or the protocol list changes.
     */
    private static OkHttpClient okHttpClient = null;
    private Uri dataSourceUri = null;
    /**
     * Never set back to true, so the first-prepared sequence in the state listener runs once per
     * instance.
     */
    private boolean firstPrepared = true;
    /**
     * These preferences are read once, when the instance is created; a changed setting applies
     * only to the next instance, and MainActivity.mSettings must already be set because field
     * initializers run before the constructor body.
     */
    private final boolean PREF_RELOAD_SEEK = MainActivity.mSettings.getBoolean("ENABLE_PLAYER_RELOAD_SEEK", true);
    private final boolean PREF_CHECK_FREEZ;
    private final String PREF_RENDER_MODE = MainActivity.mSettings.getString("MEDIA3_RENDER_MODE", "Hardware");
    private final boolean PREF_MULTIMEDIA_TUNNELING = MainActivity.mSettings.getBoolean("ENABLE_MEDIA3_MULTIMEDIA_TUNNELING", Controller.isDeviceMatch("TCL"));
    private final boolean PREF_DROPPED_FRAMES_FREEZ = MainActivity.mSettings.getBoolean("ENABLE_MEDIA3_DROPPED_FRAMES_FREEZ", true);
    private final boolean PREF_OOM_CHECK = MainActivity.mSettings.getBoolean("ENABLE_MEDIA3_OOM_CHECK", true);
    private final boolean PREF_CODECS_CHECK = MainActivity.mSettings.getBoolean("ENABLE_MEDIA3_CODECS_CHECK", true);

    /**
     * Written by isReady() and set to true when the player reaches STATE_READY.
     */
    private boolean isReady = false;

    /**
     * DNS setting the cached client was built with, compared with the current setting to decide
     * whether the client must be rebuilt.
     */
    private static String okHttpClientDns = null;

    /**
     * Builds the player in dependency order: data source, load control, track selector, renderers,
     * extractors, the three source factories, then the player itself, and finally the listeners,
     * which need _mp to exist.
     */
    @OptIn(markerClass = UnstableApi.class)
    public Media3(Context ctx) {
        Logs.d(MainActivity.logPlayer, "Media3: init()", "start");
        this.ctx = ctx;
        SharedPreferences mSettings = ctx.getSharedPreferences("SETTINGS", Activity.MODE_PRIVATE);
        // The freeze check uses the "SETTINGS" preferences of the given context; when unset, it
        // defaults to whether the resource string equals "yes".
        this.PREF_CHECK_FREEZ = mSettings.getBoolean("CHECK_FREEZ", ctx.getString(R.string.enable_check_freez).equals("yes"));

        // One factory is shared by the progressive, default and HLS source factories below, so all
        // of them use the same HTTP stack.
        DataSource.Factory dataSourceFactory = createDataSourceFactory();

        loadControl = new DefaultLoadControl();

        // Screen size in pixels becomes the maximum video size, so on a 1920x1080 display the
        // selector favours tracks that fit over a 4K variant.
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        int defaultWidth = displayMetrics.widthPixels;
        int defaultHeight = displayMetrics.heightPixels;

        // Настройка Track Selector
        trackSelector = new DefaultTrackSelector(ctx);
        // Audio offload is off and metadata tracks are disabled; with tunneling on, adaptation
        // between different video MIME types is turned off.
        trackSelector.setParameters(
                trackSelector.buildUponParameters()
                        .setAudioOffloadPreferences(
                                new TrackSelectionParameters.AudioOffloadPreferences.Builder()
                                        .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                                        .build()
                        )
                        .setMaxVideoSize(defaultWidth, defaultHeight) // Ограничение разрешения
                        .setExceedRendererCapabilitiesIfNecessary(true)
                        .setDisabledTrackTypes(new HashSet<>(List.of(C.TRACK_TYPE_METADATA)))
                        .setTunnelingEnabled(PREF_MULTIMEDIA_TUNNELING)
                        .setAllowVideoMixedMimeTypeAdaptiveness(!PREF_MULTIMEDIA_TUNNELING)
        );
        Logs.d(MainActivity.logPlayer, "Media3: main",
                "set TunnelingEnabled = " + PREF_MULTIMEDIA_TUNNELING);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(ctx)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector(MediaCodecSelector.DEFAULT);
        // Index 0 of the resource array selects platform-only decoding and index 2 prefers
        // extension decoders; any other value, including index 1 or an unknown saved string, falls
        // through to EXTENSION_RENDERER_MODE_ON.
        String[] media3_render_modes = ctx.getResources().getStringArray(R.array.media3_render_modes);
        if (PREF_RENDER_MODE.equals(media3_render_modes[0])) {
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
            Logs.d(MainActivity.logPlayer, "Media3: main",
                    "Only HW render mode");
        } else if (PREF_RENDER_MODE.equals(media3_render_modes[2])) {
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            Logs.d(MainActivity.logPlayer, "Media3: main",
                    "Set SW render mode");
        } else {
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            Logs.d(MainActivity.logPlayer, "Media3: main",
                    "Set HW render mode");
        }

        // The same two TS flags go to the HLS extractor factory below, so plain TS and HLS
        // segments are parsed the same way: keyframes need not be IDR frames, and splice-info
        // streams are ignored.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setTsExtractorFlags(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES |
                                DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM
                );

        udpMediaFactory = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory);
        mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory);
        // Chunkless preparation lets HLS prepare from the playlist alone when the playlist
        // declares enough about its streams, without first downloading a segment.
        hlsFactory = new HlsMediaSource.Factory(dataSourceFactory)
                .setExtractorFactory(new DefaultHlsExtractorFactory(
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES |DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM,
                        true)
                )
                .setAllowChunklessPreparation(true);

        // The second argument of setAudioAttributes turns audio-focus handling on only when
        // tunneling is enabled; release turns it off again. WAKE_MODE_NETWORK holds wake and Wi-Fi
        // locks during playback.
        _mp = new androidx.media3.exoplayer.ExoPlayer.Builder(ctx.getApplicationContext())
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setAudioAttributes(AudioAttributes.DEFAULT, PREF_MULTIMEDIA_TUNNELING)
                .build();

        // Loops the single item when the current MIME contains "stream"; the other stream checks
        // in this class use exact equality with "stream".
        if (MainActivity._mime.contains("stream")){
            _mp.setRepeatMode(Player.REPEAT_MODE_ONE);
        }
        createListeners(this);
    }

    /**
     * Formats a millisecond value as a local date and time, with a 12-hour clock and no AM/PM
     * marker.
     */
    public static String convertDate(long time) {
        return DateFormat.format("dd/MM/yyyy hh:mm:ss", time).toString();
    }

    @Override
    public void setSpeed(float speed) {
        // Only speeds in the range (0, 2] are applied, with pitch kept at 1.0; for example, 1.5 is
        // applied, while 0 or 2.5 is ignored.
        if (_mp != null && speed > 0 && speed <=2) {
            _mp.setPlaybackParameters(new PlaybackParameters(speed, 1.0f));
        }
    }

    @Override
    public void setVolume(float volume) {
        if (_mp != null) {
            // Takes a percentage: 50 becomes 0.5 on the player's 0.0 to 1.0 scale.
            _mp.setVolume(volume/100);
        }
    }

    @Override
    public void setMute(boolean mode) {
        if(_mp!=null) {
            if (mode) {
                // The level is saved only while it is non-zero, so a second mute call does not
                // overwrite it with 0; unmuting without an earlier mute restores 1 or the last
                // saved level.
                if (_mp.getVolume()!=0.0f) {
                    current_volume = _mp.getVolume();
                    _mp.setVolume(0);
                }
            } else {
                _mp.setVolume(current_volume);
            }
        }
    }

    @Override
    public void pause() {
        if (_mp != null) {
            _mp.setPlayWhenReady(false);
            MainActivity._paused=true;
            MainActivity._playing=false;
            // Whether the pause must survive a reload depends on the setting; the first-prepared
            // branch reads playbackNeedPause and pauses again.
            if(MainActivity._enable_player_restore_pause){
                Controller.playbackNeedPause = true;
            } else {
                Controller.playbackNeedPause = false;
            }
        }
        Logs.d(MainActivity.logPlayer, "Media3: pause()", "pause");
    }

    @Override
    public void start() {
        if (_mp != null) {
            _mp.setPlayWhenReady(true);
            MainActivity._paused=false;
            MainActivity._playing=true;
            Controller.playbackNeedPause = false;
        }
        Logs.d(MainActivity.logPlayer, "Media3: start()", "start");
    }

    @Override
    public void stop() {
        if(_mp!=null) {
            if (_mp.getPlaybackState() != Player.STATE_IDLE && _mp.getPlaybackState() != Player.STATE_ENDED) {
                // Only a player in READY or BUFFERING is stopped; IDLE and ENDED are left as they
                // are.
                if (_mp.getPlaybackState() == Player.STATE_READY || _mp.getPlaybackState() == Player.STATE_BUFFERING) {
                    _mp.stop();
                }
            }
        }
    }

    @Override
    public int getDuration() {
        int d = 0;
        if (_mp != null) {
            // An unknown duration comes back as C.TIME_UNSET, which is negative, so live or
            // unknown media reports 0; reloadUrl and the first-prepared branch rely on 0 to tell
            // live media from VOD.
            d = (int) Math.max(0, _mp.getDuration());
        }
        Logs.d(MainActivity.logPlayer, "Media3: getDuration()",
                "duration=" + d);
        return d;
    }

    @Override
    public void seekTo(int msec) {
        if (_mp != null) {
            // Set before the seek so the discontinuity that follows is reported to _onSeeked; msec
            // is handed to the player as the target position.
            _seeking = true;
            long currentPosition = _mp.getCurrentPosition();
            _mp.seekTo(msec);
            Logs.d(MainActivity.logPlayer, "Media3: seekTo()",
                    "from: " + convertDate(currentPosition)+
                            ", to: " + convertDate(currentPosition + msec));
        }
    }

    @Override
    public int getCurrentPosition() {
        if (_mp != null) {
            return (int) _mp.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public void reset() {
        // Only stops playback; the media item stays set until release clears it.
        stop();
    }

    @Override
    public void release() {
        Logs.d(MainActivity.logPlayer, "Media3: release()", "release start");
        MainActivity._playing = false;
        MainActivity.playerPrepared = false;
        // Timers are released on the main thread: called directly when already there, otherwise
        // posted to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseTimers();
        } else {
            Handler releaseHandler = new Handler(Looper.getMainLooper());
            releaseHandler.post(this::releaseTimers);
        }
        if(_mp!=null) {
            Logs.d(MainActivity.logPlayer, "Media3: release()", "release media player");
            // Listeners are removed first, so the stop and clear below do not reach the app
            // callbacks or start reloads.
            _mp.removeAnalyticsListener(analyticsListener);
            _mp.removeListener(playerListener);
            stop();
            _mp.clearMediaItems();
            // Tunneling and audio-focus handling are switched back off before the player is
            // released.
            if (PREF_MULTIMEDIA_TUNNELING) {
                trackSelector.setParameters(
                        trackSelector.getParameters().buildUpon()
                                .setTunnelingEnabled(false)
                                .build()
                );
                _mp.setAudioAttributes(AudioAttributes.DEFAULT, false);
            }

            // The idle connections are evicted on a separate thread, while the static client
            // itself is kept for later instances.
            if (okHttpClient != null) {
                new Thread(() -> {
                    try {
                        okHttpClient.connectionPool().evictAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
            _mp.release();
            _mp = null;
        }
    }

    private void releaseTimers() {
        Controller.stopReloadUrl();
        if (reconnect != null) {
            Logs.d(MainActivity.logPlayer, "Media3: releaseTimers()",
                    "release reconnect timer");
            reconnect.cancel();
            reconnect = null;
        }
        if (freez != null) {
            Logs.d(MainActivity.logPlayer, "Media3: releaseTimers()",
                    "release freez timer");
            freez.cancel();
            freez = null;
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this._onComplete = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        this._onPrepared = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        this._onError = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this._onSeeked = listener;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // The holder must not be null, because its surface is read before the player check.
        Surface s = holder.getSurface();
        Log.d("SURFACE", "valid=" + ((null != s) && s.isValid()) + "  holder=" + holder + "  surface=" + s);
        if (_mp != null) {
            this._mp.setVideoSurfaceHolder(holder);
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public void setDataSource(Context context, Uri uri) {
        // Any exception is only logged, so the player keeps whatever source it had before.
        try {
            String uriLow = uri.toString().toLowerCase();
            Logs.d(MainActivity.logPlayer, "Media3: setDataSource", "uri = " + uriLow);
            dataSourceUri = uri;
            MediaItem mediaItem = MediaItem.fromUri(uri);
            Logs.d(MainActivity.logPlayer, "Media3-Decoder","TYPE=" + Util.inferContentType(uri) + "  uri=" + uriLow);
            if (_mp != null) {
                // HLS is chosen when the library infers it or when the lowercased URI contains
                // ".m3u8" anywhere, so a path ending in /index.M3U8?x=1 also counts; udp and rtp
                // URIs use the progressive factory with the TS flags, and everything else goes to
                // the default factory.
                if (Util.inferContentType(uri) == C.CONTENT_TYPE_HLS || uriLow.contains(".m3u8")) {
                    _mp.setMediaSource(hlsFactory.createMediaSource(mediaItem));
                    Logs.d(MainActivity.logPlayer, "Media3: setDataSource", "HLS MediaItem set successfully: " + uri);
                } else if (uriLow.startsWith("udp://") || uriLow.startsWith("rtp://")) {
                    _mp.setMediaSource(udpMediaFactory.createMediaSource(mediaItem));
                    Logs.d(MainActivity.logPlayer, "Media3: setDataSource", "UDP MediaItem set successfully: " + uri);
                } else {
                    _mp.setMediaSource(mediaSourceFactory.createMediaSource(mediaItem));
                    Logs.d(MainActivity.logPlayer, "Media3: setDataSource", "Another MediaItem set successfully: " + uri);

                }
            }
        }catch (Exception e){
            Logs.d(MainActivity.logPlayer, "Media3: setDataSource","setDS Error: " + uri + " | " + e.getMessage());
        }
    }

    @Override
    public void prepareAsync() {
        Logs.d(MainActivity.logPlayer, "Media3: prepareAsync", "start");
        if (_mp != null) {
            // Play-when-ready is set before prepare, so playback starts by itself, and the first
            // STATE_READY then runs the first-prepared sequence in the state listener.
            _mp.setPlayWhenReady(true); //autostart
            _mp.prepare();
        }
    }

    /**
     * Looks up an index with findAudioTracksLocale and makes that entry's language the preferred
     * audio language; an index outside the list throws, and the exception is caught and only
     * logged.
     */
    private void setAudioTracksLocale() {
        try {
            if (_mp != null) {
                if (Controller.version_int >= 16) {
                    Logs.d(MainActivity.logPlayer, "Media3: setAudioTracksLocale",
                            "start find locale language for audiotrack: locale - "+Locale.getDefault().getLanguage());
                    ArrayList<String> alang = getAudioTracksLanguages();
                    int locale_id = findAudioTracksLocale(getAudioTracksLanguages());
                    String audiotrackSelected = alang.get(locale_id);
                    trackSelector.setParameters(
                            trackSelector.getParameters().buildUpon()
                                    .setPreferredAudioLanguage(audiotrackSelected)
                                    .build()
                    );
                }
            }
        } catch (Exception e) {
            Logs.d(MainActivity.logPlayer, "Media3: setAudioTracksLocale", "Error: " + e);
        }
    }

    @Override
    public PlayerType getType() {
        return PlayerType.Exo;
    }

    @Override
    public void setSubtitles(Context context, int id){
    }

    @Override
    public void setWebView(WebView webView) {
        wv = webView;
    }

    @Override
    public int getCurrentAudioTrack(){
        return 0;
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        // Returns null after release; otherwise the list is never empty. It holds one entry per
        // audio group, taken from that group's first track. For example, groups rus (3 tracks) and
        // eng give [rus, eng], and no audio groups give ["und"].
        if (_mp == null) return null;
        ArrayList<String> languages = new ArrayList<>();
        try {
            Logs.d(MainActivity.logPlayer, "Media3", "getAudioTracksLanguages(): start");
            Tracks tracks = _mp.getCurrentTracks();
            int groupIndex = 0;
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
                for (int i = 0; i < group.length; i++) {
                    final Format format = group.getTrackFormat(i);
                    final String lang = format.language != null ? format.language : C.LANGUAGE_UNDETERMINED;
                    final String id = format.id != null ? format.id : "no_id";
                    final String mime = format.sampleMimeType;

                    Logs.d(MainActivity.logPlayer, "Media3",
                            "getAudioTracksLanguages(): track[" + groupIndex + ":" + i + "] format:" + mime + ", lang: " + lang + ", id: " + id);

                    if (i == 0) {
                        languages.add(lang);
                    }
                }
                // Incremented only for audio groups, because other groups skip it through
                // continue, so the logged index counts audio groups.
                groupIndex++;
            }
        } catch (Exception e) {
            Logs.d(MainActivity.logPlayer, "Media3",
                    "getAudioTracksLanguages(): Error: " + e.getMessage());
        }
        if (languages.isEmpty()) {
            languages.add(C.LANGUAGE_UNDETERMINED);
        }
        Logs.d(MainActivity.logPlayer, "Media3",
                "getAudioTracksLanguages(): Final languages: " + languages);
        return languages;
    }

    @Override
    public void selectAudioTrack(int index){
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        Logs.d(MainActivity.logPlayer, "Media3: selectAudioTrack", "mappedTrackInfo: "+mappedTrackInfo);
    }

    @Override
    public boolean isPlaying() {
        boolean bPlaying = false;
        if(_mp!=null) {
            // Reports play-when-ready, so it is also true while buffering or before the first
            // ready state.
            bPlaying = _mp.getPlayWhenReady();
        }
        Logs.d(MainActivity.logPlayer, "Media3: isPlaying()",
                "isPlaying="+bPlaying);
        return bPlaying;
    }

    @Override
    public boolean isReady() {
        Logs.d(MainActivity.logPlayer, "Media3: isReady()",
                "start");
        // A released player and one holding an error both count as ready, so polling this method
        // ends for them too.
        isReady = _mp == null ||
                _mp.getPlaybackState() == Player.STATE_READY ||
                _mp.getPlaybackState() == Player.STATE_BUFFERING ||
                _mp.getPlayerError() != null;
        Logs.d(MainActivity.logPlayer, "Media3: isReady()",
                "isReady="+isReady);
        return isReady;
    }

    @Override
    public void reloadUrl(String type) {
        Logs.d(MainActivity.logPlayer, "Media3: reloadUrl()",
                "start");
        // For VOD with a known duration, the position is saved before the reload; after the
        // reload, the first-prepared branch seeks back to it when reload seek is enabled.
        if(!MainActivity._mime.equals("stream") && getDuration()>0) {
            Controller.curVODPosition = getCurrentPosition();
        }
        Controller.reloadUrl(wv,dataSourceUri,type);
    }

    // ==== МЕТОДЫ ДЛЯ НАСТРОЙКИ OKHTTP ====
    @OptIn(markerClass = UnstableApi.class)
    private DataSource.Factory createDataSourceFactory() {
        Logs.d(MainActivity.logPlayer, "Media3: createDataSourceFactory()",
                "start");
        DataSource.Factory baseFactory = null;
        boolean useOkHttp = true;
        // The default is HTTP/1.1 only, which also covers an unknown saved value. "Disable"
        // switches to the platform HTTP stack, and "HTTP/2" uses H2_PRIOR_KNOWLEDGE, which OkHttp
        // accepts only as the sole protocol in the list.
        List<Protocol> protocolList = List.of(Protocol.HTTP_1_1);
        String prefProtocol = MainActivity.mSettings.getString("ENABLE_MEDIA3_OKHTTP","HTTP/1.1");
        switch (prefProtocol){
            case "Disable":
                useOkHttp = false;
                break;
            case "Auto":
                protocolList = Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2);
                break;
            case "HTTP/1.1":
                protocolList = Arrays.asList(Protocol.HTTP_1_1);
                break;
            case "HTTP/2":
                // Принудительное включение HTTP/2
                protocolList = Arrays.asList(Protocol.H2_PRIOR_KNOWLEDGE);
                break;
        }
        Logs.d(MainActivity.logPlayer, "Media3: createDataSourceFactory()",
                useOkHttp ? "prefProtocol="+prefProtocol+", protocols: " + protocolList : "prefProtocol="+prefProtocol);
        // Фабрика для создания источников данных
        if (useOkHttp) {
            Logs.d(MainActivity.logPlayer, "Media3: createDataSourceFactory()", "create with OkHttp");
            // Кэшируем OkHttpClient для переиспользования соединений
            String dnsIp = MainActivity.mSettings.getString("MEDIA3_DNS_IP", "").trim();

            synchronized (Media3.class) {
                // The shared client is cached by DNS setting and protocol list; a change of either
                // builds a new one.
                if (okHttpClient == null || !dnsIp.equals(okHttpClientDns) || !okHttpClient.protocols().equals(protocolList)) {

                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(20, TimeUnit.SECONDS)  // Таймаут подключения
                            .readTimeout(30, TimeUnit.SECONDS)     // Таймаут чтения данных
                            .retryOnConnectionFailure(true)        // Автоматические повторные попытки при сбое
                            .connectionPool(new ConnectionPool( // Пул соединений
                                    10,  // Максимальное количество простаивающих соединений в пуле
                                    5, TimeUnit.MINUTES // Время жизни соединения в пуле
                            ))
                            .protocols(protocolList);
                    // An invalid DNS value falls back to system DNS, but okHttpClientDns still
                    // records it, so the client is not rebuilt until the setting changes.
                    if (!dnsIp.isEmpty()) {
                        try {
                            builder.dns(new CustomDnsResolver(dnsIp));
                            Logs.d(MainActivity.logPlayer, "Media3: createDataSourceFactory()", "custom DNS: " + dnsIp);
                        } catch (IllegalArgumentException e) {
                            Logs.d(MainActivity.logPlayer, "Media3: createDataSourceFactory()",
                                    "invalid DNS '" + dnsIp + "', using default: " + e.getMessage());
                        }
                    }

                    okHttpClient = builder.build();
                    okHttpClientDns = dnsIp;
                }
            }

            OkHttpDataSource.Factory dataSourceFactory = new OkHttpDataSource.Factory(okHttpClient)
                    .setUserAgent(Util.getUserAgent(ctx, "app")); // Пользовательский User-Agent
            baseFactory = dataSourceFactory;
        } else {
            Logs.d(MainActivity.logPlayer, "Media3: createDataSourceFactory()", "create with default http");
            int httpConnectTimeout = 20000; // 20 секунд
            int httpReadTimeout = 30000;    // 30 секунд
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(Util.getUserAgent(ctx, "app"))
                    .setConnectTimeoutMs(httpConnectTimeout)
                    .setReadTimeoutMs(httpReadTimeout)
                    .setAllowCrossProtocolRedirects(true); // Разрешаем редиректы
            baseFactory = dataSourceFactory;
        }
        // Обертываем в фабрику для поддержки разных схем URI (file, asset, content, http)
        return new DefaultDataSource.Factory(ctx, baseFactory);
    }

    /**
     * The IPlayer passed in is the object the callbacks report, so listeners receive this wrapper
     * rather than the ExoPlayer.
     */
    private void createListeners(IPlayer ip) {
        playerListener = new Player.Listener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            // All of the logic below runs only while play-when-ready is true, so a paused player
            // does not report an end, a prepared state or an OOM check.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (_mp == null) return;

                Logs.d(MainActivity.logPlayer, "Media3: main",
                        "onPlayerStateChanged: plb event:" + playWhenReady + " " + playbackState);
                Logs.d(MainActivity.logPlayer, "Media3: main",
                        "onPlayerStateChanged: BufferedPercentage:" + _mp.getBufferedPercentage());
                if (playbackState == Player.STATE_READY) {
                    isReady = true;
                    logTrackList();
                }
                if (playWhenReady) {
                    if (playbackState == Player.STATE_ENDED) {
                        MainActivity._playing = false;
                        // An ended stream is reloaded unless the reconnect timer already handles
                        // it; any other ended media notifies the completion callback and stops
                        // processing this event.
                        if (MainActivity._mime.equals("stream") && reconnect == null) {
                            reloadUrl("EVENT_RELOAD_URL");
                        } else {
                            if (_onComplete != null) {
                                _onComplete.onCompleted(ip);
                                return;
                            }
                        }
                    }
                    Logs.d(MainActivity.logPlayer, "Media3: main",
                            "onPlayerStateChanged(): first prepared = " + firstPrepared + ", state=" + (playbackState == Player.STATE_READY && firstPrepared && _onPrepared != null));
                    // Order matters in this sequence: restore the VOD position, pause again if a
                    // pause must survive, notify prepared, apply the audio language, then start
                    // freeze polling.
                    if (playbackState == Player.STATE_READY && firstPrepared && _onPrepared != null) {
                        firstPrepared = false;
                        MainActivity._playing = true;
                        // For example, a saved position of 125000 seeks to 2:05 and is then
                        // cleared, so a later prepared event does not seek again.
                        if (PREF_RELOAD_SEEK && !MainActivity._mime.equals("stream") && getDuration() > 0 && Controller.curVODPosition != 0) {
                            seekTo(Controller.curVODPosition);
                            Controller.curVODPosition = 0;
                        }
                        if (Controller.playbackNeedPause) {
                            Logs.d(MainActivity.logPlayer, "Media3: main",
                                    "Controller.playbackNeedPause is true -> pause");
                            pause();
                        }
                        _onPrepared.onPrepared(ip);
                        if (wv != null) {
                            setAudioTracksLocale();
                        }
                        if (MainActivity._mime.equals("stream") && PREF_CHECK_FREEZ) {
                            Logs.d(MainActivity.logPlayer, "Media3: main",
                                    "onPlayerStateChanged(): create freez timer");
                            // Any earlier freeze timer is cancelled first, so only one polls at a
                            // time.
                            if (freez != null) {
                                freez.cancel();
                                freez = null;
                            }
                            freez = new Timer();
                            Logs.d(MainActivity.logPlayer, "Media3: main",
                                    "onPlayerStateChanged(): start check freez");
                            // Starts after 1 second and repeats every second; each run posts to
                            // the main looper so the player is read on the main thread, and it
                            // checks only while a WebView is set and play-when-ready is on.
                            freez.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(() -> {
                                        if (wv != null) {
                                            if (_mp != null) {
                                                if (_mp.getPlayWhenReady()) {
                                                    Controller.checkFreez(
                                                            _mp.getCurrentPosition(),
                                                            wv,
                                                            dataSourceUri);
                                                }
                                            }
                                        }
                                    });
                                }
                            }, 1000, 1000);
                        }
                    }
                    // While buffering, memory is checked against two limits: 5% of device memory
                    // available and 90% of the maximum heap used. For example, a 2048 MB device
                    // gives 102 MB and a 256 MB heap gives 230 MB, and crossing either limit
                    // reloads the URL.
                    if (playbackState == Player.STATE_BUFFERING
                            && PREF_OOM_CHECK) {
                        Logs.d(MainActivity.logPlayer, "Media3: main",
                                "onPlayerStateChanged: STATE_BUFFERING: start check OOM");
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                        activityManager.getMemoryInfo(mi);
                        long mbDeviceTotal = mi.totalMem / 1024 / 1024;
                        long mbDeviceAvail = mi.availMem / 1024 / 1024;
                        double thresholdDevice = 0.05d;
                        long thresholdDeviceMb = (long) (mbDeviceTotal * thresholdDevice);

                        long mbHeapTotal = Runtime.getRuntime().totalMemory() / 1024 / 1024;
                        long mbHeapFree = Runtime.getRuntime().freeMemory() / 1024 / 1024;
                        long mbHeapUsed = mbHeapTotal - mbHeapFree;
                        long mbHeapMax = Runtime.getRuntime().maxMemory() / 1024 / 1024;
                        double thresholdHeap = 0.9d;
                        long heapThresholdMb = (long) (mbHeapMax * thresholdHeap);
                        Logs.d(MainActivity.logPlayer, "Media3: main",
                                "onPlayerStateChanged: STATE_BUFFERING: Device total=" + mbDeviceTotal + "mb, avail=" + mbDeviceAvail + "mb | " +
                                        "Heap total=" + mbHeapTotal + "mb, free=" + mbHeapFree + "mb, used=" + mbHeapUsed + "mb, max=" + mbHeapMax + "mb | " +
                                        "heapThreshold=" + heapThresholdMb + "mb, thresholdDevice=" + thresholdDeviceMb + "mb");
                        if (mbHeapUsed > heapThresholdMb || mbDeviceAvail < thresholdDeviceMb) {
                            Logs.d(MainActivity.logPlayer, "Media3: main",
                                    "onPlayerStateChanged: STATE_BUFFERING: OOM risk detected: reloadUrl()");
                            reloadUrl("EVENT_MEDIA3_OOM");
                        }
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Logs.d(MainActivity.logPlayer, "Media3: main", "onRepeatModeChanged():" + repeatMode);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Logs.d(MainActivity.logPlayer, "Media3: main", "onShuffleModeEnabledChanged():" + shuffleModeEnabled);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Logs.d(MainActivity.logPlayer, "Media3: main",
                        "onPlayerError(): error code:" + error.errorCode + "; error message: " + error.getMessage());
                MainActivity._playing = false;
                if (_mp != null && _onError != null) {
                    Logs.d(MainActivity.logPlayer, "Media3: main",
                            "onPlayerError(): error code:" + error.errorCode + "; error hash: " + error.hashCode());
                    _onError.onError(ip, error.errorCode, error.hashCode());
                    position = _mp.getCurrentPosition();
                    if (position < MPposition) {
                        position = MPposition;
                    }
                    Logs.d(MainActivity.logPlayer, "Media3: main",
                            "onPlayerError(): position: " + position + "(" + convertDate(position) + ")");
                    // No reconnect timer starts while an ad plays or while the app or player is
                    // paused; otherwise the timer's first tick comes immediately and then one
                    // follows every 5 seconds.
                    if (!_mp.isPlayingAd() && !MainActivity.on_pause && !MainActivity._paused) {
                        if (reconnect != null) {
                            reconnect.cancel();
                            reconnect = null;
                        }
                        reconnect = new Timer();
                        Logs.d(MainActivity.logPlayer, "Media3: main",
                                "onPlayerError(): reconnect start timer");
                        reconnect.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> reloadUrl("EVENT_RELOAD_URL"));
                            }
                        }, 0, 5000);
                    }
                    // An unsupported container or an unspecified IO error marks VLC as the
                    // temporary player before reloading, so the reload goes to the other player
                    // type.
                    if (PREF_CODECS_CHECK && (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                            || error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                    ) {
                        Logs.d(MainActivity.logPlayer, "Media3: main", "Формат не распознан! Переключаюсь на другой плеер...");
                        MainActivity._temporary_player = PlayerType.VLC;
                        reloadUrl("EVENT_RELOAD_URL");
                    }
                    // Falling behind the live window is handled by seeking to the default position
                    // and preparing again, without a URL reload.
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        Logs.d(MainActivity.logPlayer, "ExoPlayer: main",
                                "onPlayerError(): BehindLiveWindowException -> reloadUrl");
                        _mp.seekToDefaultPosition();
                        _mp.prepare();
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Logs.d(MainActivity.logPlayer, "Media3: main", "onPositionDiscontinuity():" + reason);
                // Any discontinuity, whatever its reason, ends a pending seek.
                if (_seeking) {
                    _seeking = false;
                    if (_onSeeked != null) {
                        _onSeeked.onSeekCompleted(ip);
                    }
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Logs.d(MainActivity.logPlayer, "Media3: main", "onPlaybackParametersChanged():" + playbackParameters);
            }
        };

        // Most reload triggers here check reconnect first, so they stay quiet while the error
        // timer is already reloading; a load error does the same for streams and VOD alike.
        analyticsListener = new AnalyticsListener() {
            @Override
            public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
                AnalyticsListener.super.onPlayerStateChanged(eventTime, playWhenReady, playbackState);
            }

            @Override
            public void onAudioDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
                Logs.d(MainActivity.logPlayer, "Media3: AnalyticsListener", "onAudioDisabled(): decoderCounters = " + decoderCounters);
                Logs.d(MainActivity.logPlayer, "Media3: AnalyticsListener", "onAudioDisabled(): dataSourceUri = " + dataSourceUri);
                if (MainActivity._mime.equals("stream") && PREF_CHECK_FREEZ && reconnect == null) {
                    reloadUrl("EVENT_RELOAD_URL");
                }
            }

            @Override
            public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                Logs.d(MainActivity.logPlayer, "Media3: AnalyticsListener", "onLoadError(): error = " + error.getMessage());
                if (reconnect == null) {
                    reloadUrl("EVENT_RELOAD_URL");
                }
            }

            @Override
            public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
                Logs.d(MainActivity.logPlayer, "Media3: AnalyticsListener", "onVideoDisabled(): counters = " + decoderCounters);
                Logs.d(MainActivity.logPlayer, "Media3: AnalyticsListener", "onVideoDisabled(): dataSourceUri = " + dataSourceUri);
                if (MainActivity._mime.equals("stream") && PREF_CHECK_FREEZ && reconnect == null) {
                    reloadUrl("EVENT_RELOAD_URL");
                }
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                Logs.d(MainActivity.logPlayer, "Media3: AnalyticsListener", "onDroppedFrames(): droppedFrames = " + droppedFrames + ", elapsedMs = " + elapsedMs);
                // The reload threshold is three seconds' worth of frames in one report, using the
                // format's frame rate or 30 when it is unknown: 25 fps needs 75 dropped frames,
                // and the default needs 90.
                if (PREF_DROPPED_FRAMES_FREEZ) {
                    if (_mp != null && _mp.getPlayWhenReady()) {
                        float frameRate = 30;
                        if (_mp.getVideoFormat() != null && _mp.getVideoFormat().frameRate > 0) {
                            frameRate = _mp.getVideoFormat().frameRate;
                        }
                        Logs.d(MainActivity.logPlayer, "Media3: AnalyticsListener", "onDroppedVideoFrames(): frameRate = " + frameRate);
                        if (droppedFrames >= (frameRate * 3)) {
                            reloadUrl("EVENT_MEDIA3_DROPPED_FRAMES");
                        }
                    }
                }
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                Logs.d(MainActivity.logPlayer, "Media3: AnalyticsListener", "onVideoDecoderInitialized: used video decoder: " + decoderName);
            }

            @Override
            public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                Logs.d(MainActivity.logPlayer, "Media3: AnalyticsListener", "onAudioDecoderInitialized: used audio decoder: " + decoderName);
            }

            @Override
            public void onPositionDiscontinuity(EventTime eventTime, Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                String reasonText = "UNKNOWN";

                switch (reason) {
                    case Player.DISCONTINUITY_REASON_AUTO_TRANSITION:
                        reasonText = "AUTO_NEXT";
                        break;
                    case Player.DISCONTINUITY_REASON_SEEK:
                        reasonText = "SEEK";
                        break;
                    case Player.DISCONTINUITY_REASON_SKIP:
                        reasonText = "SKIP";
                        break;
                    case Player.DISCONTINUITY_REASON_INTERNAL:
                        reasonText = "INTERNAL (ERROR/SKIP)";
                        break;
                }
                // Only internal discontinuities are logged; the other reasons are mapped to text
                // but not used.
                if (reason == Player.DISCONTINUITY_REASON_INTERNAL) {
                    String logMsg = "onAudioDecoderInitialized: Discontinuity! Плеер перескочил битый кусок. Reason: ";
                    Logs.d(MainActivity.logPlayer, "Media3: AnalyticsListener", logMsg + reasonText);
                }
            }

            @Override
            public void onTracksChanged(EventTime eventTime, Tracks tracks) {
                // Any video track the device reports as unsupported marks VLC as the temporary
                // player and triggers a reload.
                if (PREF_CODECS_CHECK) {
                    for (Tracks.Group group : tracks.getGroups()) {
                        for (int i = 0; i < group.length; i++) {
                            boolean isVideoUnsupported =
                                    group.getType() == C.TRACK_TYPE_VIDEO && !group.isTrackSupported(i);
                            if (isVideoUnsupported) {
                                MainActivity._temporary_player = PlayerType.VLC;
                                reloadUrl("EVENT_RELOAD_URL");
                            }
                        }
                    }
                }
            }
        };

        // Registered last in construction, once _mp exists; release removes both listeners before
        // it stops the player.
        _mp.addAnalyticsListener(analyticsListener);
        _mp.addListener(playerListener);
    }

    /**
     * Runs on each STATE_READY and labels every non-video group "A", text groups included.
     */
    private void logTrackList() {
        Tracks tracks = _mp.getCurrentTracks();
        for (Tracks.Group group : tracks.getGroups()) {
            for (int i = 0; i < group.length; i++) {
                Format f = group.getTrackFormat(i);
                String type = (group.getType() == C.TRACK_TYPE_VIDEO) ? "V" : "A";
                Logs.d(MainActivity.logPlayer, "Media3-tracks",
                        type +
                                " id=" + f.id +
                                " codecs=" + f.codecs +
                                " bitrate=" + f.bitrate +
                                " selected=" + group.isTrackSelected(i));
            }
        }
    }
}
