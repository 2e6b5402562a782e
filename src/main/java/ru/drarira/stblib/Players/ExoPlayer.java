/*
 * Wraps an ExoPlayer SimpleExoPlayer behind the IPlayer interface, so the app drives HTTP, HLS and
 * local media with the same calls it uses for its other player types. The constructor chooses
 * buffering and track-selection settings from the heap limit and stored preferences, builds the
 * player, and registers listeners. Their state, error, renderer and load callbacks funnel into
 * reloadUrl, which hands the current URI and a reason string to Controller. Callers set a source
 * with setDataSource and then call prepareAsync; readiness is reported once through the prepared
 * listener, after which a timer may poll the position each second. The reconnect and freez timers
 * and the static position fields are shared state; release nulls the player at once and tears the
 * timers and the player down on the main looper.
 */
package ru.drarira.stblib.Players;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

/**
 * Each public method that touches _mp checks it for null first and then does nothing or returns 0,
 * false or null, so calls made after release() are harmless.
 */
public class ExoPlayer implements IPlayer
{
    private final Context ctx;
    /**
     * Not final because release() sets it to null; the listener callbacks test it so events that
     * arrive after release do nothing.
     */
    private SimpleExoPlayer _mp;
    private final HlsMediaSource.Factory _hlsFactory;
    private final ExtractorMediaSource.Factory _extractFactory;
    private final DefaultTrackSelector trackSelector;
    private final LoadControl loadControl;

    /**
     * Set by setDataSource and null when the URI could not be turned into a source; prepareAsync
     * and the live-window recovery in onPlayerError both prepare this same object.
     */
    private MediaSource _videoSource = null;

    private OnCompletionListener _onComplete = null;
    private OnErrorListener _onError = null;
    private OnPreparedListener _onPrepared = null;
    private OnSeekCompleteListener _onSeeked = null;

    /**
     * Set by seekTo and cleared by the next position discontinuity, which is how a seek started
     * here is reported to the seek listener exactly once.
     */
    private boolean _seeking = false;
    /**
     * Non-null while the error-driven retry loop is running; the ended, renderer-disabled and
     * load-error paths skip their own reload while it exists, so they do not pile extra reloads
     * onto that loop.
     */
    private Timer reconnect = null;
    /**
     * Polls the playback position once a second for streams, starting from the first ready state;
     * a new one replaces any old one, and releaseTimers cancels it.
     */
    private Timer freez = null;

    /**
     * Holds the last non-zero player volume, on ExoPlayer's 0..1 scale, saved by setMute(true); it
     * starts at 1, so unmuting before any mute gives full volume.
     */
    private float current_volume = 1;
    /**
     * Kept so that reloads and freeze checks can hand the same URI back to Controller.
     */
    private Uri dataSourceUri = null;

    /**
     * Nothing in this class sets it back to true, so the prepared-time work (seek restore, pause
     * restore, listener call, freeze timer) runs once per instance.
     */
    private boolean firstPrepared = true;
    /**
     * These preferences are read once, when the instance is created, so later setting changes only
     * take effect on a newly built player.
     */
    private final boolean PREF_RELOAD_SEEK = MainActivity.mSettings.getBoolean("ENABLE_PLAYER_RELOAD_SEEK", true);
    private final boolean PREF_MULTIMEDIA_TUNNELING = MainActivity.mSettings.getBoolean("ENABLE_EXO_MULTIMEDIA_TUNNELING", Controller.isDeviceMatch("TCL"));
    private final boolean PREF_DROPPED_FRAMES_FREEZ = MainActivity.mSettings.getBoolean("ENABLE_EXO_DROPPED_FRAMES_FREEZ", true);
    private final boolean PREF_OPTIONS_OPTIMIZATION = MainActivity.mSettings.getBoolean("ENABLE_EXO_OPTIONS_OPTIMIZATION", true);
    private final boolean PREF_OOM_CHECK = MainActivity.mSettings.getBoolean("ENABLE_EXO_OOM_CHECK", true);

    /**
     * Static, so shared by all instances; onPlayerError writes the current position here, raised
     * to MPposition when that is larger, and MPposition is only read in this class.
     */
    public static long position = 0;
    public static long MPposition = 0;

