// Stand-in for ExoPlayer 2's SimpleExoPlayer (not served by any registry here): opens its source, keeps time, reports states.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * prepare opens the source on a loading thread: BUFFERING, then READY or a SOURCE error. While READY and
 * playing, the position runs with the clock at the playback speed up to the duration, where the player ends
 * (or starts over in REPEAT_MODE_ONE).
 */
public class SimpleExoPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable reachEnd = this::reachEnd;

    private int playbackState = Player.STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = Player.REPEAT_MODE_OFF;
    private float volume = 1;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private Timeline timeline;
    private long positionMs;
    private long positionClockMs;
    private int loadCount;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** No decoder runs here: no decoder events. */
    public void addAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void removeAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void addVideoDebugListener(VideoRendererEventListener listener) {
    }

    public void removeVideoDebugListener(VideoRendererEventListener listener) {
    }

    /** Nothing is drawn. */
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    public void prepare(MediaSource mediaSource) {
        int load = ++loadCount;
        timeline = null;
        setPosition(0);
        setState(Player.STATE_BUFFERING);
        new Thread(() -> {
            try {
                Timeline opened = mediaSource.open();
                mainHandler.post(() -> onSourceOpened(load, opened));
            } catch (IOException e) {
                ExoPlaybackException error = ExoPlaybackException.createForSource(e);
                mainHandler.post(() -> {
                    if (load == loadCount) {
                        setState(Player.STATE_IDLE);
                        notifyListeners(l -> l.onPlayerError(error));
                    }
                });
            }
        }, "ExoPlayer:Loader").start();
    }

    private void onSourceOpened(int load, Timeline opened) {
        if (load != loadCount) {
            return;
        }
        // Listeners get no onTimelineChanged, onTracksChanged or onLoadingChanged here, unlike the
        // library; the duration and tracks can only be read back through the getters.
        timeline = opened;
        setPosition(positionMs);
        setState(Player.STATE_READY);
        scheduleEnd();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            setPosition(getCurrentPosition());
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            notifyListeners(l -> l.onPlayerStateChanged(playWhenReady, playbackState));
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * The mode is only stored, and listeners get no onRepeatModeChanged as they do in the library;
     * reachEnd reads it when the end comes.
     */
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void seekTo(long positionMs) {
        long duration = getDuration();
        setPosition(Math.max(0, duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration)));
        // An ended player goes straight back to READY without passing through BUFFERING as the
        // library does, and no onSeekProcessed follows the discontinuity.
        if (playbackState == Player.STATE_ENDED) {
            setState(Player.STATE_READY);
        }
        scheduleEnd();
        notifyListeners(l -> l.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK));
    }

    public void seekToDefaultPosition() {
        seekTo(0);
    }

    public long getCurrentPosition() {
        if (!isRunning()) {
            return positionMs;
        }
        long position = positionMs + (long) ((Clock.DEFAULT.elapsedRealtime() - positionClockMs) * playbackParameters.speed);
        long duration = getDuration();
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    /** In ms, C.TIME_UNSET until prepared and for a live source. */
    public long getDuration() {
        return timeline == null ? C.TIME_UNSET : timeline.durationMs;
    }

    /** Nothing is loaded ahead of the position. */
    public int getBufferedPercentage() {
        long duration = getDuration();
        // The figure is therefore the played share of the source: 30000 ms into a 120000 ms source
        // gives 25, where the library counts what is buffered beyond the position.
        return duration == C.TIME_UNSET || duration == 0 ? 0 : (int) Math.min(100, getCurrentPosition() * 100 / duration);
    }

    public TrackGroupArray getCurrentTrackGroups() {
        return timeline == null ? TrackGroupArray.EMPTY : timeline.trackGroups;
    }

    /** The first format of the video group, or null when the source declares none. */
    public Format getVideoFormat() {
        TrackGroupArray groups = getCurrentTrackGroups();
        for (int i = 0; i < groups.length; i++) {
            Format format = groups.get(i).getFormat(0);
            if (format.sampleMimeType.startsWith("video/")) {
                return format;
            }
        }
        return null;
    }

    /** No ads are inserted here. */
    public boolean isPlayingAd() {
        return false;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        setPosition(getCurrentPosition());
        // Listeners get no onPlaybackParametersChanged here, unlike the library; the speed only
        // scales the position clock and the end timer.
        this.playbackParameters = playbackParameters;
        scheduleEnd();
    }

    public void setVolume(float volume) {
        // The volume is only stored: nothing is heard, while the library applies it to the audio
        // output.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void stop() {
        stop(false);
    }

    /** Drops a load in progress; reset also forgets the source and the position. */
    public void stop(boolean reset) {
        loadCount++;
        setPosition(getCurrentPosition());
        mainHandler.removeCallbacks(reachEnd);
        if (reset) {
            timeline = null;
            positionMs = 0;
        }
        setState(Player.STATE_IDLE);
    }

    public void release() {
        loadCount++;
        mainHandler.removeCallbacks(reachEnd);
        listeners.clear();
        playbackState = Player.STATE_IDLE;
    }

    private boolean isRunning() {
        return playWhenReady && playbackState == Player.STATE_READY;
    }

    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        positionClockMs = Clock.DEFAULT.elapsedRealtime();
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyListeners(l -> l.onPlayerStateChanged(playWhenReady, state));
        }
    }

    private void scheduleEnd() {
        mainHandler.removeCallbacks(reachEnd);
        long duration = getDuration();
        if (isRunning() && duration != C.TIME_UNSET) {
            mainHandler.postDelayed(reachEnd, (long) ((duration - getCurrentPosition()) / playbackParameters.speed));
        }
    }

    private void reachEnd() {
        if (repeatMode == Player.REPEAT_MODE_ONE && getDuration() > 0) {
            setPosition(0);
            scheduleEnd();
            notifyListeners(l -> l.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_PERIOD_TRANSITION));
        } else {
            setPosition(getDuration());
            setState(Player.STATE_ENDED);
        }
    }

    /** Calls the listeners on the main looper. */
    private void notifyListeners(Consumer<Player.EventListener> event) {
        mainHandler.post(() -> {
            for (Player.EventListener listener : listeners) {
                event.accept(listener);
            }
        });
    }
}
