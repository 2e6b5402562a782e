// Stand-in for Media3's ExoPlayer (no registry serves Media3): a player without renderers. prepare opens the media
// source off the main thread; tracks, state changes and errors reach the listeners on the main looper, and the position
// runs with the clock while playing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The position is kept as a start value plus clock time elapsed since then, times the speed. A
 * generation counter, bumped by setMediaSource, stop, clearMediaItems and release, drops the
 * results of earlier loads. One end check is posted for the remaining play time and is rescheduled
 * on each change of state, play flag, speed or position.
 */
public final class ExoPlayer {
    private static final long TIME_UNSET = MediaSource.TIME_UNSET;
    private static final Tracks NO_TRACKS = new Tracks(Collections.emptyList());

    /**
     * Callbacks always run on the main looper here. The library uses the building thread's looper
     * when that thread has one, and otherwise the main one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DefaultTrackSelector trackSelector;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::onEndReached;
    private MediaSource source;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode;
    private float volume = 1;
    private float speed = 1;
    private PlaybackException error;
    private Tracks tracks = NO_TRACKS;
    private long durationMs = TIME_UNSET;
    // The position at positionSince (SystemClock.elapsedRealtime).
    private long positionMs;
    private long positionSince;
    // Bumped to drop the result of an earlier prepare.
    private int generation;

    private ExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public void removeAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.remove(listener);
    }

    public void setMediaSource(MediaSource mediaSource) {
        reset();
        source = mediaSource;
        if (state != Player.STATE_IDLE) {
            state = Player.STATE_IDLE;
            prepare();
        }
    }

    public void prepare() {
        // Without a source this returns and the player stays IDLE, where the library moves to
        // STATE_ENDED when preparing an empty playlist.
        if (source == null || state != Player.STATE_IDLE) {
            return;
        }
        error = null;
        int prepared = ++generation;
        MediaSource preparing = source;
        String language = trackSelector.getParameters().preferredAudioLanguage;
        setState(Player.STATE_BUFFERING);
        new Thread(() -> {
            List<Tracks.Group> groups = new ArrayList<>();
            try {
                long duration = preparing.load(groups, language);
                handler.post(() -> onLoaded(prepared, groups, duration));
            } catch (Exception e) {
                handler.post(() -> onLoadFailed(prepared, preparing, e));
            }
        }, "ExoPlayer stand-in loader").start();
    }

    // A listener that releases the player or prepares it again bumps the generation: the rest is then dropped.
    private void onLoaded(int prepared, List<Tracks.Group> groups, long duration) {
        if (prepared != generation) {
            return;
        }
        durationMs = duration;
        tracks = new Tracks(groups);
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onTracksChanged(eventTime(), tracks);
        }
        if (prepared == generation) {
            setState(Player.STATE_READY);
        }
    }

    private void onLoadFailed(int prepared, MediaSource failed, Exception e) {
        if (prepared != generation) {
            return;
        }
        int code = 1000; // ERROR_CODE_UNSPECIFIED
        if (e instanceof IOException) {
            code = e instanceof DataSourceException ? ((DataSourceException) e).reason
                    : e instanceof SocketTimeoutException ? DataSourceException.CONNECTION_FAILED
                    : PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
            for (AnalyticsListener listener : analyticsListeners) {
                listener.onLoadError(eventTime(), new LoadEventInfo(failed.getMediaItem().uri),
                        new MediaLoadData(), (IOException) e, false);
            }
        }
        if (prepared != generation) {
            return;
        }
        // As in the library, the player is already IDLE with its error when the listeners hear of it.
        rebase();
        state = Player.STATE_IDLE;
        error = new PlaybackException(e.getMessage(), e, code);
        for (Player.Listener listener : listeners) {
            listener.onPlayerError(error);
        }
        if (prepared == generation) {
            notifyState();
        }
    }

    private void onEndReached() {
        if (state != Player.STATE_READY || !playWhenReady) {
            return;
        }
        if (getCurrentPosition() < durationMs) {
            scheduleEnd();
        } else if (repeatMode == Player.REPEAT_MODE_ONE) {
            movePosition(0, Player.DISCONTINUITY_REASON_AUTO_TRANSITION);
        } else {
            setState(Player.STATE_ENDED);
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (state == Player.STATE_READY && playWhenReady && durationMs != TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, (long) ((durationMs - getCurrentPosition()) / speed)));
        }
    }

    // Makes the running position the new starting point, before the state, speed or play flag change.
    private void rebase() {
        positionMs = getCurrentPosition();
        positionSince = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        if (newState != state) {
            rebase();
            state = newState;
            notifyState();
        }
    }

    private void notifyState() {
        scheduleEnd();
        for (Player.Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onPlayerStateChanged(eventTime(), playWhenReady, state);
        }
    }

    private void movePosition(long toMs, int reason) {
        positionMs = Math.max(0, durationMs == TIME_UNSET ? toMs : Math.min(toMs, durationMs));
        positionSince = SystemClock.elapsedRealtime();
        scheduleEnd();
        for (Player.Listener listener : listeners) {
            listener.onPositionDiscontinuity(reason);
        }
        for (AnalyticsListener listener : analyticsListeners) {
            listener.onPositionDiscontinuity(eventTime(), new Player.PositionInfo(), new Player.PositionInfo(), reason);
        }
    }

    private AnalyticsListener.EventTime eventTime() {
        return new AnalyticsListener.EventTime();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != this.playWhenReady) {
            rebase();
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public PlaybackException getPlayerError() {
        return error;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (state == Player.STATE_READY && playWhenReady) {
            position += (long) ((SystemClock.elapsedRealtime() - positionSince) * speed);
        }
        return durationMs == TIME_UNSET ? position : Math.min(position, durationMs);
    }

    // In ms, or the library's C.TIME_UNSET while not known (live).
    public long getDuration() {
        return durationMs;
    }

    // Nothing is loaded ahead of the position: the stand-in reads playlists, not segments.
    public int getBufferedPercentage() {
        // This gives the playback position's share of the duration. A duration of 0 gives 0 here,
        // where the library gives 100.
        return durationMs <= 0 ? 0 : (int) (getCurrentPosition() * 100 / durationMs);
    }

    public void seekTo(long positionMs) {
        movePosition(positionMs, Player.DISCONTINUITY_REASON_SEEK);
        if (state == Player.STATE_ENDED) {
            setState(Player.STATE_READY);
        }
    }

    public void seekToDefaultPosition() {
        seekTo(0);
    }

    public void stop() {
        generation++;
        error = null;
        setState(Player.STATE_IDLE);
    }

    public void clearMediaItems() {
        reset();
        source = null;
        setState(state == Player.STATE_IDLE ? state : Player.STATE_ENDED);
    }

    private void reset() {
        generation++;
        tracks = NO_TRACKS;
        durationMs = TIME_UNSET;
        positionMs = 0;
        positionSince = SystemClock.elapsedRealtime();
    }

    public void release() {
        listeners.clear();
        analyticsListeners.clear();
        stop();
        source = null;
    }

    public Tracks getCurrentTracks() {
        return tracks;
    }

    // The first selected video track's format, or null.
    public Format getVideoFormat() {
        for (Tracks.Group group : tracks.getGroups()) {
            for (int i = 0; i < group.length && group.getType() == C.TRACK_TYPE_VIDEO; i++) {
                if (group.isTrackSelected(i)) {
                    return group.getTrackFormat(i);
                }
            }
        }
        return null;
    }

    public boolean isPlayingAd() {
        return false;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0, Math.min(1, volume));
    }

    public float getVolume() {
        return volume;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        rebase();
        speed = playbackParameters.speed;
        scheduleEnd();
        // Listeners hear every call, even one with equal parameters, and pitch is ignored. The
        // library returns early when the parameters equal the current ones.
        for (Player.Listener listener : listeners) {
            listener.onPlaybackParametersChanged(playbackParameters);
        }
    }

    public void setRepeatMode(int repeatMode) {
        if (repeatMode != this.repeatMode) {
            this.repeatMode = repeatMode;
            for (Player.Listener listener : listeners) {
                listener.onRepeatModeChanged(repeatMode);
            }
        }
    }

    // Nothing to route: the stand-in plays no sound.
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    }

    // Nothing to draw on: the stand-in renders no pictures.
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    // Only the track selector matters to a player without renderers and buffers.
    public static final class Builder {
        private final Context context;
        private DefaultTrackSelector trackSelector;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setRenderersFactory(DefaultRenderersFactory renderersFactory) {
            return this;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            return this;
        }

        public Builder setTrackSelector(DefaultTrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            return this;
        }

        public Builder setVideoScalingMode(int videoScalingMode) {
            return this;
        }

        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
            return this;
        }

        public Builder setWakeMode(int wakeMode) {
            return this;
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(trackSelector != null ? trackSelector : new DefaultTrackSelector(context));
        }
    }
}