    /**
     * Every setting below must be fixed before newSimpleInstance, because the track selector and
     * load control are handed to the player at creation.
     */
    public ExoPlayer(Context context)
    {
        ctx = context;

        // One data source factory with the user agent built from "app" backs both the HLS and the
        // extractor source factories.
        DefaultDataSourceFactory _factory = new DefaultDataSourceFactory(ctx, Util.getUserAgent(ctx, "app"), null);

        _hlsFactory = new HlsMediaSource.Factory(_factory);
        _hlsFactory.setExtractorFactory(new DefaultHlsExtractorFactory());
        // Chunkless preparation lets HLS sources prepare from playlist information without first
        // loading media segments.
        _hlsFactory.setAllowChunklessPreparation(true);
        _extractFactory = new ExtractorMediaSource.Factory(_factory);

        //setLoadControl
        if (PREF_OPTIONS_OPTIMIZATION)
        {
            // maxMemory is the heap limit for this app process, not the device RAM, so the choice
            // below follows the VM heap size.
            long maxMemoryBytes = Runtime.getRuntime().maxMemory();
            Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "maxMemoryMb=" + maxMemoryBytes / 1024 / 1024 + "mb");

            // 268435456 is 256 * 1024 * 1024, so only heaps of at least 256 MB get the larger
            // buffers below.
            if (maxMemoryBytes >= 268435456)
            { //TODO: define best range for minimum heap size 256 mb
                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "use best options for high memory");
                // Arguments in order: allocator (trim on reset, 64 KB chunks), buffer between 30 s
                // and 60 s, 1.5 s buffered before starting and again after a rebuffer, the
                // library's default byte target, and time thresholds taking priority over the byte
                // limit.
                loadControl = new DefaultLoadControl(new DefaultAllocator(true, 65536), 30000, 60000, 1500, 1500, DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES, true);
            }
            else
            {
                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "use optimization for options with low memory");
                // The smaller variant: 32 KB chunks without trim on reset, 15 to 30 s of buffer, 2
                // s before starting or resuming, and a 10 MB target that is not overridden by the
                // time thresholds, so loading can stop at 10 MB before 15 s are buffered.
                loadControl = new DefaultLoadControl(new DefaultAllocator(false, 32768), 15000, 30000, 2000, 2000, 10 * 1024 * 1024, false);
            }
            // The bandwidth estimate uses a sliding-window weight of 2000 and no event handler or
            // listener.
            DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter(null, null, 2000, Clock.DEFAULT);
            // Arguments in order: initial bitrate estimate of 10,000,000 bit/s, default minimum
            // buffer before raising quality, 25 s before lowering it, 25 s kept after a discard,
            // 70% of measured bandwidth usable, and buffer re-evaluation at most every 2000 ms.
            // For example, with 5 Mbit/s measured, only tracks up to 3.5 Mbit/s are candidates.
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(
                    defaultBandwidthMeter, 10000000, AdaptiveTrackSelection.DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                    25000, 25000, 0.7f, AdaptiveTrackSelection.DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE, 2000, Clock.DEFAULT
            );
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        }
        else
        {
            // Library defaults for both when the optimization preference is off.
            loadControl = new DefaultLoadControl();
            trackSelector = new DefaultTrackSelector();
        }

        // Tunneling needs an audio session id on the track selector; the preference defaults to on
        // only when Controller.isDeviceMatch reports a match for the given device name.
        if (PREF_MULTIMEDIA_TUNNELING)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "set TunnelingAudioSessionId");
            trackSelector.setTunnelingAudioSessionId(C.generateAudioSessionIdV21(ctx));
        }

        // EXTENSION_RENDERER_MODE_PREFER puts extension decoders ahead of the platform ones where
        // both can handle a format.
        _mp = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(context, null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER), trackSelector, loadControl);

        // This test uses contains, while the other stream checks in this class use equals, so a
        // mime value that only includes the word gets repeat mode but not the stream-only reload
        // paths.
        if (MainActivity._mime.contains("stream"))
        {
            _mp.setRepeatMode(Player.REPEAT_MODE_ONE);
        }
        _mp.addAudioDebugListener(audioDebugListener);
        _mp.addVideoDebugListener(videoDebugListener);

        // Captured so that the anonymous listener passes this wrapper, not itself, to the app
        // callbacks.
        final IPlayer ip = this;
        _mp.addListener(new Player.EventListener()
        {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
            {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
            {
            }

            @Override
            public void onLoadingChanged(boolean isLoading)
            {
            }

            // Everything below runs only while playWhenReady is true, so state changes while
            // paused are only logged.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
            {
                if (_mp != null)
                {

                    Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerStateChanged: plb event:" + playWhenReady + " " + playbackState);
                    Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerStateChanged: BufferedPercentage:" + _mp.getBufferedPercentage());
                    if (playWhenReady)
                    {
                        // On STATE_ENDED, a "stream" with no retry loop running is reloaded.
                        // Otherwise the completion listener is called and the method returns, and
                        // this includes a stream whose reconnect timer is active.
                        if (playbackState == Player.STATE_ENDED)
                        {
                            MainActivity._playing = false;
                            if (MainActivity._mime.equals("stream") && reconnect == null)
                            {
                                reloadUrl("EVENT_RELOAD_URL");
                            }
                            else if (_onComplete != null)
                            {
                                _onComplete.onCompleted(ip);
                                return;
                            }
                        }

                        Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerStateChanged(): first prepared = " + firstPrepared + ", state=" + (playbackState == Player.STATE_READY && firstPrepared && (_onPrepared != null)));
                        // firstPrepared limits this block to the first READY seen while a prepared
                        // listener is set; later READY states after rebuffering skip it.
                        if (playbackState == Player.STATE_READY && firstPrepared && (_onPrepared != null))
                        {
                            firstPrepared = false;
                            MainActivity._playing = true;
                            // Restores a VOD position that reloadUrl saved before reloading; a
                            // positive duration marks content that has a known length, and the
                            // value is reset to 0 so a later prepare does not seek again.
                            if (PREF_RELOAD_SEEK && !MainActivity._mime.equals("stream") && (getDuration() > 0) && Controller.curVODPosition != 0)
                            {
                                seekTo(Controller.curVODPosition);
                                Controller.curVODPosition = 0;
                            }
                            // Pausing before calling the prepared listener means the listener
                            // already sees the paused flags when a pause is being restored.
                            if (Controller.playbackNeedPause)
                            {
                                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerStateChanged(): Controller.playbackNeedPause is true -> pause");
                                pause();
                            }
                            _onPrepared.onPrepared(ip);

                            // Locale-based audio selection is tried only once a WebView has been
                            // supplied.
                            if (wv != null)
                            {
                                setAudioTracksLocale();
                            }
                            //check freez
                            if (MainActivity._mime.equals("stream") && ctx.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)
                                    .getBoolean("CHECK_FREEZ", ctx.getString(R.string.enable_check_freez).equals("yes")))
                            {
                                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerStateChanged(): create freez timer");
                                // Cancelling an earlier timer keeps a single poller per player.
                                if (freez != null)
                                {
                                    freez.cancel();
                                    freez = null;
                                }
                                freez = new Timer();
                                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerStateChanged(): start check freez");
                                freez.schedule(new TimerTask()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Timer tasks run on a background thread, so the player
                                        // and WebView are read on the main looper, the thread the
                                        // player is created on in this app.
                                        new Handler(Looper.getMainLooper()).post(() ->
                                        {
                                            if ((wv != null) && (_mp != null))
                                            {
                                                // Only a player that should be playing is checked,
                                                // so a deliberate pause is never reported to
                                                // Controller.checkFreez.
                                                if (_mp.getPlayWhenReady())
                                                {
                                                    Controller.checkFreez(_mp.getCurrentPosition(), wv, dataSourceUri);
                                                }
                                            }
                                        });
                                    }
                                }, 1000, 1000);
                            }
                        }
                        // The memory check runs on each transition into buffering, while more
                        // media is being loaded.
                        if (playbackState == Player.STATE_BUFFERING && PREF_OOM_CHECK)
                        {
                            Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerStateChanged: STATE_BUFFERING: start check OOM");

                            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                            activityManager.getMemoryInfo(mi);
                            long availableMegs = mi.availMem / 1024 / 1024;
                            long totalDeviceMemoryMb = mi.totalMem / 1024 / 1024;
                            long heapTotalMb = Runtime.getRuntime().totalMemory() / 1024 / 1024;
                            long heapFreeMb = Runtime.getRuntime().freeMemory() / 1024 / 1024;
                            long memInUseMb = heapTotalMb - heapFreeMb;
                            long heapMaxMb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
                            // Worked numbers: with a 256 MB heap limit the heap threshold is
                            // (long) 230.4 = 230 MB, and with 2048 MB of device RAM the device
                            // threshold is (long) 102.4 = 102 MB. A reload fires when more than
                            // 230 MB of heap is in use or less than 102 MB of device memory is
                            // free.
                            long thresholdHeap = (long) (heapMaxMb * 0.9);
                            long thresholdDeviceMem = (long) (totalDeviceMemoryMb * 0.05);

                            Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerStateChanged: STATE_BUFFERING: Device total=" + totalDeviceMemoryMb + "mb, avail=" + availableMegs + 
                                    "mb | Heap total=" + heapTotalMb + "mb, free=" + heapFreeMb + "mb, used=" + memInUseMb + "mb, max=" + heapMaxMb + "mb | heapThreshold=" +
                                    thresholdHeap + "mb, thresholdDevice=" + thresholdDeviceMem + "mb");

                            //reload when the heap or the device memory is running low
                            if (memInUseMb > thresholdHeap || availableMegs < thresholdDeviceMem)
                            {
                                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerStateChanged: STATE_BUFFERING: OOM risk detected: reloadUrl()");
                                reloadUrl("EVENT_EXO_OOM");
                            }
                        }
                    }
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode)
            {
                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onRepeatModeChanged():" + repeatMode);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
            {
                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onShuffleModeEnabledChanged():" + shuffleModeEnabled);
            }

            @Override
            public void onPlayerError(ExoPlaybackException e)
            {
                // Cleared before the null check, so the flag drops even when the error arrives
                // after release.
                MainActivity._playing = false;
                if (_mp != null)
                {
                    if (_onError != null)
                    {
                        Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerError(): error type:" + e.type + "; error render index: " + e.rendererIndex);
                        _onError.onError(ip, e.type, e.rendererIndex);
                        // The position is read after the app's error listener has run and is kept
                        // in the static field.
                        position = _mp.getCurrentPosition();
                        if (position < MPposition)
                        {
                            position = MPposition;
                        }
                        Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerError(): position: " + position + "(" + convertDate(position) + ")");
                        // The retry loop starts only when playback is not an ad and the app is
                        // neither stopped nor paused.
                        if (!_mp.isPlayingAd() && !MainActivity.on_pause && !MainActivity._paused) //makes sense if we're not in advertising mode, on_pause or paused
                        {
                            if (reconnect != null)
                            {
                                reconnect.cancel();
                                reconnect = null;
                            }
                            reconnect = new Timer();
                            Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerError(): reconnect start timer");
                            // Delay 0 and period 5000 ms: the first reload is posted at once, then
                            // one every 5 seconds. In this class only releaseTimers or a newer
                            // error cancels it.
                            reconnect.schedule(new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    new Handler(Looper.getMainLooper()).post(() -> reloadUrl("EVENT_RELOAD_URL"));
                                }
                            }, 0, 5000); //every 5 seconds
                        }
                        // BehindLiveWindowException means the player fell behind a live window;
                        // seeking to the default position moves to the live edge and the same
                        // source is prepared again. This runs in addition to any retry loop
                        // scheduled above.
                        if (e.type == ExoPlaybackException.TYPE_SOURCE && (e.getSourceException() instanceof BehindLiveWindowException))
                        { //catches live window rollover
                            Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlayerError(): BehindLiveWindowException -> reloadUrl");
                            _mp.seekToDefaultPosition();
                            _mp.prepare(_videoSource);
                        }
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason)
            {
                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPositionDiscontinuity():" + reason);
                // Only seeks started through seekTo report completion; other discontinuities are
                // only logged.
                if (_seeking)
                {
                    _seeking = false;
                    if (_onSeeked != null)
                    {
                        _onSeeked.onSeekCompleted(ip);
                    }
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
            {
                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onPlaybackParametersChanged():" + playbackParameters);
            }

            @Override
            public void onSeekProcessed()
            {
                Logs.d(MainActivity.logPlayer, "ExoPlayer: main", "onSeekProcessed(): start");
            }
        });
    }

    /**
     * Logs audio renderer events; on disable it can also trigger a reload.
     */
    AudioRendererEventListener audioDebugListener = new AudioRendererEventListener()
    {
        @Override
        public void onAudioEnabled(DecoderCounters counters)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addAudioDebugListener", "onAudioEnabled(): counters = " + counters);
        }

        @Override
        public void onAudioSessionId(int audioSessionId)
        {

        }

        @Override
        public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addAudioDebugListener", "onAudioDecoderInitialized(): decoderName = " + decoderName);
        }

        @Override
        public void onAudioInputFormatChanged(Format format)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addAudioDebugListener", "onAudioInputFormatChanged(): format = " + format);
        }

        @Override
        public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs)
        {

        }

        // A disabled audio renderer on a "stream" reloads it when CHECK_FREEZ is on and no retry
        // loop is running.
        @Override
        public void onAudioDisabled(DecoderCounters counters)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addAudioDebugListener", "onAudioDisabled(): counters = " + counters);
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addAudioDebugListener", "onAudioDisabled(): dataSourceUri = " + dataSourceUri);
            if (MainActivity._mime.equals("stream") && ctx.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("CHECK_FREEZ", false)
                    && reconnect == null)
            {
                reloadUrl("EVENT_RELOAD_URL");
            }
        }
    };

    /**
     * Logs video renderer events; dropped-frame and disable reports can also trigger a reload.
     */
    VideoRendererEventListener videoDebugListener = new VideoRendererEventListener()
    {

        @Override
        public void onVideoEnabled(DecoderCounters counters)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addVideoDebugListener", "onVideoEnabled(): counters = " + counters);
        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addVideoDebugListener", "onVideoDecoderInitialized(): decoderName = " + decoderName);
        }

        @Override
        public void onVideoInputFormatChanged(Format format)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addVideoDebugListener", "onVideoInputFormatChanged(): format = " + format);
        }

        // A report with at least three seconds' worth of frames dropped triggers a reload. At 25
        // fps the threshold is 75 frames, and when the format has no frame rate 30 fps is assumed,
        // so the threshold is 90.
        @Override
        public void onDroppedFrames(int count, long elapsedMs)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addVideoDebugListener", "onDroppedFrames(): count = " + count + ", elapsedMs = " + elapsedMs);
            if (PREF_DROPPED_FRAMES_FREEZ && _mp != null && _mp.getPlayWhenReady())
            {
                float frameRate = (_mp.getVideoFormat() != null && _mp.getVideoFormat().frameRate > 0) ? _mp.getVideoFormat().frameRate : 30;
                Logs.d(MainActivity.logPlayer, "ExoPlayer: addVideoDebugListener", "onDroppedFrames(): frameRate = " + frameRate);
                if (count >= frameRate * 3)
                {
                    reloadUrl("EVENT_EXO_DROPPED_FRAMES");
                }
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
        {

        }

        @Override
        public void onRenderedFirstFrame(Surface surface)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addVideoDebugListener", "onRenderedFirstFrame(): " + "start");
        }

        // Same reload rule as onAudioDisabled, applied to the video renderer.
        @Override
        public void onVideoDisabled(DecoderCounters counters)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addVideoDebugListener", "onVideoDisabled(): counters = " + counters);
            Logs.d(MainActivity.logPlayer, "ExoPlayer: addVideoDebugListener", "onVideoDisabled(): dataSourceUri = " + dataSourceUri);
            if (MainActivity._mime.equals("stream") && ctx.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("CHECK_FREEZ", false)
                    && reconnect == null)
            {
                reloadUrl("EVENT_RELOAD_URL");
            }
        }
    };

    /**
     * Public, and attached only to HLS sources in setDataSource, so load errors from extractor
     * sources never reach it.
     */
    public MediaSourceEventListener mediaListener = new MediaSourceEventListener()
    {
        @Override
        public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs)
        {

        }

        @Override
        public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded)
        {

        }

        @Override
        public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded)
        {

        }

        // A failed load reloads the URL unless the error-driven retry loop is already running.
        @Override
        public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: mediaListener", "onLoadError" + " - " + error.getMessage());
            if (reconnect == null)
            {
                reloadUrl("EVENT_RELOAD_URL");
            }
        }

        @Override
        public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: mediaListener", "onUpstreamDiscarded" + " - trackType=" + trackType + ", mediaStartTimeMs=" + mediaStartTimeMs + ", mediaEndTimeMs="+mediaEndTimeMs);
        }

        @Override
        public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: mediaListener", "onDownstreamFormatChanged" + " - trackType=" + trackType + ", trackFormat=" + trackFormat + ", trackSelectionReason=" + trackSelectionReason + ", trackSelectionData=" + trackSelectionData+ ", mediaTimeMs=" +mediaTimeMs);
        }

    };

    /**
     * @param duration - time in milliseconds
     * @return String date
     */
    public static String convertDate(long duration)
    {
        return DateFormat.format("dd/MM/yyyy hh:mm:ss", duration).toString();
    }

    @Override
    public void setSpeed(float speed)
    {
        // Only speeds in (0, 2] are applied; pitch stays at 1, and other values are ignored
        // without notice.
        if (_mp != null && speed > 0 && speed <= 2)
        {
            _mp.setPlaybackParameters(new PlaybackParameters(speed, 1));
        }
    }

    @Override
    public void setVolume(float volume)
    {
        if (_mp != null)
        {
            // The caller's 0..100 scale is mapped onto the player's 0..1 scale, so 50 becomes 0.5.
            _mp.setVolume(volume / 100);
        }
    }

    @Override
    public void setMute(boolean mute)
    {
        if (_mp == null)
        {
            return;
        }
        if (mute)
        {
            // Returning when already muted keeps the saved volume from being overwritten with 0.
            if (_mp.getVolume() == 0)
            {
                return;
            }
            current_volume = _mp.getVolume();
            _mp.setVolume(0);
        }
        else
        {
            // Unmute restores current_volume even if mute was never called, which is 1 at first.
            _mp.setVolume(current_volume);
        }
    }

    @Override
    public void pause()
    {
        if(_mp != null){
            _mp.setPlayWhenReady(false);
            MainActivity._paused = true;
            MainActivity._playing = false;
            // Recording the restore-pause setting lets the first READY after a new prepare pause
            // again, for example after a reload.
            Controller.playbackNeedPause = MainActivity._enable_player_restore_pause;
        }
        Logs.d(MainActivity.logPlayer, "ExoPlayer: pause()", "pause");
    }

    @Override
    public void start()
    {
        if (_mp != null)
        {
            _mp.setPlayWhenReady(true);
            MainActivity._paused = false;
            MainActivity._playing = true;
            // Clearing the flag keeps the next prepare from pausing playback.
            Controller.playbackNeedPause = false;
        }
        Logs.d(MainActivity.logPlayer, "ExoPlayer: start()", "start");
    }

    @Override
    public void stop()
    {
        if ((_mp != null) && (_videoSource != null))
        {
            // stop is issued only from READY or BUFFERING; IDLE and ENDED states, or a wrapper
            // with no source, are left as they are.
            if ((_mp.getPlaybackState() != Player.STATE_IDLE) && (_mp.getPlaybackState() != Player.STATE_ENDED))
            {
                if ((_mp.getPlaybackState() == Player.STATE_READY) || (_mp.getPlaybackState() == Player.STATE_BUFFERING))
                {
                    _mp.stop();
                }
            }
        }
    }

    @Override
    public int getDuration()
    {
        if (_mp != null)
        {
            // The player reports an unknown duration as a negative value, which is clamped to 0;
            // callers treat a value above 0 as a known length.
            int dur = (int) Math.max(0, _mp.getDuration());
            Logs.d(MainActivity.logPlayer, "ExoPlayer: getDuration()", "duration=" + dur);
            return dur;
        }
        else
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: getDuration()", "duration=0");
            return 0;
        }
    }

    @Override
    public void setSubtitles(Context context, int id)
    {

    }

    @Override
    public void seekTo(int ms)
    {
        if (_mp != null)
        {
            // The flag is raised before the player seeks, so the discontinuity that the seek
            // causes finds it set.
            _seeking = true;

            long start = _mp.getCurrentPosition();

            _mp.seekTo(ms);

            Logs.d(MainActivity.logPlayer, "ExoPlayer: seekTo()", "from: " + convertDate(start) + ", to: " + convertDate(start + ms));
        }
    }

    @Override
    public int getCurrentPosition()
    {
        if (_mp != null)
        {
            // Narrowing to int holds positions up to 2147483647 ms, about 24.8 days.
            return (int) _mp.getCurrentPosition();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public void reset()
    {
        // Same as stop(): the player and the prepared source are kept for reuse.
        stop();
    }

    @Override
    public void release()
    {
        Logs.d(MainActivity.logPlayer, "ExoPlayer: release()", "release start");
        MainActivity._playing = false;
        MainActivity.playerPrepared = false;

        // Timers are always cancelled on the main looper, directly when already there or posted
        // otherwise, the same thread their ticks are posted to.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            releaseTimers();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(this::releaseTimers);
        }

        if (_mp != null)
        {
            // The field is nulled before the post, so callbacks and public methods see no player
            // at once, while the posted block keeps its own reference; stop(true) also resets the
            // player's position and media source before release.
            final SimpleExoPlayer player = _mp;
            _mp = null;

            new Handler(Looper.getMainLooper()).post(() ->
            {
                try
                {
                    Logs.d(MainActivity.logPlayer, "ExoPlayer: release()", "release media player");
                    player.stop(true);
                    player.removeAudioDebugListener(audioDebugListener);
                    player.removeVideoDebugListener(videoDebugListener);
                    player.release();
                }
                catch (Exception ignored)
                {
                }
            });
        }
    }

    private void releaseTimers()
    {
        Controller.stopReloadUrl();
        if (reconnect != null)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: releaseTimers()", "release reconnect timer");
            reconnect.cancel();
            reconnect = null;
        }
        if (freez != null)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: releaseTimers()", "release freez timer");
            freez.cancel();
            freez = null;
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener)
    {
        _onComplete = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        _onPrepared = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener)
    {
        _onError = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
        _onSeeked = listener;
    }

    @Override
    public void setDisplay(SurfaceHolder disp)
    {
        if (_mp != null)
        {
            _mp.setVideoSurfaceHolder(disp);
        }

    }

    @Override
    public void setDataSource(Context context, Uri url)
    {
        try
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: setDataSource", "uri = " + url);
            dataSourceUri = url;
            // A URI without a scheme makes requireNonNull throw; the catch below then leaves
            // _videoSource null, so prepareAsync does nothing. Non-http schemes such as file go to
            // the extractor factory.
            if (!Objects.requireNonNull(url.getScheme()).equals("http") && !Objects.requireNonNull(url.getScheme()).equals("https"))
            {
                Logs.d(MainActivity.logPlayer, "ExoPlayer: setDataSource", "setDS not http/https: " + url);
                _videoSource = _extractFactory.createMediaSource(url);
            }
            else if (url.getLastPathSegment() != null && url.getLastPathSegment().contains("m3u"))
            {
                Logs.d(MainActivity.logPlayer, "ExoPlayer: setDataSource", "setDS HLS: " + url);
                // new Handler() binds to the calling thread's looper, which is where mediaListener
                // callbacks are delivered, so this must be called on a looper thread.
                _videoSource = _hlsFactory.createMediaSource(url, new Handler(), mediaListener);

            }
            else
            {
                Logs.d(MainActivity.logPlayer, "ExoPlayer: setDataSource", "setDS not HLS: " + url);
                _videoSource = _extractFactory.createMediaSource(url);
            }
        }
        catch (Exception e)
        {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: setDataSource", "setDS Error: " + url);
            _videoSource = null;
        }
    }

    @Override
    public void prepareAsync()
    {
        Logs.d(MainActivity.logPlayer, "ExoPlayer: prepareAsync", "start");
        if ((_videoSource != null) && (_mp != null))
        {
            // playWhenReady is set before prepare because onPlayerStateChanged ignores states
            // while it is false; without it the first READY would never reach the prepared
            // listener.
            _mp.setPlayWhenReady(true);
            _mp.prepare(_videoSource);
        }
    }

    @Override
    public PlayerType getType()
    {
        return PlayerType.Exo;
    }

    /**
     * Null until setWebView is called; freeze checks and locale audio selection skip while it is
     * null.
     */
    private WebView wv;

    @Override
    public void setWebView(WebView wv)
    {
        this.wv = wv;
    }

    /**
     * Reads format 0 of every current track group and keeps the language of groups whose mime type
     * contains "audio" and that have both an id and a language. An exception part-way, such as a
     * null mime type, keeps what was gathered so far; an empty result becomes a single "und"
     * entry, so only a released player yields null.
     */
    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        if(_mp != null) {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: getAudioTracksLanguages", "getAudioTracksLanguages: start");
            ArrayList<String> languages = new ArrayList<>();

            int i;
            try {
                for (i = 0; i < _mp.getCurrentTrackGroups().length; i++) {

                    String mimeFormat = _mp.getCurrentTrackGroups().get(i).getFormat(0).sampleMimeType;
                    String lang = _mp.getCurrentTrackGroups().get(i).getFormat(0).language;
                    String id = _mp.getCurrentTrackGroups().get(i).getFormat(0).id;
                    Logs.d(MainActivity.logPlayer, "ExoPlayer: getAudioTracksLanguages", "track[" + i + "] format:" + mimeFormat + ", lang: " + lang + ", id: " + id);
                    System.out.println(_mp.getCurrentTrackGroups().get(i).getFormat(0));
                    if (mimeFormat.contains("audio") && id != null && lang != null) {
                        languages.add(lang);
                    }

                }
            } catch (Exception e) {
                Logs.d(MainActivity.logPlayer, "ExoPlayer: getAudioTracksLanguages", "Error: " + e.getMessage());
            }
            if (languages.isEmpty()) {
                languages.add("und");
            }
            Logs.d(MainActivity.logPlayer, "ExoPlayer: getAudioTracksLanguages", "languages: " + languages);
            return languages;
        }

        return null;
    }

    @Override
    public void selectAudioTrack(int track_id){
        // The mapped track info is fetched only for logging; no track is changed.
        MappingTrackSelector.MappedTrackInfo trackMappedInfo = trackSelector.getCurrentMappedTrackInfo();
        Logs.d(MainActivity.logPlayer, "ExoPlayer: selectAudioTrack", "mappedTrackInfo: " + trackMappedInfo);
    }

    @Override
    public int getCurrentAudioTrack(){
        return 0;
    }

    /**
     * Reports playWhenReady, so it stays true while the player is buffering or not yet prepared.
     */
    @Override
    public boolean isPlaying(){
        boolean mp_pwr = false;
        if(_mp != null) {
            mp_pwr = _mp.getPlayWhenReady();
        }
        Logs.d(MainActivity.logPlayer, "ExoPlayer: isPlaying()", "isPlaying=" + mp_pwr);

        return mp_pwr;
    }

    @Override
    public boolean isReady(){
        Logs.d(MainActivity.logPlayer, "ExoPlayer: isReady()", "start");

        return false;
    }

    /**
     * For non-stream content with a known duration, the position is saved first, so that the READY
     * handler can seek back to it once the reloaded source is prepared.
     */
    @Override
    public void reloadUrl(String eventName){
        Logs.d(MainActivity.logPlayer, "ExoPlayer: reloadUrl()", "start");

        if(!MainActivity._mime.equals("stream") && getDuration() > 0){
            Controller.curVODPosition = getCurrentPosition();
        }

        Controller.reloadUrl(wv, dataSourceUri, eventName);
    }

    /**
     * Sets as preferred audio language the entry of getAudioTracksLanguages() at the index
     * returned by findAudioTracksLocale for that list. Any exception, including an out-of-range
     * index, is logged and otherwise ignored.
     */
    private void setAudioTracksLocale(){
        try {
            //prefer the audio track matching the device locale
            if (_mp != null && Controller.version_int >= 16) {

                Logs.d(MainActivity.logPlayer, "ExoPlayer: setAudioTracksLocale", "start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage());
                trackSelector.setParameters(trackSelector.getParameters().buildUpon().setPreferredAudioLanguage(getAudioTracksLanguages().get(findAudioTracksLocale(getAudioTracksLanguages()))).build());
            }
        } catch (Exception e) {
            Logs.d(MainActivity.logPlayer, "ExoPlayer: setAudioTracksLocale", "Error: " + e);
        }
    }
}
