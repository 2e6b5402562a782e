/*
 * Wraps a MediaPlayerExt behind the IPlayer interface and ties its events to shared playback flags
 * in MainActivity and Controller. The constructor installs the engine listeners, which forward
 * completion, error, prepare and seek events to the IPlayer listeners stored by the setters.
 * Errors start a repeating reconnect timer, and preparing a stream can start a freeze-check timer;
 * both call back on the main thread, and release() cancels them. Callers are expected to set the
 * data source before prepareAsync(), because the prepared handler reads the context that
 * setDataSource() stores. After release() the engine reference is null, and the null checks in the
 * other methods turn later calls into no-ops that return 0 or false.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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
import ru.drarira.stblib.Players.MediaPlayerExt.MediaPlayerExt;
import ru.drarira.stblib.R;

public class NativePlayerExt implements IPlayer {

    /**
     * Set to null by release(); every engine call below checks for null first so a released player
     * is not touched.
     */
    private MediaPlayerExt _mp = new MediaPlayerExt();
    /**
     * Stored by setDataSource() and read by the prepared handler to get the default freeze-check
     * setting, so it is null until a data source has been set.
     */
    private Context context;
    private IPlayer.OnCompletionListener _onComplete = null;
    private IPlayer.OnErrorListener _onError = null;
    private IPlayer.OnPreparedListener _onPrepared = null;
    private IPlayer.OnSeekCompleteListener _onSeeked = null;
    private WebView wv;
    /**
     * Repeating reload timer started by the error handler; while it is non-null, the completion
     * handler does not start a second reload.
     */
    private Timer reconnect = null;
    private Timer freez = null;
    /**
     * Kept so reloads, freeze checks and the added subtitle source all use the same address.
     */
    private Uri dataSourceUri = null;
    /**
     * Read once when the player is built, so changing the setting later does not affect this
     * instance.
     */
    private final boolean PREF_RELOAD_SEEK = MainActivity.mSettings.getBoolean("ENABLE_PLAYER_RELOAD_SEEK", true);

    public NativePlayerExt(){
        // Looping is enabled for any MIME text containing "stream", while the reload and freeze
        // checks below require the text to equal "stream" exactly.
        if (MainActivity._mime.contains("stream")) _mp.setLooping(true);

        _mp.setOnCompletionListener(mPlayer -> {
            MainActivity._playing = false;
            // A stream that ends is reloaded rather than reported as completed, unless a reconnect
            // timer already exists; any other media reaches the completion listener.
            if (MainActivity._mime.equals("stream") && reconnect ==null) {
                reloadUrl("EVENT_RELOAD_URL");
            } else {
                if (_onComplete != null) {
                    _onComplete.onCompleted(NativePlayerExt.this);
                }
            }
        });

        _mp.setOnInfoListener( (mPlayer, what, extra) -> {
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: NativePlayer", "onInfo: (" + what + ", " + extra + ")");
            return false;
        });

        _mp.setOnErrorListener( (mPlayer, what, extra) -> {
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: NativePlayer", "onError: (" + what + ", " + extra + ")");
            MainActivity._playing = false;
            // A reconnect starts only when the engine has stopped and neither pause flag is set,
            // or when the error code is 801, whatever the pause state.
            if ((!_mp.isPlaying() && !MainActivity.on_pause && !MainActivity._paused) || what == 801)
            {
                // Cancelling the old timer first keeps at most one reconnect loop alive when
                // errors repeat.
                if (reconnect != null) {
                    reconnect.cancel();
                    reconnect = null;
                }
                reconnect = new Timer();
                Logs.d(MainActivity.logPlayer, "NativePlayerExt: NativePlayer", "reconnect timer start");
                // The first run has no delay and then repeats every 5000 ms until releaseTimers()
                // cancels it; each run posts reloadUrl to the main looper because TimerTask runs
                // on the timer's own thread.
                reconnect.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(() -> reloadUrl("EVENT_RELOAD_URL"));
                    }
                }, 0, 5000);
            }
            // The reconnect decision is made before the listener runs, so the listener's return
            // value only tells the engine whether the error was handled.
            if (_onError != null) {
                return _onError.onError(NativePlayerExt.this, what, extra);
            }
            return false;
        });

        _mp.setOnPreparedListener(mPlayer -> {
            // Without a prepared listener the handler returns at once, so position restore, pause
            // restore, track locale and the freeze timer are all skipped.
            if (_onPrepared == null) {
                return;
            }
            // Restores the position that reloadUrl() saved for non-stream media; clearing it
            // afterwards means it is applied only once, e.g. a saved 125000 ms is sought once and
            // then reset to 0.
            if (PREF_RELOAD_SEEK && !MainActivity._mime.equals("stream") && getDuration() > 0 && Controller.curVODPosition!=0) {
                seekTo(Controller.curVODPosition);
                Controller.curVODPosition=0;
            }
            // playbackNeedPause is set by pause() when pause restoring is enabled, so a reloaded
            // source comes back paused instead of playing.
            if (Controller.playbackNeedPause) {
                Logs.d(MainActivity.logPlayer, "NativePlayerExt: setOnPreparedListener()", "Controller.playbackNeedPause is true -> pause");
                pause();
            }else {
                MainActivity._playing = true;
            }
            _onPrepared.onPrepared(NativePlayerExt.this);
            if (wv!=null)
            {
                setAudioTracksLocale();
            }
            // The default for CHECK_FREEZ is true only when the enable_check_freez resource string
            // is exactly "yes".
            if (MainActivity._mime.equals("stream")  && MainActivity.mSettings.getBoolean("CHECK_FREEZ", context.getString(R.string.enable_check_freez).equals("yes"))) {
                Logs.d(MainActivity.logPlayer, "NativePlayerExt: setOnPreparedListener()", "create freez timer");
                if (freez != null) {
                    freez.cancel();
                    freez = null;
                }
                freez = new Timer();
                Logs.d(MainActivity.logPlayer, "NativePlayerExt: setOnPreparedListener()", "start check freez");
                // First check after 1000 ms and then every 1000 ms; the work is posted to the main
                // thread, and the position is passed on only while the engine is playing.
                freez.schedule(new TimerTask() {
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (_mp != null && wv != null && _mp.isPlaying()) {
                                Controller.checkFreez(_mp.getCurrentPosition(), wv, dataSourceUri);
                            }
                        });
                    }
                }, 1000, 1000);
            }
        });

        _mp.setOnSeekCompleteListener(mPlayer -> {
            if (_onSeeked != null) {
                _onSeeked.onSeekCompleted(NativePlayerExt.this);
            }
        });
    }


    public void pause() {
        Logs.d(MainActivity.logPlayer, "NativePlayerExt: pause()", "start");
        // Pausing a player that is not playing changes none of the flags.
        if (_mp != null && _mp.isPlaying()) {
            _mp.pause();
            MainActivity._paused = true;
            MainActivity._playing = false;
            // Remembers whether the pause should survive a reload, which the prepared handler
            // checks.
            if (MainActivity._enable_player_restore_pause) {
                Controller.playbackNeedPause = true;
            }else {
                Controller.playbackNeedPause = false;
            }
        }
    }

    public void start() {
        if (_mp != null) {
            _mp.start();
            MainActivity._paused = false;
            MainActivity._playing = true;
            // Clearing this stops the next prepare from pausing playback again.
            Controller.playbackNeedPause = false;
        }
    }

    public void stop() {
        if (_mp != null) {
            try {
                // Only a playing engine is stopped, and any exception is logged instead of being
                // thrown, so stop() can be called from release() in any state.
                if(_mp.isPlaying()) {
                    _mp.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logs.d(MainActivity.logPlayer, "NativePlayerExt: stop()", "Error: " + e.getMessage());
            }
        }
    }

    public int getDuration() {
        if (_mp != null)
            return _mp.getDuration();
        return 0;
    }

    public void seekTo(int msec) {
        if (_mp != null)
            _mp.seekTo(msec);
	}

    public int getCurrentPosition() {
        if (_mp != null) {
            return  _mp.getCurrentPosition();
        }
        return 0;
    }

    public void reset() {
        if (_mp != null)
            _mp.reset();
	}

    /**
     * Sets the shared flags to not playing and not prepared before tearing down, so other code
     * sees the player as gone right away.
     */
    public void release() {
        Logs.d(MainActivity.logPlayer, "NativePlayerExt: release()", "release start");
        MainActivity._playing = false;
        MainActivity.playerPrepared = false;
        // Timer fields are changed on the main thread, where their tasks also run; on any other
        // thread the cancel is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseTimers();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::releaseTimers);
        }
        // The engine is stopped and released at once on the calling thread, so a posted timer
        // cancel may run after the engine is already null; the timer tasks check for null.
        if (_mp != null) {
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: release()", "release media player timer");
            stop();
            _mp.release();
            _mp = null;
        }

	}

    private void releaseTimers(){
        // Also stops any reload that Controller has scheduled, besides this player's own timers.
        Controller.stopReloadUrl();
        if (reconnect != null) {
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: releaseTimers()", "release reconnect timer");
            reconnect.cancel();
            reconnect = null;
        }
        if (freez != null) {
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: releaseTimers()", "release freez timer");
            freez.cancel();
            freez = null;
        }
    }

    public void setOnCompletionListener(IPlayer.OnCompletionListener onComplete) {
        this._onComplete = onComplete;
    }

    public void setOnPreparedListener(IPlayer.OnPreparedListener onPrepare) {
        this._onPrepared = onPrepare;
    }

    public void setOnErrorListener(IPlayer.OnErrorListener onError) {
        this._onError = onError;
    }

    public void setOnSeekCompleteListener(IPlayer.OnSeekCompleteListener onSeekComplete) {
        this._onSeeked = onSeekComplete;
    }

    public void setDisplay(SurfaceHolder surfaceHolder) {
        if (_mp != null)
            _mp.setDisplay(surfaceHolder);
    }

    /**
     * Failures are not thrown to the caller but sent to the error listener as MEDIA_ERROR_UNKNOWN
     * with extra MEDIA_ERROR_IO; the context and address are stored even if the call fails.
     */
    public void setDataSource(Context context, Uri uri) throws IOException {
        Logs.d(MainActivity.logPlayer, "NativePlayerExt: NATPL", "setDataSource:|" + uri + "|");
        this.context = context;
        this.dataSourceUri=uri;
        try {
            if(_mp != null) {
                _mp.setDataSource(context, uri);
                _mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                _mp.setScreenOnWhilePlaying(true);
            }
        } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: setDataSource()", "Error: " + e);
            MainActivity._playing = false;
            if (_onError != null)
            {
                _onError.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    @Override
    public void setSpeed(float speed){
        // PlaybackParams needs API 23; speeds outside 0.0 to 2.0 are ignored without any message.
        if (_mp != null && Controller.version_int >= 23 && speed >= 0.0F && speed <= 2.0F) {
            _mp.setPlaybackParams(_mp.getPlaybackParams().setSpeed(speed));
        }
    }

    public void setVolume(float v) {
        if (_mp != null) {
            // The input is a percentage, e.g. 50 becomes 0.5 for both channels.
            v /= 100;
            _mp.setVolume(v, v);
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: Native: setVolume", String.valueOf(v));
        }
    }

    @Override
    public void setMute(boolean is_mute) {
        if (_mp != null) {
            if (is_mute) {
                // Unmuting sets full volume (1.0) rather than restoring the last setVolume()
                // level.
                _mp.setVolume(0, 0);
            }else {
                _mp.setVolume(1, 1);
            }
        }
    }

    private void setAudioTracksLocale(){
        try {
            // selectTrack needs API 16; any failure, such as an index the engine rejects, is
            // logged and ignored.
            if (_mp != null && Controller.version_int >= 16) {
                Logs.d(MainActivity.logPlayer, "NativePlayerExt: setAudioTracksLocale()", "start find locale language for audiotrack: locale - " + Locale.getDefault().getLanguage());
                if (!getAudioTracksLanguages().isEmpty()) {
                    // The language list is built twice here, and the index from
                    // findAudioTracksLocale is shifted by one before it is passed to selectTrack.
                    _mp.selectTrack(findAudioTracksLocale(getAudioTracksLanguages()) + 1);
                }
            }
        }catch (Exception e){
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: setAudioTracksLocale()", "Error: " + e.getMessage());
        }
    }

    public void prepareAsync() {
        if (_mp != null)
            _mp.prepareAsync();
	}

    @Override
    public PlayerType getType() {
        return PlayerType.Native;
    }

    @Override
    public void setWebView(WebView webView) {
        wv = webView;
    }

    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        ArrayList<String> languages = new ArrayList<>();
        if (_mp != null && Controller.version_int >= 16) {
            MediaPlayer.TrackInfo[] trackInfos = _mp.getTrackInfo();
            for (MediaPlayer.TrackInfo trackInfo : trackInfos) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ) {
                    // Keeps only the text before the first space, e.g. "eng stereo" becomes "eng".
                    languages.add(trackInfo.getLanguage().split(" ")[0]);
                    Logs.d(MainActivity.logPlayer, "NativePlayerExt: getAudioLanguages()", "track info: " + trackInfo.getLanguage());
                }
            }
        }else {
            // Below API 16, or once released, the list holds one empty string instead of being
            // empty.
            languages.add("");
        }
        Logs.d(MainActivity.logPlayer, "NativePlayerExt: getAudioLanguages()", "languages: " + languages);
        return languages;
    }

    @Override
    public int getCurrentAudioTrack() {
        int currentTrackIndex = 0;
        // getSelectedTrack needs API 21; the result indexes the full track list, not only the
        // audio tracks, and the method returns 0 below API 21.
        if (_mp != null && Controller.version_int >= 21) {
            currentTrackIndex = _mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        }
        Logs.d(MainActivity.logPlayer, "NativePlayerExt: getCurrentAudioTrack()", "current track index: " + currentTrackIndex);
        return currentTrackIndex;
    }

    @Override
    public void selectAudioTrack(int trackNumber) {
        // The index is resolved before the null check, which is safe because findTrackIndexFor
        // checks for null too.
        int trackIndex = findTrackIndexFor(trackNumber, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO); // audio type = 2
        if (_mp != null && Controller.version_int >= 16) {
            _mp.selectTrack(trackIndex);
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: selectAudioTrack()", "select track: " + trackIndex + ", lang: " + _mp.getTrackInfo()[trackIndex].getLanguage());
        }
    }

    /**
     * Maps a 1-based number among tracks of one type to an index in the full list, e.g. tracks
     * [video, audio, audio] with number 2 give index 2.
     */
    private int findTrackIndexFor(int trackNumber, int trackType){
        int trackIndex=0;
        if (_mp != null && Controller.version_int >= 21) {
            MediaPlayer.TrackInfo[] trackInfos = _mp.getTrackInfo();
            int currentTrackNumber=0;
            for (int i = 0; i < trackInfos.length; i++){
                // The counter grows only for tracks of the wanted type, so other track types are
                // skipped without being counted.
                if (trackInfos[i].getTrackType() == trackType && ++currentTrackNumber == trackNumber) {
                    trackIndex = i;
                    return trackIndex;
                }
            }
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: findTrackIndexFor", "not find index");
            // When no track has that number, the currently selected track of that type is
            // returned; below API 21 the result is 0.
            trackIndex = _mp.getSelectedTrack(trackType);
        }
        return  trackIndex;
    }


    @Override
    public void setSubtitles(Context context, int trackNumber) {
        int trackIndex;
        if (_mp != null && Controller.version_int >= 21) {
            try {
                // Adds the same address again as a teletext timed-text source; if the engine
                // rejects it, the error is logged and the existing tracks are still searched.
                _mp.addTimedTextSource(context,dataSourceUri,"application/text-dvb_teletext");
            }catch (Exception e){
                Logs.d(MainActivity.logPlayer, "NativePlayerExt: setSubtitles", "error: " + e.getMessage());
            }
            trackIndex = findTrackIndexFor(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            // The timed-text listener only logs the subtitle text and does not show it.
            _mp.setOnTimedTextListener((mp, text) -> {
                if (text != null){
                    Logs.d(MainActivity.logPlayer, "NativePlayerExt: onTimedText", "subtitle: " + text.getText());
                }else {
                    Logs.d(MainActivity.logPlayer, "NativePlayerExt: onTimedText", "subtitle: " + null);
                }
            });
            // The overload returns -1 when no timed-text track exists, and then nothing is
            // selected.
            if (trackIndex >= 0) {
                _mp.selectTrack(trackIndex);
                Logs.d(MainActivity.logPlayer, "NativePlayerExt: setSubtitles()", "select track: " + _mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) + ", lang: " + _mp.getTrackInfo()[trackIndex].getLanguage());
            }
            Logs.d(MainActivity.logPlayer, "NativePlayerExt: setSubtitles()", "TRACKINFO" + Arrays.toString(_mp.getTrackInfo()));
        }
    }

    /**
     * Returns the index of the first track of the given type, or -1 if there is none, the player
     * is released, or the API level is below 21.
     */
    private int findTrackIndexFor(int trackType){
        int trackIndex=-1;
        if (_mp != null && Controller.version_int >= 21) {
            MediaPlayer.TrackInfo[] trackInfos = _mp.getTrackInfo();
            for (int i = 0; i < trackInfos.length; i++){
                if (trackInfos[i].getTrackType() == trackType) {
                    trackIndex = i;
                    return trackIndex;
                }
            }
        }
        return  trackIndex;
    }

    @Override
    public boolean isPlaying(){
        boolean playing = false;
        if (_mp != null) {
            playing = _mp.isPlaying();
        }
        Logs.d(MainActivity.logPlayer, "NativePlayerExt: isPlaying()", "isPlaying=" + playing);
        return playing;
    }

    @Override
    public boolean isReady() {
        Logs.d(MainActivity.logPlayer, "NativePlayerExt: isReady()", "start");
        return false;
    }

    @Override
    public void reloadUrl(String reason){
        Logs.d(MainActivity.logPlayer, "NativePlayerExt: reloadUrl()", "start");
        // Saves the position of seekable non-stream media so that the prepared handler can seek
        // back to it after Controller reloads the address.
        if (!MainActivity._mime.equals("stream") && getDuration() > 0){
            Controller.curVODPosition=getCurrentPosition();
        }
        Controller.reloadUrl(this.wv , dataSourceUri, reason);
    }
}
