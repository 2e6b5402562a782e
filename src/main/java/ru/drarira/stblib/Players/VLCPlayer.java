/*
 * Wraps a LibVLC media player behind the app's IPlayer interface, so the controller can drive VLC
 * like any other player. The caller hands over the surface holder with setDisplay and the web view
 * with setWebView, then calls setDataSource, which builds LibVLC with options chosen from settings
 * and render mode, attaches video output to the surface and registers one event listener;
 * prepareAsync then starts playback. That listener updates static state shared with MainActivity
 * and Controller (_playing, _paused, playbackNeedPause, curVODPosition). It reports preparation,
 * completion and errors, and triggers reloads through Controller. release detaches video at once
 * and frees the native objects on a background thread shared by all instances.
 */
package ru.drarira.stblib.Players;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.R;

import static ru.drarira.stblib.Controller.Controller.checkFreez;
import static ru.drarira.stblib.Controller.Controller.curVODPosition;
import static ru.drarira.stblib.Controller.Controller.isDeviceLowEnd;
import static ru.drarira.stblib.Controller.Controller.playbackNeedPause;
import static ru.drarira.stblib.Controller.Controller.version_int;
import static ru.drarira.stblib.MainActivity._enable_player_restore_pause;
import static ru.drarira.stblib.MainActivity._mime;
import static ru.drarira.stblib.MainActivity._paused;
import static ru.drarira.stblib.MainActivity._playing;
import static ru.drarira.stblib.MainActivity.logPlayer;
import static ru.drarira.stblib.MainActivity.mSettings;
import static ru.drarira.stblib.MainActivity.on_pause;
import static ru.drarira.stblib.MainActivity.playerPrepared;

/**
 * IVLCVout.Callback is implemented so the instance can be added to and removed from the video
 * output's callbacks; both of its methods here are empty.
 */
public class VLCPlayer implements IPlayer, IVLCVout.Callback {

    private MediaPlayer _mp = null;
    private LibVLC libvlc = null;
    private final Activity act;
    private final SurfaceView mSurface;
    private SurfaceHolder holder;
    /**
     * Holds this same object so the event lambda and the timer task can pass the player to the
     * listeners.
     */
    private final IPlayer ip;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Only CreatePlayer sets it, to 1 on the HW paths, and it then picks the decoder flags given
     * to the Media.
     */
    private int renderMode = 0; // 0 = SW render, 1 = HW render
    /**
     * Starts at 100, so unmuting before any mute restores volume 100.
     */
    private int current_volume = 100;
    private OnCompletionListener _onComplete = null;
    private OnErrorListener _onError = null;
    private OnPreparedListener _onPrepared = null;
    private OnSeekCompleteListener _onSeeked = null;
    /**
     * Non-null while the error-retry timer runs; the EndReached and Stopped handlers reload only
     * when it is null, so a running timer keeps them from starting extra reloads.
     */
    private Timer reconnect = null;  // reconnect timer

    private Uri dataSourceUri = null;
    /**
     * Milliseconds of the last checkFreez call, used to space calls at least 900 ms apart.
     */
    private long checkFreezLastCall = 0;
    /**
     * Replaced on each counted Buffering event by the list that reloadByCountEvents returns.
     */
    private List<Long> bufferingEvents = new ArrayList<>();
    /**
     * These three settings are read once when the object is built, so the static mSettings must be
     * loaded by then, and later changes reach only the next instance.
     */
    private final boolean PREF_RELOAD_SEEK = mSettings.getBoolean("ENABLE_PLAYER_RELOAD_SEEK", true);
    private final boolean PREF_BUFFER_FREEZ = mSettings.getBoolean("ENABLE_VLC_BUFFER_FREEZ", true);
    private final String PREF_PLAYER_RENDER_MODE = mSettings.getString("PLAYER_RENDER_MODE","Auto");


