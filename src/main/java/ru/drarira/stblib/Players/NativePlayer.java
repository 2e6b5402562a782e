/*
 * Adapts android.media.MediaPlayer to IPlayer and adds automatic recovery for streams. The
 * constructor wires MediaPlayer callbacks: buffering and completion request a reload, and errors
 * start a repeating reconnect timer. Preparation restores a saved VOD position, applies the pause
 * state, forwards to the registered listener, picks an audio track and starts a once-a-second
 * freeze check. Playback state is shared through static fields of MainActivity and Controller
 * rather than held here. The expected order is setDataSource, then prepareAsync, with release
 * last; after release _mp is null and the null-checked methods fall back to no-ops or defaults.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;
import ru.drarira.stblib.R;

public class NativePlayer implements IPlayer {

    /**
     * Set only in setDataSource and read by the prepared callback to look up a string resource, so
     * preparation must follow setDataSource.
     */
    private Context         context;

    /**
     * Created with the object and set to null by release, which is why nearly every method checks
     * it.
     */
    private MediaPlayer _mp = new MediaPlayer();
    private OnCompletionListener _onComplete = null;
    private OnErrorListener _onError = null;
    private OnPreparedListener _onPrepared = null;
    private OnSeekCompleteListener _onSeeked = null;
    private WebView wv;

    /**
     * Repeating timer started by the error callback. While it exists, a completion of a "stream"
     * source does not request its own reload. It is cancelled by releaseTimers or replaced by the
     * next qualifying error.
     */
    private Timer   reconnect = null;
    /**
     * Polls the playback position every second for "stream" sources after preparation; cancelled
     * in releaseTimers.
     */
    private Timer   freez = null;

    /**
     * Kept for reloads, freeze checks and the subtitle source, and stored even if MediaPlayer
     * rejects it.
     */
    private Uri     dataSourceUri = null;

    /**
     * Read once when the player is built and defaults to true; it gates the seek to the saved VOD
     * position after preparation.
     */
    private final boolean PREF_RELOAD_SEEK = MainActivity.mSettings.getBoolean("ENABLE_PLAYER_RELOAD_SEEK", true);

    public NativePlayer() {
        // Any mime containing "stream" loops, while the reload and freeze checks below require the
        // mime to equal "stream" exactly.
        if (MainActivity._mime.contains("stream"))
            _mp.setLooping(true);

        _mp.setOnCompletionListener(mp -> {
            Logs.d(MainActivity.logPlayer,"NativePlayer: setOnCompletionListener", "complete");
            MainActivity._playing = false;
            if (MainActivity._mime.equals("stream"))
                if (reconnect == null)
                    reloadUrl("EVENT_RELOAD_URL");

            if(_onComplete != null)
                _onComplete.onCompleted(NativePlayer.this);
        });

        _mp.setOnInfoListener((mp, what, extra) -> {
            Logs.d(MainActivity.logPlayer, "NativePlayer: setOnInfoListener()", "onInfo: (" + what + ", " + extra + ")");
            // 703: network bandwidth info
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == 703)
                reloadUrl("EVENT_RELOAD_URL");
            return false;
        });

        _mp.setOnErrorListener((mp, what, extra) -> {
            Logs.d(MainActivity.logPlayer, "NativePlayer: setOnErrorListener()", "onError: (" + what + ", " + extra + ")");
            MainActivity._playing = false;
            if (_mp != null) {
                // A reconnect starts only when playback has stopped and neither pause flag is set,
                // or unconditionally for error code 801.
                if (((!_mp.isPlaying()) && (!MainActivity.on_pause) && (!MainActivity._paused)) || (what == 801)) {
                    // Cancelling the old timer first keeps at most one reconnect timer running.
                    if (reconnect != null) {
                        reconnect.cancel();
                        reconnect = null;
                    }
                    reconnect = new Timer();
                    Logs.d(MainActivity.logPlayer, "NativePlayer: NativePlayer", "reconnect timer start");
                    // Runs at once and then every 5000 ms on the Timer thread. Each run posts
                    // reloadUrl to the main looper, so reloads execute on the main thread.
                    reconnect.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(() -> reloadUrl("EVENT_RELOAD_URL"));
                        }
                    }, 0, 5000);
                }
            }

            // The registered listener decides whether the error counts as handled; without one,
            // false is returned.
            if(_onError != null)
                return _onError.onError(NativePlayer.this, what, extra);
            else
                return false;
        });

        _mp.setOnPreparedListener(mp -> {
            // All post-prepare work, including the freeze timer, runs only when a prepared
            // listener is registered.
            if (_onPrepared != null) {
                // Restores the position stored by reloadUrl, for VOD only, and requires
                // getDuration to be positive. The value is zeroed so a later prepare does not seek
                // again; for example, a reload at 120000 ms stores 120000 and the next prepare
                // seeks there.
                if (PREF_RELOAD_SEEK && !MainActivity._mime.equals("stream") && getDuration() > 0 && Controller.curVODPosition != 0) {
                    seekTo(Controller.curVODPosition);
                    Controller.curVODPosition = 0;
                }
                // playbackNeedPause is set by pause() from the restore-pause setting and cleared
                // by start(), so a source reloaded while paused is not marked as playing.
                if (Controller.playbackNeedPause) {
                    Logs.d(MainActivity.logPlayer,"NativePlayer: setOnPreparedListener()", "Controller.playbackNeedPause is true -> pause");
                    pause();
                }
                else
                    MainActivity._playing = true;

                _onPrepared.onPrepared(NativePlayer.this);

                // Automatic audio track choice runs only once a WebView is attached.
                if (wv != null) {
                    setAudioTracksLocale();
                }

                if (MainActivity._mime.equals("stream")) {
                    // The freeze check is on unless the setting says otherwise. Its default comes
                    // from a string resource, hence the need for context.
                    if (MainActivity.mSettings.getBoolean("CHECK_FREEZ", context.getString(R.string.enable_check_freez).equals("yes"))) {
                        Logs.d(MainActivity.logPlayer,"NativePlayer: setOnPreparedListener()", "create freez timer");
                        // Any freeze timer from an earlier preparation is cancelled so only one
                        // polls.
                        if (freez != null) {
                            freez.cancel();
                            freez = null;
                        }
                        freez = new Timer();
                        Logs.d(MainActivity.logPlayer,"NativePlayer: setOnPreparedListener()", "start check freez");
                        // Starts after 1000 ms and repeats every 1000 ms, posting to the main
                        // thread. The null and isPlaying checks cover runs that arrive after
                        // release or while paused.
                        freez.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(() -> {
                                    if (_mp != null && wv != null && _mp.isPlaying()) {
                                        Controller.checkFreez(_mp.getCurrentPosition(), wv, dataSourceUri);
                                    }
                                });
                            }
                        }, 1000, 1000);
                    }
                }
            }
        });

        _mp.setOnSeekCompleteListener(mp -> {
           if(_onSeeked != null)
               _onSeeked.onSeekCompleted(NativePlayer.this);
        });
    }

    /**
     * Acts only while playing. It records the paused state and sets playbackNeedPause from the
     * restore-pause setting, which the prepared callback reads.
     */
    @Override
    public void pause() {
        Logs.d(MainActivity.logPlayer,"NativePlayer: pause()", "start");
        if (_mp != null) {
            if (_mp.isPlaying()) {
                _mp.pause();
                MainActivity._paused = true;
                MainActivity._playing = false;
                Controller.playbackNeedPause = MainActivity._enable_player_restore_pause;
            }
        }
    }

    /**
     * Clears playbackNeedPause so a later preparation marks playback as running.
     */
    @Override
    public void start() {
        if (_mp != null) {
            _mp.start();
            MainActivity._paused = false;
            MainActivity._playing = true;
            Controller.playbackNeedPause = false;
        }
    }

    /**
     * isPlaying and stop can throw IllegalStateException in some MediaPlayer states. Any exception
     * is logged and swallowed, so release can still proceed to release the player.
     */
    @Override
    public void stop() {
        if (_mp != null) {
            try {
                if (_mp.isPlaying())
                    _mp.stop();
            } catch (Exception e) {
                e.printStackTrace();
                Logs.d(MainActivity.logPlayer,"NativePlayer: stop()", "Error: " + e.getMessage());
            }
        }
    }

    /**
     * Returns 0 after release. MediaPlayer itself reports -1 when no duration is known, as for
     * live content, and the positive-duration checks elsewhere rely on that.
     */
    @Override
    public int getDuration() {
        if(_mp != null){
            return _mp.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public void seekTo(int mlsec) {
        if(_mp != null){
            _mp.seekTo(mlsec);
        }
    }

    @Override
    public int getCurrentPosition() {
        if(_mp != null){
            return _mp.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public void reset() {
        if(_mp != null)
            _mp.reset();
    }

    /**
     * Clears the shared playing and prepared flags, then cancels timers on the main thread,
     * posting the cancellation when called from another thread. That cancellation may therefore
     * run after _mp is already null, a gap the freeze task's null check covers. Stops and releases
     * MediaPlayer and drops the reference, so a second call only resets flags and timers.
     */
    @Override
    public void release() {
        Logs.d(MainActivity.logPlayer,"NativePlayer: release()", "release start");
        MainActivity._playing = false;
        MainActivity.playerPrepared = false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseTimers();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(this::releaseTimers);
        }
        if(_mp != null){
            Logs.d(MainActivity.logPlayer,"NativePlayer: release()", "release media player timer");
            stop();
            _mp.release();
            _mp = null;
        }
    }

    /**
     * Also calls Controller.stopReloadUrl; release keeps this on the main thread.
     */
    private void releaseTimers() {
        Controller.stopReloadUrl();
        if (reconnect != null) {
            Logs.d(MainActivity.logPlayer,"NativePlayer: releaseTimers()", "release reconnect timer");
            reconnect.cancel();
            reconnect = null;
        }
        if (freez != null) {
            Logs.d(MainActivity.logPlayer,"NativePlayer: releaseTimers()", "release freez timer");
            freez.cancel();
            freez = null;
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        _onComplete = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        _onPrepared = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        _onError = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        _onSeeked = listener;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if(_mp != null)
            _mp.setDisplay(sh);
    }

    /**
     * Context and uri are stored before MediaPlayer is touched. Failures are not thrown but
     * reported to the registered error listener as MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO. This
     * bypasses the internal error callback, so no reconnect timer starts.
     */
    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        Logs.d(MainActivity.logPlayer,"NativePlayer: NATPL", "setDataSource:|"+uri+"|");
        this.context = context;
        dataSourceUri = uri;
        if(_mp != null){
            try{
                _mp.setDataSource(context, uri);
                _mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                _mp.setScreenOnWhilePlaying(true);
            }
            catch(IOException | IllegalArgumentException | SecurityException | IllegalStateException e)
            {
                Logs.d(MainActivity.logPlayer,"NativePlayer: setDataSource()", "Error: " + e);
                MainActivity._playing = false;
                if(_onError != null)
                    _onError.onError(NativePlayer.this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    /**
     * Needs API 23 for playback params; speeds outside 0.0 to 2.0 are ignored without notice.
     */
    @Override
    public void setSpeed(float speed) {
        if (_mp != null) {
            if (Controller.version_int >= Build.VERSION_CODES.M) {
                if (speed >= 0.0 && speed <= 2.0)
                    _mp.setPlaybackParams(_mp.getPlaybackParams().setSpeed(speed));
            }
        }
    }

    /**
     * Takes a value from 0 to 100: 50 becomes 0.5 on both channels.
     */
    @Override
    public void setVolume(float volume) {
        if (_mp != null) {
            float percent = volume / 100;
            _mp.setVolume(percent, percent);
            Logs.d(MainActivity.logPlayer, "NativePlayer: Native: setVolume", String.valueOf(percent));
        }
    }

    /**
     * Unmuting sets full volume 1.0 rather than restoring a value set earlier through setVolume.
     */
    @Override
    public void setMute(boolean mute) {
        if (_mp != null) {
            if (mute) {
                _mp.setVolume(0f, 0f);
            }
            else {
                _mp.setVolume(1f, 1f);
            }
        }
    }

    /**
     * Picks the track for the device language via findAudioTracksLocale and adds 1 to turn the
     * audio-list position into a TrackInfo index. This matches when exactly one non-audio track
     * precedes the audio tracks: [video, eng, rus] with rus chosen gives position 1 and TrackInfo
     * 2. Any exception is logged and ignored.
     */
    private void setAudioTracksLocale() {
        try {
            if (_mp != null && Controller.version_int >= Build.VERSION_CODES.JELLY_BEAN) {
                Logs.d(MainActivity.logPlayer, "NativePlayer: setAudioTracksLocale()", "start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage());
                if (!getAudioTracksLanguages().isEmpty())
                    _mp.selectTrack(findAudioTracksLocale(getAudioTracksLanguages()) + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logs.d(MainActivity.logPlayer,"NativePlayer: setAudioTracksLocale()", "Error: " + e.getMessage());
        }
    }

    @Override
    public void prepareAsync() {
        if (_mp != null)
            _mp.prepareAsync();
    }

    @Override
    public PlayerType getType() {
        return PlayerType.Native;
    }

    @Override
    public void setWebView(WebView webview) {
        wv = webview;
    }

    /**
     * Keeps the first space-separated word of each audio track's language; for example, "rus
     * stereo" gives "rus". Below API 16 or after release, the list holds one empty string, so
     * callers do not get an empty list in those cases.
     */
    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> audioTracksLanguages = new ArrayList<>();
        if (_mp != null && Controller.version_int >= Build.VERSION_CODES.JELLY_BEAN) {
            for (MediaPlayer.TrackInfo track : _mp.getTrackInfo()) {
                if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    String lang = track.getLanguage().split(" ")[0];
                    audioTracksLanguages.add(lang);
                    Logs.d(MainActivity.logPlayer,"NativePlayer: getAudioLanguages()", "track info: " + track.getLanguage());
                }
            }
        }
        else {
            audioTracksLanguages.add("");
        }
        Logs.d(MainActivity.logPlayer,"NativePlayer: getAudioLanguages()", "languages: " + audioTracksLanguages);
        return audioTracksLanguages;
    }

    /**
     * Returns a TrackInfo index counted over all track types, not a position in
     * getAudioTracksLanguages. Returns 0 below API 21 or after release.
     */
    @Override
    public int getCurrentAudioTrack() {
        int currentTrack = 0;
        if (_mp != null && Controller.version_int >= Build.VERSION_CODES.LOLLIPOP)
            currentTrack = _mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        Logs.d(MainActivity.logPlayer,"NativePlayer: getCurrentAudioTrack()", "current track index: " + currentTrack);
        return currentTrack;
    }

    /**
     * index is 1-based among audio tracks: with [video, audio, audio], index 2 maps to TrackInfo
     * 2.
     */
    @Override
    public void selectAudioTrack(int index) {
        int track = findTrackIndexFor(index, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        if (_mp != null && Controller.version_int >= Build.VERSION_CODES.JELLY_BEAN) {
            _mp.selectTrack(track);
            Logs.d(MainActivity.logPlayer,"NativePlayer: selectAudioTrack()", "select track: " + track + ", lang: " + _mp.getTrackInfo()[track].getLanguage());
        }
    }

    /**
     * Counts matching tracks from 1 and returns the TrackInfo index of the index-th one. If none
     * matches, it returns the currently selected track of that type; it returns 0 below API 21 or
     * after release.
     */
    private int findTrackIndexFor(int index, int mediaTrackType) {
        if (_mp != null && Controller.version_int >= Build.VERSION_CODES.LOLLIPOP) {
            MediaPlayer.TrackInfo[] trackInfo = _mp.getTrackInfo();
            int currentIndex = 0;
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == mediaTrackType) {
                    currentIndex++;
                    if (currentIndex == index)
                        return i;
                }
            }
            Logs.d(MainActivity.logPlayer,"NativePlayer: findTrackIndexFor", "not find index");
            return _mp.getSelectedTrack(mediaTrackType);
        }
        return 0;
    }

    /**
     * Adds the current source as a teletext timed-text source and logs any failure. It then
     * selects the first timed-text track if one exists; the attached listener only logs each
     * subtitle.
     */
    @Override
    public void setSubtitles(Context context, int index) {
        if (_mp != null && Controller.version_int >= Build.VERSION_CODES.LOLLIPOP) {
            try{
                _mp.addTimedTextSource(context, dataSourceUri, "application/text-dvb_teletext");
            }
            catch(Exception ex) {
                ex.printStackTrace();
                Logs.d(MainActivity.logPlayer,"NativePlayer: setSubtitles", "error: " + ex.getMessage());
            }

            int track = findTrackIndexFor(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            _mp.setOnTimedTextListener((mp, timedText) -> {
                if (timedText != null)
                    Logs.d(MainActivity.logPlayer,"NativePlayer: onTimedText", "subtitle: " + timedText.getText());
                else
                    Logs.d(MainActivity.logPlayer,"NativePlayer: onTimedText", "subtitle: null");
            });
            if (track >= 0) {
                _mp.selectTrack(track);
                Logs.d(MainActivity.logPlayer,"NativePlayer: setSubtitles()", "select track: " + _mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) + ", lang: " + _mp.getTrackInfo()[track].getLanguage());
            }
            Logs.d(MainActivity.logPlayer,"NativePlayer: setSubtitles()", "TRACKINFO" + Arrays.toString(_mp.getTrackInfo()));
        }
    }

    /**
     * Returns the TrackInfo index of the first track of the given type, or -1 when there is none,
     * below API 21, or after release.
     */
    private int findTrackIndexFor(int mediaTrackType) {
        if (_mp != null && Controller.version_int >= Build.VERSION_CODES.LOLLIPOP) {
            MediaPlayer.TrackInfo[] trackInfo = _mp.getTrackInfo();
            for (int i = 0; i < trackInfo.length; i++) {
                if (trackInfo[i].getTrackType() == mediaTrackType)
                    return i;
            }
        }
        return -1;
    }

    @Override
    public boolean isPlaying() {
        // Reports false after release.
        boolean isPlaying = false;
        if (_mp != null)
            isPlaying = _mp.isPlaying();
        Logs.d(MainActivity.logPlayer,"NativePlayer: isPlaying()", "isPlaying=" + isPlaying);
        return isPlaying;
    }

    @Override
    public boolean isReady() {
        Logs.d(MainActivity.logPlayer,"NativePlayer: isReady()", "start");
        return false;
    }

    /**
     * For non-stream sources with a positive duration, the position is saved to
     * Controller.curVODPosition, which the prepared callback seeks to. The reload itself is
     * delegated to Controller with the WebView, the stored uri and the section label.
     */
    @Override
    public void reloadUrl(String section) {
        Logs.d(MainActivity.logPlayer,"NativePlayer: reloadUrl()", "start");
        if (!MainActivity._mime.equals("stream"))
            if (getDuration() > 0)
                Controller.curVODPosition = getCurrentPosition();

        Controller.reloadUrl(wv, dataSourceUri, section);
    }
}