    public VLCPlayer(final SurfaceView videoSurface, Activity act)
    {
        this.act = act;
        this.mSurface = videoSurface;
        this.ip = this;
    }

    @Override
    public void setSpeed(float speed)
    {
        // Rates outside 0 to 2 inclusive, or a call made before a player exists, are ignored
        // without notice.
        if (_mp != null && speed >= 0 && speed <= 2) {
            _mp.setRate(speed);
        }
    }

    @Override
    public void setVolume(float volume)
    {
        if (_mp != null) {
            // The float is truncated to an int, so 55.9 becomes 55.
            _mp.setVolume((int) volume);
        }
    }

    @Override
    public void setMute(boolean mute)
    {
        // The volume is saved only when it is nonzero, so muting twice keeps the real level.
        // Example: volume 80, mute saves 80 and sets 0; a second mute sees 0 and keeps 80; unmute
        // sets 80.
        if (mute && _mp != null) {
            if (_mp.getVolume() != 0) {
                current_volume = _mp.getVolume();
                _mp.setVolume(0);
            }
        } else if (_mp != null) {
            _mp.setVolume(current_volume);
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    /**
     * isPrepared is only ever set to true, so onPrepared fires at most once per instance;
     * isReleasing makes the event listener return at once during teardown.
     */
    private boolean isPrepared = false;
    private boolean isReleasing = false;

    /**
     * Needs holder from setDisplay first, since it is used right after LibVLC is built. Any
     * exception, such as a missing holder or a render-mode array with fewer than three entries,
     * lands in the outer catch and is passed to the error listener as onError(ip, 0, 0).
     */
    private void CreatePlayer(Context ctx, Uri uri)
    {
        try {
            ArrayList<String> options = new ArrayList<>();

            // Add basic options

            if (mSettings.getBoolean("ENABLE_DEBUG", false))
                options.add("--verbose=2");

            options.add("--http-reconnect");
            options.add("--clock-synchro=0");
            options.add("--codec=avcodec");
            options.add("--drop-late-frames");
            options.add("--avcodec-threads=2");
            options.add("--skip-frames");
            options.add("--clock-jitter=5000");

            // Different options for different render modes, separated by spaces

            StringBuilder SW_options = new StringBuilder();
            // Each option string is split on single spaces before it is added, so every
            // space-separated piece becomes its own LibVLC option.
            SW_options.append("--avcodec-hw=none")
                    .append(" --deinterlace=0")
                    .append(" --network-caching=6000")
                    .append(" --live-caching=3000");

            StringBuilder HW_options = new StringBuilder();
            HW_options.append("--avcodec-hw=any")
                    .append(" --network-caching=1000");

            // UDP sources

            if (uri.toString().startsWith("udp://")) {
                String udpUrl = uri.toString();
                if (!udpUrl.contains("@"))
                    udpUrl = udpUrl.replace("udp://", "udp://@");
                uri = Uri.parse(udpUrl);
                Logs.d(logPlayer, "VLCPlayer: CreatePlayer()","Change UDP source and add @: " + uri.toString());
                options.add("--udp-timeout=10000");
                options.add("--ttl=1");
                options.add("--ts-cc-check");
                options.add("--demux=avformat");
            }

            // Mode selection

            final String[] renderModes = ctx.getResources().getStringArray(R.array.vlc_render_modes);

            // Entry 1 of the render-mode array selects HW and entry 2 selects SW; any other value,
            // including the "Auto" default, falls to the isDeviceLowEnd choice.
            if (PREF_PLAYER_RENDER_MODE.equals(renderModes[1])) {
                options.addAll(Arrays.asList(HW_options.toString().split(" ")));
                renderMode = 1;
                Logs.d(logPlayer, "VLCPlayer: CreatePlayer()","Set HW render mode");
            } else if (PREF_PLAYER_RENDER_MODE.equals(renderModes[2])) {
                options.addAll(Arrays.asList(SW_options.toString().split(" ")));
                Logs.d(logPlayer, "VLCPlayer: CreatePlayer()","Set SW render mode");
            } else {
                if (isDeviceLowEnd) {
                    options.addAll(Arrays.asList(SW_options.toString().split(" ")));
                    Logs.d(logPlayer, "VLCPlayer: CreatePlayer()","Auto SW render mode");
                } else {
                    options.addAll(Arrays.asList(HW_options.toString().split(" ")));
                    renderMode = 1;
                    Logs.d(logPlayer, "VLCPlayer: CreatePlayer()","Auto HW render mode");
                }
            }

            // Libvlc object

            libvlc = new LibVLC(ctx, options);
            // The screen stays on while this surface is shown during playback.
            holder.setKeepScreenOn(true);
            _mp = new MediaPlayer(libvlc);

            IVLCVout vout = _mp.getVLCVout();
            // Views are detached first so the output is attached fresh to this holder's surface
            // and size; attachViews must come after the surface and view are set.
            vout.detachViews();
            vout.setWindowSize(holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
            vout.setVideoSurface(holder.getSurface(), holder);
            vout.setVideoView(mSurface);
            vout.addCallback(this);
            vout.attachViews();

            // The local Media reference is released once it has been handed to the player;
            // renderMode 1 enables hardware decoding and any other value turns it off.
            Media media = new Media(libvlc, Uri.parse(uri.toString()));
            if (renderMode == 1)
                media.setHWDecoderEnabled(true, false);
            else
                media.setHWDecoderEnabled(false, true);
            _mp.setMedia(media);
            media.release();
            // A fixed 16:9 aspect ratio is set for every source.
            _mp.setAspectRatio("16:9");

            _mp.setEventListener(event -> {
                try {

                    // release sets this flag before it clears _mp, so events that arrive during
                    // teardown never reach the code below, which uses _mp.
                    if (isReleasing) {
                        Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: isReleasing is true, return");
                        return;
                    }

                    // Position and time events fire often, so they are left out of the log.
                    if (event.type != MediaPlayer.Event.PositionChanged && event.type != MediaPlayer.Event.TimeChanged)
                        Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: " + event.type);

                    if (event.type == MediaPlayer.Event.ESAdded)      Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: ESAdded");

                    if (event.type == MediaPlayer.Event.EndReached)
                    {
                        Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: EndReached");
                        _playing = false;
                        // For a "stream" source, an end of media is treated as a dropped
                        // connection and reloaded, unless the error timer is already retrying;
                        // other media report completion.
                        if (_mime.equals("stream") && reconnect == null) {
                            reloadUrl("EVENT_RELOAD_URL");
                        } else {
                            if (_onComplete != null)
                                _onComplete.onCompleted(ip);
                        }
                    }

                    if (event.type == MediaPlayer.Event.SeekableChanged) {
                        Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: SeekableChanged");
                        if (_onSeeked != null)
                            _onSeeked.onSeekCompleted(ip);
                    }

                    if (event.type == MediaPlayer.Event.EncounteredError)
                    {
                        Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: EncounteredError");
                        _playing = false;
                        // The retry timer starts only when nothing is playing and the app is not
                        // paused. Any older timer is cancelled first, so one runs at a time; it
                        // reloads at once and then every 5000 ms until releaseTimers cancels it.
                        // The error listener is told every time.
                        if (!_mp.isPlaying() && !on_pause && !_paused) {
                            if (reconnect != null) {
                                reconnect.cancel();
                                reconnect = null;
                            }
                            reconnect = new Timer();
                            Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: EncounteredError - reconnect start timer");
                            reconnect.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the timer's own thread, so the reload is
                                    // posted to the main looper.
                                    new Handler(Looper.getMainLooper()).post(() -> reloadUrl("EVENT_RELOAD_URL"));
                                }
                            }, 0, 5000);
                        }
                        if (_onError != null)
                            _onError.onError(ip, 0, 0);
                    }

                    // Check freez

                    if (event.type == MediaPlayer.Event.TimeChanged && _mime.equals("stream")) {
                        // This local mSettings hides the static one of the same name for the rest
                        // of this block.
                        SharedPreferences mSettings = ctx.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
                        boolean enable_check_freez = mSettings.getBoolean("CHECK_FREEZ", ctx.getString(R.string.enable_check_freez).equals("yes"));
                        if (enable_check_freez && _mp != null && _mp.isPlaying()) {
                            long currCallTime = System.currentTimeMillis();
                            if (currCallTime - checkFreezLastCall >= 900) {
                                checkFreezLastCall = currCallTime;
                                checkFreez(_mp.getTime(), wv, dataSourceUri);
                            }
                        }
                    }

                    if (event.type == MediaPlayer.Event.Vout)         Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: Vout");

                    if (event.type == MediaPlayer.Event.LengthChanged)
                    {
                        Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: LengthChanged, length=" + _mp.getLength());
                        if (isPrepared != true && _onPrepared != null)
                        {
                            // LengthChanged serves as the "prepared" signal: any length qualifies
                            // for a "stream" source, while other media must report a length above
                            // zero.
                            if ((_mime.contains("stream")) || (!_mime.contains("stream") && _mp.getLength() > 0))
                            {
                                Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: LengthChanged (onPrepared), length=" + _mp.getLength());
                                // Resumes a VOD after a reload. reloadUrl saved the position in
                                // curVODPosition, so a reload at 125000 ms makes the new player
                                // seek to 125000 and then clears the value so it is used once.
                                if (PREF_RELOAD_SEEK && !_mime.equals("stream") && getDuration() > 0 && curVODPosition != 0) {
                                    seekTo(curVODPosition);
                                    curVODPosition = 0;
                                }
                                isPrepared = true;
                                // playbackNeedPause is left set by pause(), so a player rebuilt
                                // after a pause comes up paused instead of being marked playing.
                                if (playbackNeedPause) {
                                    Logs.d(logPlayer, "VLCPlayer: VLC", "Controller.playbackNeedPause is true -> pause");
                                    pause();
                                } else _playing = true;
                                // Audio language matching runs only on API 19 and up and only once
                                // a web view has been set.
                                if (version_int >= 19 && wv != null) setAudioTracksLocale();
                                _onPrepared.onPrepared(ip);
                            }
                        }
                    }

                    if (event.type == MediaPlayer.Event.Stopped)
                    {
                        Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: Stopped");
                        _playing = false;
                        // A stopped stream is reloaded, like EndReached, unless the error timer
                        // already handles retries.
                        if (_mime.equals("stream") && reconnect == null)
                            reloadUrl("EVENT_RELOAD_URL");
                    }

                    if (event.type == MediaPlayer.Event.Buffering)
                    {
                        Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: Buffering");

                        // Reload vlc player if too many buffering events

                        if (PREF_BUFFER_FREEZ && _mp.getLength() > 0 && _mp.isPlaying())
                            bufferingEvents = reloadByCountEvents("EVENT_VLC_BUFFERING", bufferingEvents, 20, 2000);
                    }

                    if (event.type == MediaPlayer.Event.ESDeleted)    Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: ESDeleted");
                    if (event.type == MediaPlayer.Event.ESSelected)   Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: ESSelected");
                    if (event.type == MediaPlayer.Event.MediaChanged) Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: MediaChanged");
                    if (event.type == MediaPlayer.Event.Opening)      Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: Opening");
                    if (event.type == MediaPlayer.Event.PausableChanged) Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: PausableChanged");
                    if (event.type == MediaPlayer.Event.Paused)       Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: Paused");
                    if (event.type == MediaPlayer.Event.Playing)      Logs.d(logPlayer, "VLCPlayer: VLC", "onEvent: Playing");
                } catch (Exception e) {
                    Logs.d(logPlayer, "VLCPlayer: LOG_VLC", "Error in event handler: " + e.getMessage());
                    reloadUrl("EVENT_RELOAD_URL");
                }
            });

            Logs.d(logPlayer, "VLCPlayer: LOG_VLC", "Player is created!");

        } catch (Exception e) {
            Logs.d(logPlayer, "VLCPlayer: LOG_VLC", "Error: " + e.getMessage());
            if (_onError != null)
                _onError.onError(ip, 0, 0);
        }
    }

    /**
     * Fits the surface to the video's aspect ratio inside the window. Example: a 1920x1080 window
     * and 640x480 video give videoAR 1.333 and screenAR 1.778; the screen is not narrower, so w =
     * (int)(1080 × 1.333) = 1440 and h stays 1080.
     */
    private void setSize(int width, int height)
    {
        if (_mp != null) {

            Logs.d(logPlayer, "VLCPlayer: setSize()", "start, width=" + width + ", height=" + height);

            mVideoWidth = width;
            mVideoHeight = height;
            // A product of 1 or less, as when either side is 0, leaves only the stored size
            // changed.
            if (mVideoWidth * mVideoHeight <= 1 || holder == null || mSurface == null)
                return;

            int w = act.getWindow().getDecorView().getWidth();
            int h = act.getWindow().getDecorView().getHeight();
            boolean isPortrait = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            // Decor-view sizes may not yet match the orientation, so width and height are swapped
            // to agree with it.
            if ((w > h && isPortrait) || (w < h && !isPortrait)) {
                int i = w;
                w = h;
                h = i;
            }

            float videoAR = (float) mVideoWidth / (float) mVideoHeight;
            float screenAR = (float) w / (float) h;

            if (screenAR < videoAR)
                h = (int) (w / videoAR);
            else
                w = (int) (h * videoAR);

            // The buffer keeps the video's pixel size while the view's layout gets the fitted
            // size.
            holder.setFixedSize(mVideoWidth, mVideoHeight);
            ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
            lp.width = w;
            lp.height = h;
            mSurface.setLayoutParams(lp);
            mSurface.invalidate();
        }
    }

    @Override
    public void pause() {
        if (_mp != null) {
            _mp.pause();
            _paused = true;
            _playing = false;
        }
        // This runs even when no player exists, so a player created later still comes up paused if
        // restore-pause is enabled.
        playbackNeedPause = _enable_player_restore_pause;
        Logs.d(logPlayer, "VLCPlayer: VLC", "pause()");
    }

    @Override
    public void start() {
        if (_mp != null) {
            _mp.play();
            _paused = false;
            _playing = true;
        }
        // Clearing the flag keeps a rebuilt player from coming up paused after an explicit start.
        playbackNeedPause = false;
        Logs.d(logPlayer, "VLCPlayer: VLC", "start()");
    }

    @Override
    public void stop() {
        // The flags are not changed here; the Stopped event clears _playing and may trigger a
        // stream reload.
        if (_mp != null)
            _mp.stop();
    }

    @Override
    public int getDuration() {
        if (_mp != null) {
            // The long length in ms is cast to int, so lengths over Integer.MAX_VALUE ms (about
            // 24.8 days) wrap.
            int t = (int) _mp.getLength();
            Logs.d(logPlayer, "VLCPlayer: getDuration()","duration = " + t);
            return t;
        } else {
            Logs.d(logPlayer, "VLCPlayer: getDuration()","mp is null, duration = " + 0);
            return 0;
        }
    }

    @Override
    public void seekTo(int msec) {
        if (_mp != null) {
            _mp.setTime(msec);
            Logs.d(logPlayer, "VLCPlayer: seekTo()","set position = " + msec);
        }
    }

    @Override
    public int getCurrentPosition() {
        if (_mp != null) {
            int t = (int) _mp.getTime();
            Logs.d(logPlayer, "VLCPlayer: getCurrentPosition()","position = " + t);
            return t;
        } else {
            Logs.d(logPlayer, "VLCPlayer: getCurrentPosition()","mp is null, position = " + 0);
            return 0;
        }
    }

    @Override
    public void reset() {
        // Stops only a player that is playing; a paused one is left as it is.
        if (_mp != null && _mp.isPlaying())
            _mp.stop();
    }

    /**
     * Static, so releases from all instances run one at a time in the order they were queued.
     */
    private static final ExecutorService releaseExecutor = Executors.newSingleThreadExecutor();

    /**
     * Detaches the video output and clears the player references,
     * then stops and releases the native player and LibVLC on a background thread.
     */
    @Override
    public void release() {
        Logs.d(logPlayer, "VLCPlayer: release()", "release start");
        // The flags are set before anything is freed, so the event listener ignores late events.
        _playing = false;
        playerPrepared = false;
        isReleasing = true;

        releaseTimers();

        // === detach synchronously ===
        if (_mp != null) {
            // The references are captured and the fields nulled on the calling thread, so every
            // other method sees no player at once while the native stop and release run on the
            // executor.
            final MediaPlayer captured = _mp;
            final LibVLC capturedLibvlc = libvlc;
            IVLCVout vout = _mp.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            _mp = null;
            libvlc = null;

            // === Full async release ===
            releaseExecutor.execute(() -> {
                try {
                    captured.stop();
                    captured.release();
                    if (capturedLibvlc != null) {
                        capturedLibvlc.release();
                    }
                    Logs.d(logPlayer, "VLCPlayer: release()", "Full background release finished");
                } catch (Exception e) {
                    Logs.d(logPlayer, "VLCPlayer: release()", "Release error: " + e.getMessage());
                }
            });

            mVideoWidth = 0;
            mVideoHeight = 0;
        } else if (libvlc != null) {
            // CreatePlayer stopped before the media player existed; only LibVLC is left.
            final LibVLC capturedLibvlc = libvlc;
            libvlc = null;
            // Here only LibVLC was created, so it alone is released, on the same executor.
            releaseExecutor.execute(capturedLibvlc::release);
        }
    }

    private void releaseTimers() {

        try {
            Controller.stopReloadUrl();
            if (reconnect != null) {
                Logs.d(logPlayer, "VLCPlayer: releaseTimers()","release reconnect timer");
                // The timer is cancelled on the main thread; from any other thread the cancel is
                // posted, so reconnect stays set until that post runs.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    reconnect.cancel();
                    reconnect = null;
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        reconnect.cancel();
                        reconnect = null;
                    });
                }
            }
        } catch (Exception e) {
            Logs.d(logPlayer, "VLCPlayer: releaseTimers()","Timer release failed: " + e.getMessage());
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
        // Must be called before setDataSource, since CreatePlayer reads the holder.
        this.holder = holder;
    }

    @Override
    public void setDataSource(Context ctx, Uri uri) {
        Logs.d(logPlayer, "VLCPlayer: LOG_VLC", "setDataSource:|" +uri.toString() +"|");
        // The URI is stored as given, before the UDP "@" rewrite; reloadUrl and checkFreez use
        // this copy.
        dataSourceUri = uri;
        CreatePlayer(ctx, uri);
    }

    @Override
    public void prepareAsync() {
        // Only starts playback; the prepared callback comes later from the LengthChanged event.
        if (_mp != null)
            _mp.play();
        Logs.d(logPlayer, "VLCPlayer: LOG_VLC", "prepareAsync");
    }

    @Override
    public PlayerType getType() {
        return PlayerType.VLC;
    }

    /**
     * The web view is passed to checkFreez and Controller.reloadUrl, and a null one skips audio
     * language matching.
     */
    private WebView wv;

    @Override
    public void setWebView(WebView wv) {
        this.wv = wv;
    }

    private void setAudioTracksLocale() {
        try {
            if (_mp != null && Controller.version_int >= 16) {
                Logs.d(logPlayer, "VLCPlayer: setAudioTracksLocale()","start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage());
                ArrayList<String> mLangs = getAudioTracksLanguages();
                int selected = findAudioTracksLocale(mLangs);
                // selected is a position in the language list, which skips the entries that
                // getAudioTracksLanguages skips; VLC is given the id of the track at that position.
                int position = -1;
                // Example: tracks "Disable", "English [en]" and "Russian [ru]" with selected 1
                // count positions 0 and 1 on the last two, so the Russian track's id is set. A
                // selected value of -1 or past the list matches nothing and leaves the track
                // unchanged.
                for (MediaPlayer.TrackDescription description : _mp.getAudioTracks()) {
                    if (isListedTrack(description) && ++position == selected) {
                        _mp.setAudioTrack(description.id);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logs.d(logPlayer, "VLCPlayer: setAudioTracksLocale()","Error: " + e.getMessage());
        }
    }

    /** Whether the track is in the language list: it has a name that is neither blank nor "Disable". */
    private static boolean isListedTrack(MediaPlayer.TrackDescription description) {
        return description != null && description.name != null && !"Disable".equals(description.name) && !description.name.trim().isEmpty();
    }

    /**
     * Returns one code per listed track, in VLC's track order, so list positions map back to
     * tracks through isListedTrack. It returns an empty list when there is no player or no tracks.
     */
    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> audioLanguages = new ArrayList<>();

        // Проверяем, что плеер существует
        if (_mp == null) {
            Logs.d(logPlayer, "VLCPlayer: getAudioLanguages()", "ERROR: _mp is null");
            return audioLanguages;
        }

        MediaPlayer.TrackDescription[] audioTracks = _mp.getAudioTracks();

        if (audioTracks == null || audioTracks.length == 0) {
            Logs.d(logPlayer, "VLCPlayer: getAudioLanguages()", "WARNING: No audio tracks found");
            return audioLanguages;
        }

        StringBuilder allTracksLog = new StringBuilder("All audio tracks: ");
        for (int i = 0; i < audioTracks.length; i++) {
            MediaPlayer.TrackDescription description = audioTracks[i];
            String name = (description != null && description.name != null) ? description.name : "null";
            allTracksLog.append(String.format("[%d] '%s'", i, name));
            if (i < audioTracks.length - 1) {
                allTracksLog.append(", ");
            }
        }
        Logs.d(logPlayer, "VLCPlayer: getAudioLanguages()", allTracksLog.toString());

        for (MediaPlayer.TrackDescription description : audioTracks) {
            if (!isListedTrack(description)) continue;

            String originalName = description.name.trim();

            // Определяем код языка, используя разные эвристики
            String languageCode = null;

            // Проверка 1: Ищем код в квадратных, круглых или фигурных скобках
            for (char openBracket : new char[]{'[', '(', '{'}) {
                char closeBracket;
                if (openBracket == '[') closeBracket = ']';
                else if (openBracket == '(') closeBracket = ')';
                else closeBracket = '}';

                // Bracket pairs are tried in the order [ ( {, and the first pair whose closing
                // mark follows its opening mark wins, so "Track 1 - [Russian]" gives "Russian".
                // When start is -1, the search for the closing mark runs over the whole string,
                // but the start check rejects that result.
                int start = originalName.indexOf(openBracket);
                int end = originalName.indexOf(closeBracket, start);
                if (start != -1 && end != -1 && start < end) {
                    languageCode = originalName.substring(start + 1, end).trim();
                    break;
                }
            }

            // Проверка 2: Ищем первое слово из 2-3 букв
            if (languageCode == null) {
                // Only ASCII letters survive the cleaning, and the first piece with two or three
                // of them becomes the code. "Audio 2 - eng" gives "eng", while "AC3 5.1" gives
                // "ac", since the digit is removed first. A name with no such piece, such as
                // "Track 1" or one with only non-Latin letters, falls back to the whole trimmed
                // name.
                String[] parts = originalName.split("[\\s\\-_:]+"); // разделители: пробел, дефис, подчёркивание, двоеточие
                for (String part : parts) {
                    // Очищаем часть от небуквенных символов (оставляем только буквы)
                    String cleaned = part.replaceAll("[^a-zA-Z]", "").toLowerCase();
                    if (cleaned.length() >= 2 && cleaned.length() <= 3) {
                        languageCode = cleaned;
                        break; // Берём ПЕРВОЕ совпадение
                    }
                }
            }

            // Если код не найден ни одним методом, используем всё имя
            if (languageCode == null) {
                languageCode = originalName;
            }

            // Сохраняем результат
            audioLanguages.add(languageCode);
        }

        Logs.d(logPlayer, "VLCPlayer: getAudioLanguages()", "Extracted languages: " + audioLanguages);

        return audioLanguages;
    }

    @Override
    public int getCurrentAudioTrack() {
        // This is VLC's track id, not a list index; no player, or any id of 0 or below, yields 1.
        int at = 1;
        if(_mp != null) {
            at = _mp.getAudioTrack();
            Logs.d(logPlayer, "VLCPlayer: getCurrentAudioTrack()","current track index: " + at);
        }
        return at > 0 ? at : 1;
    }

    @Override
    public void selectAudioTrack(int track_number) {
        if(_mp != null) {
            // Numbers above count - 1 become 1, so with 3 tracks a request for 5 selects 1. The
            // number is passed to VLC as a track id but logged as an index into the description
            // array.
            if (track_number > _mp.getAudioTracksCount() - 1)
                track_number = 1;
            _mp.setAudioTrack(track_number);
            MediaPlayer.TrackDescription[] audioTracks = _mp.getAudioTracks();

            if (audioTracks != null && track_number >= 0 && track_number < audioTracks.length) {
                Logs.d(logPlayer, "VLCPlayer: selectAudioTrack()","select track: " + track_number + ", lang: " + audioTracks[track_number].name);
            } else {
                Logs.d(logPlayer, "VLCPlayer: selectAudioTrack()","select track: " + track_number + ", tracks not available");
            }
        }
    }

    @Override
    public void setSubtitles(Context ctx, int track_number) {
        Logs.d(logPlayer, "VLCPlayer: setSubtitles()","getSpuTrack: " + _mp.getSpuTrack());
        Logs.d(logPlayer, "VLCPlayer: setSubtitles()","getSpuDelay: " + _mp.getSpuDelay());
        Logs.d(logPlayer, "VLCPlayer: setSubtitles()","getSpuTracksCount: " + _mp.getSpuTracksCount());
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        // Reports false when no player exists, without checking _playing.
        if (_mp != null) playing = _mp.isPlaying();
        Logs.d(logPlayer, "VLCPlayer: isPlaying()","isPlaying=" + playing);
        return playing;
    }

    @Override
    public boolean isReady() {
        Logs.d(logPlayer, "VLCPlayer: isReady()","start");
        return false;
    }

    @Override
    public void reloadUrl(String event_title) {
        Logs.d(logPlayer, "VLCPlayer: reloadUrl()","start");
        // For non-stream media with a known duration, the current position is saved first so the
        // prepared step of the next player can seek back to it. The reload itself is handed to
        // Controller with the web view and the original URI.
        if (!_mime.equals("stream") && getDuration() > 0) {
            curVODPosition = getCurrentPosition();
            Logs.d(logPlayer, "VLCPlayer: reloadUrl()","curVODPosition=" + curVODPosition);
        }
        Controller.reloadUrl(wv, dataSourceUri, event_title);
    }
}
