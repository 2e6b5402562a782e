/*
 * Wraps an ijkplayer media player behind the app's IPlayer interface, setting its options at
 * construction from stored settings and the current MIME type and URL. Callers set the data
 * source, display, web view and listeners, then call prepareAsync. The prepared listener restores
 * a saved VOD position, picks a video track by surface width, applies the pause state and, for
 * streams, starts a freeze check once a second. The error, info and completion listeners recover
 * through reloadUrl, which saves the VOD position in Controller before asking Controller to
 * reload. Playback state is shared through static MainActivity flags and Controller fields, and
 * release cancels the timers on the main thread.
 */
package ru.drarira.stblib;

import static ru.drarira.stblib.Controller.Controller.version_int;
import static ru.drarira.stblib.MainActivity._enable_player_restore_pause;
import static ru.drarira.stblib.MainActivity._mime;
import static ru.drarira.stblib.MainActivity._paused;
import static ru.drarira.stblib.MainActivity._playing;
import static ru.drarira.stblib.MainActivity.logPlayer;
import static ru.drarira.stblib.MainActivity.on_pause;
import static ru.drarira.stblib.MainActivity.playerPrepared;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import ru.drarira.stblib.Controller.Controller;
import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.Players.IPlayer;

import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IJKPlayer extends Object implements IPlayer {
    private IjkMediaPlayer _mp;
    private Context _ctx;
    private WebView wv;
    /**
     * Repeating reload timer created by the error listener. While it is non-null, the info and
     * completion listeners do not start their own reload.
     */
    private Timer reconnect = null;
    /**
     * Timer that polls Controller.checkFreez every second for streams. It is created in the
     * prepared listener and cancelled in releaseTimers.
     */
    private Timer freez = null;
    /**
     * Set only when setDataSource succeeds. It is passed to Controller for reloads and freeze
     * checks, so it stays null if the data source call threw.
     */
    private Uri dataSourceUri = null;
    /**
     * Width in pixels of the surface given to setDisplay. It stays 0 until setDisplay runs, and
     * selectAppropriateResolutionTrack compares track widths against it.
     */
    private int surfaceWidth = 0;
    /**
     * Timestamps used by reloadByCountEvents for buffering events with extra 1. The list is
     * replaced by whatever that call returns.
     */
    private List<Long> bufferingEvents = new ArrayList<>();
    /**
     * Same as bufferingEvents, but for events with extra 0, which are counted separately with
     * their own limit and window.
     */
    private List<Long> bufferingEvents0 = new ArrayList<>();
    private long lastReloadTime = 0;
    /**
     * Each switch is read once from MainActivity.mSettings and defaults to true. Changing a
     * setting only affects players created afterwards.
     */
    private final boolean PREF_SELECT_TRACK;
    private final boolean PREF_START_POS;
    private final boolean PREF_BUFFER_FREEZ;
    private final boolean PREF_RELOAD_SEEK;

    /**
     * Creates the native player and sets its options before any data source is attached, since the
     * options are meant to take effect when the stream is opened. MainActivity._mime and
     * MainActivity.dataSourceUrl must already describe the media to be played, because the
     * live-stream option block is chosen from them here.
     */
    public IJKPlayer(int surfaceViewId) {
        PREF_SELECT_TRACK = MainActivity.mSettings.getBoolean("ENABLE_IJK_SELECT_TRACK", true);
        PREF_START_POS = MainActivity.mSettings.getBoolean("ENABLE_IJK_START_POS", true);
        PREF_BUFFER_FREEZ = MainActivity.mSettings.getBoolean("ENABLE_IJK_BUFFER_FREEZ", true);
        PREF_RELOAD_SEEK = MainActivity.mSettings.getBoolean("ENABLE_PLAYER_RELOAD_SEEK", true);
        _mp = new IjkMediaPlayer();
        // Live tuning applies only when the MIME string contains "stream" and the URL contains
        // ".m3u8". For example, a stream MIME with a URL ending in ".ts" gets only the common
        // options below.
        if (MainActivity._mime.contains("stream") && MainActivity.dataSourceUrl.toString().contains(".m3u8")) {
            //live streaming mode
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "live-streaming", 1);
            //Resume download when reading stream failed.
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "auto-reconnect", 1);
            //Error count to Resume download when reading stream failed.
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 5);
            //de-interlace filter
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vf0", "yadif");
            // How many bytes to read to determine stream composition
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2097152);
            //увеличиваем макс буфер до 5 мб
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 5 * 1024 * 1024);
            // The buffering-time and sync options are part of the live block only, so other media
            // use the player's default values for them.
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min_buffering_time", 1000);
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_buffering_time", 10000);
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync", "audio");
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        }
        // исключаем TCL устройства
        if (!Build.MANUFACTURER.contains("TCL")) {
            //Hardware decoding for all videos.
            _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        }
        // A value of 0 keeps the OpenSL ES audio output turned off, so the player's default audio
        // output is used.
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);

        //анализ потока перед воспроизведением (в микросекундах)
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 2000000);
        // These codec and player options are set for all media, whether live or not.
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "auto_convert", 1);
        //drop frames when cpu is too slow
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        //Start the playback immediately after preparation.
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        //отключение лупфильтра в декодере
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
        //Timeout in microseconds.
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 1000000);
        // Reacts to player info events. With no network and no reconnect timer running, it reloads
        // at once. Otherwise, if PREF_BUFFER_FREEZ is on, it feeds events with what 701 or 702
        // into one of two counters, chosen by extra.
        _mp.setOnInfoListener((mp, what, extra) -> {
            Logs.d(logPlayer, "IJKPlayer: main", "onInfo: what: " + what + ", extra: " + extra);
            Logs.d(logPlayer, "IJKPlayer: main", "onInfo: player is playing=" + _mp.isPlaying() + ", is playable=" + _mp.isPlayable());
            // Checking reconnect == null keeps this path from starting a second reload while the
            // error listener's timer is already retrying every five seconds.
            if (! Controller.isNetworkAvailable(_ctx) && reconnect == null) {
                reloadUrl("EVENT_RELOAD_URL");
            }
            else if (PREF_BUFFER_FREEZ && (what == 701 || what == 702)) {
                if (extra == 1) {
                    /* счетчик событий начала буферизации:
                     * при превышении количества событий (enum_limit) за последние level мс обновляем поток
                     */
                    int enum_limit = 14;
                    // These values mean more than 14 events with extra 1 within the last 2000 ms
                    // trigger a reload.
                    int level = 2000;
                    bufferingEvents = reloadByCountEvents("EVENT_IJK_BUFFERING", bufferingEvents, enum_limit, level);
                }
                else if (extra == 0) {
                    /* счетчик событий конца буферизации:
                     * при превышении количества событий (enum_limit) за последние level мс обновляем поток
                     */
                    int enum_limit = 2;
                    // These values mean more than 2 events with extra 0 within the last 6000 ms
                    // trigger a reload. This limit is much stricter than the one for extra 1.
                    int level = 6000;
                    bufferingEvents0 = reloadByCountEvents("EVENT_IJK_BUFFERING_0", bufferingEvents0, enum_limit, level);
                }
            }
            // Returning false leaves the event unhandled, so other handling of the info event can
            // still take place.
            return false;
        });
    }

    /**
     * Builds the set of MIME types that some hardware decoder claims to support. A decoder counts
     * as hardware when its lowercased name starts with "omx." and contains neither "google" nor
     * "sw". MIME types are lowercased, so duplicates across codecs collapse into one entry.
     */
    public Set<String> getMimeTypesWithHardwareDecoder() {
        // Set для хранения уникальных типов MIME.
        Set<String> mimeTypesWithHWDecoder = new HashSet<>();
        // Получаем список всех кодеков, доступных на устройстве.
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            Logs.d(logPlayer, "IJKPlayer: MediaCodecList: ", String.valueOf(codecInfo));
            if (! codecInfo.isEncoder()) {
                String codecName = codecInfo.getName().toLowerCase();
                Logs.d(logPlayer, "IJKPlayer: decoder: ", codecName);
                if (codecName.startsWith("omx.") && !codecName.contains("google") && !codecName.contains("sw")) {
                    // Если имя кодека соответствует паттернам HW-декодеров, добавляем его типы MIME в Set.
                    for (String mimeType : codecInfo.getSupportedTypes()) {
                        mimeTypesWithHWDecoder.add(mimeType.toLowerCase());
                    }
                }
            }
        }
        Logs.d(logPlayer, "IJKPlayer: decoder with HW: ", mimeTypesWithHWDecoder.toString());
        return mimeTypesWithHWDecoder;
    }

    @Override
    public void setSpeed(float speed) {
        // Only speeds in the range (0, 2] are passed on. For example, 2.5 or 0 is ignored without
        // any log line.
        if(_mp != null && speed > 0.0f && speed <= 2.0f) {
            _mp.setSpeed(speed);
            Logs.d(logPlayer, "IJKPlayer: setSpeed", Float.toString(speed));
        }
    }

    @Override
    public void setVolume(float vol) {
        if(_mp != null) {
            // The incoming volume is on a 0–100 scale and is turned into the player's 0–1 gain, so
            // 50 becomes 0.5 for both channels.
            vol = vol / 100;
            _mp.setVolume(vol, vol);
            Logs.d(logPlayer, "IJKPlayer: setVolume", Float.toString(vol));
        }
    }

    @Override
    public void setMute(boolean mute) {
        if(_mp != null) {
            if (mute) {
                // Unmuting restores full gain of 1.0, not the last value set through setVolume.
                _mp.setVolume(0.0f, 0.0f);
            }
            else {
                _mp.setVolume(1.0f, 1.0f);
            }
        }
    }

    @Override
    public void pause() {
        Logs.d(logPlayer, "IJKPlayer: pause()", "start");
        if(_mp != null) {
            // Pausing a player that is not playing does nothing, so _paused and playbackNeedPause
            // keep their earlier values.
            if(_mp.isPlaying()) {
                _mp.pause();
                _paused = true;
                _playing = false;
                // Copies the restore-pause setting into Controller, which the prepared listener
                // reads after a reload to decide whether to pause again.
                Controller.playbackNeedPause = _enable_player_restore_pause;
                Logs.d(logPlayer, "IJKPlayer: pause()", "set pause state");
            }
        }
    }

    @Override
    public void start() {
        Logs.d(logPlayer, "IJKPlayer: start()", "start");
        if(_mp != null) {
            try {
                _mp.start();
                _paused = false;
                _playing = true;
                Logs.d(logPlayer, "IJKPlayer: start()", "start playing");
            }
            catch(Exception e) {
                Logs.d(logPlayer, "IJKPlayer: start()", "Error: " + e.getMessage());
            }
            // playbackNeedPause is cleared even when start threw, so a later preparation will not
            // auto-pause.
            Controller.playbackNeedPause = false;
        }
    }

    @Override
    public void stop() {
        // stop is called only when the player is playing or playable, so calling it on a player
        // that has not been prepared does nothing.
        if(_mp != null && (_mp.isPlaying() || _mp.isPlayable())) {
            _mp.stop();
        }
    }

    @Override
    public int getDuration() {
        if(_mp != null) {
            // возвращает в мс
            return (int)_mp.getDuration();
        }
        return 0;
    }

    @Override
    public void seekTo(int msec) {
        Logs.d(logPlayer, "IJKPlayer: seekTo()", "position = " + msec);
        if(_mp != null) {
            _mp.seekTo(msec);
        }
    }

    @Override
    public int getCurrentPosition() {
        if(_mp != null) {
            _mp.getCurrentPosition();
            // The long position is cut to int, in milliseconds. When no player exists, 0 is
            // returned.
            int position = (int)_mp.getCurrentPosition();
            Logs.d(logPlayer, "IJKPlayer: getCurrentPosition()", "position = " + position);
            return position;
        }
        else {
            Logs.d(logPlayer, "IJKPlayer: getCurrentPosition()", "mp is null, position = 0");
            return 0;
        }
    }

    @Override
    public void reset() {
        if(_mp != null) {
            _mp.reset();
        }
    }

    @Override
    public void release() {
        Logs.d(logPlayer, "IJKPlayer: release()", "release start");
        // The shared flags are cleared first, so other code sees the player as not playing even
        // while the native release is still in progress.
        _playing = false;
        playerPrepared = false;

        // The timers are always cancelled on the main thread. From another thread, the cancel is
        // posted to the main looper, so it may run after the native player below has already been
        // released on the calling thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseTimers();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::releaseTimers);
        }
        if(_mp != null) {
            Logs.d(logPlayer, "IJKPlayer: release()", "release media player");
            _mp.stop();
            _mp.setSurface(null);
            _mp.release();
            // Nulling _mp makes every later call on this instance a no-op guarded by the null
            // checks.
            _mp = null;
        }
    }

    private void releaseTimers() {
        // Controller.stopReloadUrl is called before the local timers are cancelled, and it runs
        // even when neither timer exists.
        Controller.stopReloadUrl();
        if (reconnect != null) {
            Logs.d(logPlayer, "IJKPlayer: releaseTimers()", "release reconnect timer");
            reconnect.cancel();
            reconnect = null;
        }
        if (freez != null) {
            Logs.d(logPlayer, "IJKPlayer: releaseTimers()", "release freez timer");
            freez.cancel();
            freez = null;
        }
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        Logs.d(logPlayer, "IJKPlayer: setOnCompletionListener()", "onCompleted event start");
        _playing = false;
        if(_mp != null) {
            final IPlayer self = this;
            _mp.setOnCompletionListener(mp -> {
                // When a stream completes and no reconnect timer is running, the stream is
                // reloaded instead of telling the listener. Any other completion is passed to the
                // listener, if one was given.
                if(_mime.equals("stream") && reconnect == null) {
                    reloadUrl("EVENT_RELOAD_URL");
                }
                else if (listener != null) {
                    listener.onCompleted(self);
                }
            });
        }
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        if(_mp != null) {
            final IPlayer self = this;
            // Handles the prepared event. For non-stream media it restores a saved position or
            // seeks to the start. It then applies the pending pause state, notifies the listener,
            // picks audio by locale when a web view is set, and starts the freeze timer for
            // streams.
            _mp.setOnPreparedListener(mp -> {
                Logs.d(logPlayer, "IJKPlayer: setOnPreparedListener", "mime=" + _mime + ", VOD=" + checkContentVOD() + ", checkFreez=" + _ctx.getSharedPreferences("SETTINGS", 0).getBoolean("CHECK_FREEZ", false) + ", start");
                if (! _mime.equals("stream")) {
                    // For content treated as VOD, the video track is chosen before any seek. A
                    // position saved by reloadUrl wins over the plain seek to 0.
                    if (checkContentVOD()) { //preload events
                        if (PREF_SELECT_TRACK) {
                            selectAppropriateResolutionTrack();
                        }
                        if (PREF_RELOAD_SEEK && Controller.curVODPosition != 0) {
                            seekTo(Controller.curVODPosition);
                            // The saved position is cleared after one use, so the next preparation
                            // starts normally. For example, a reload at 90000 ms seeks back to
                            // 90000 once, and then the value is 0.
                            Controller.curVODPosition = 0;
                        }
                        else if (PREF_START_POS) {
                            seekTo(0);
                        }
                    }
                    else {
                        // Non-stream content that checkContentVOD does not treat as VOD only seeks
                        // back to a saved position when it has a positive duration. It never seeks
                        // to 0.
                        if (PREF_RELOAD_SEEK && getDuration() > 0 && Controller.curVODPosition != 0) {
                            seekTo(Controller.curVODPosition);
                            Controller.curVODPosition = 0;
                        }
                    }
                }
                // A pause requested before the reload is applied again here. Otherwise _playing is
                // set even though start has not been called by this listener.
                if(Controller.playbackNeedPause) {
                    Logs.d(logPlayer, "IJKPlayer: setOnPreparedListener", "Controller.playbackNeedPause is true -> pause");
                    pause();
                }
                else {
                    _playing = true;
                }
                // The listener is called without a null check, so a null listener here throws when
                // the prepared event fires.
                listener.onPrepared(self);
                if(wv != null) {
                    setAudioTracksLocale();
                }
                // The setting key defaults to the app's enable_check_freez string resource
                // equalling "yes".
                if (_mime.equals("stream") && (_ctx.getSharedPreferences("SETTINGS", 0).getBoolean("CHECK_FREEZ", _ctx.getString(R.string.enable_check_freez).equals("yes")))) {
                    Logs.d(logPlayer, "IJKPlayer: setOnPreparedListener", "create freez timer");
                    // Any earlier freeze timer is cancelled first, so repeated preparations keep
                    // only one polling timer.
                    if(freez != null) {
                        freez.cancel();
                        freez = null;
                    }
                    freez = new Timer();
                    Logs.d(logPlayer, "IJKPlayer: setOnPreparedListener", "start check freez");
                    // Runs after a 1000 ms delay and then every 1000 ms. Each run posts to the
                    // main thread and checks again that the web view and player exist and that
                    // playback is ongoing before sending the current position to Controller.
                    freez.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                if (wv != null && _mp != null && _mp.isPlaying()) {
                                    Controller.checkFreez(_mp.getCurrentPosition(), wv, dataSourceUri);
                                }
                            });
                        }
                    },1000, 1000);
                }
            });
        }
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        _playing = false;
        if(_mp != null) {
            final IPlayer self = this;
            // Handles a player error by starting a reload timer that fires at once and then every
            // 5000 ms. Because && binds tighter than ||, the timer starts either when the player
            // is not playing and not paused in either flag, or whenever what is 801.
            _mp.setOnErrorListener((mp, what, extra) -> {
                Logs.d(logPlayer, "IJKPlayer: setOnErrorListener", "onError: (" + what + ", " + extra + ")");
                if (! _mp.isPlaying() && ! on_pause && ! _paused || what == 801) {
                    // Any existing reconnect timer is cancelled first, so only one retry loop ever
                    // runs.
                    if(reconnect != null) {
                        reconnect.cancel();
                        reconnect = null;
                    }
                    reconnect = new Timer();
                    reconnect.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Handler handler = new Handler(Looper.getMainLooper());
                            // reloadUrl touches the web view, so each retry is posted to the main
                            // looper instead of running on the timer thread.
                            handler.post(() -> reloadUrl("EVENT_RELOAD_URL"));
                        }
                    }, 0, 5000);
                }
                // The caller's listener always gets the error, whether or not a retry was started,
                // and its result becomes the result of the player callback.
                return listener.onError(self, what, extra);
            });
        }
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        if(_mp != null) {
            final IPlayer self = this;
            _mp.setOnSeekCompleteListener(mp -> listener.onSeekCompleted(self));
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        if(_mp != null)
            _mp.setSurface(holder.getSurface());
        // The width is read from the holder even when no player exists, because later track
        // selection depends on it.
        surfaceWidth = holder.getSurfaceFrame().width();
    }

    @Override
    public void setDataSource(Context ctx, Uri uri) {
        if(_mp != null) {
            // The context is kept for later settings, network and resource lookups. It is stored
            // before the call, so it is set even when setDataSource throws.
            _ctx = ctx;
            try {
                _mp.setDataSource(ctx, uri);
                dataSourceUri = uri;
            }
            catch(Exception e) {
                Logs.d(logPlayer, "IJKPlayer: setDataSource", "Error: " + e.getMessage());
            }
        }
    }

    @Override
    public void prepareAsync() {
        if(_mp != null) {
            try {
                // Preparation is asynchronous. Its result arrives through the listener set in
                // setOnPreparedListener, and failures here are only logged.
                _mp.prepareAsync();
            }
            catch(Exception e) {
                Logs.d(logPlayer, "IJKPlayer: prepareAsync", "Error: " + e.getMessage());
            }
        }
    }

    @Override
    public void setSubtitles(Context ctx, int timeoffs) {
    }

    @Override
    public PlayerType getType() {
        return PlayerType.IJK;
    }

    @Override
    public void setWebView(WebView mwv) {
        wv = mwv;
    }

    private void setAudioTracksLocale() {
        // Audio is chosen from the system language only when there are at least two entries. With
        // "ru" it selects the first audio track, and with "en" the second. Any other language
        // leaves the current track selected.
        if (version_int >= 16) {
            Logs.d(logPlayer, "IJKPlayer: setAudioTracksLocale()", "locale language: " + Locale.getDefault().getLanguage());
            try {
                if (getAudioTracksLanguages().toArray().length > 1) { //2+ языка дорожки
                    if (Locale.getDefault().getLanguage().equals("ru")) {
                        selectAudioTrack(1);
                        Logs.d(logPlayer, "IJKPlayer: setAudioTracksLocale()", "select ru");
                    } else if (Locale.getDefault().getLanguage().equals("en")) {
                        selectAudioTrack(2);
                        Logs.d(logPlayer, "IJKPlayer: setAudioTracksLocale()", "select en");
                    }
                }
            } catch (Exception e) {
                Logs.d(logPlayer, "IJKPlayer: setAudioTracksLocale()", "Error: " + e.getMessage());
            }
        }
    }

    @Override
    public ArrayList<String> getAudioTracksLanguages() {
        if(_mp != null) {
            ArrayList<String> languages = new ArrayList<String>();
            if (version_int >= 16) {
                IjkTrackInfo[] trackInfo = _mp.getTrackInfo();
                for (int i = 0; i < trackInfo.length; i++) {
                    if (trackInfo[i].getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                        if (trackInfo[i].getLanguage().split(" ")[0].equalsIgnoreCase("und")) {
                            languages.add(_ctx.getResources().getString(R.string.name_audio_language) + i);
                        } else {
                            languages.add(trackInfo[i].getLanguage().split(" ")[0]);
                        }
                        Logs.d(logPlayer, "IJKPlayer: getAudioLanguages()", "track info: " + trackInfo[i].getLanguage());
                    }
                }
            }
            else {
                // add one empty track
                languages.add("");
            }
            Logs.d(logPlayer, "IJKPlayer: getAudioLanguages()", "languages: " + languages);
            return languages;
        }
        return  null;
    }

    @Override
    public int getCurrentAudioTrack() {
        if(_mp != null) {
            int track = _mp.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            Logs.d(logPlayer, "IJKPlayer: getCurrentAudioTrack()", "current track index: " + track);
            return track;
        }
        else {
            return 0;
        }
    }

    @Override
    public void selectAudioTrack(int track_id) {
        if(_mp != null) {
            // track_id is a 1-based count of audio tracks, not a raw track index.
            // findTrackIndexFor turns it into the player's index.
            int index = findTrackIndexFor(track_id, ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            // The current audio track is deselected before the new one is selected.
            _mp.deselectTrack(_mp.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO));
            _mp.selectTrack(index);
            Logs.d(logPlayer, "IJKPlayer: selectAudioTrack()", "select track: " + index + ", lang: " + Objects.requireNonNull(_mp.getTrackInfo())[index].getLanguage());
        }
    }

    /**
     * Walks all tracks and returns the index of the number-th track of the given type, counting
     * from 1. For example, with tracks [video, audio, audio], number 2 for audio returns index 2.
     * If there are too few tracks of that type, it returns the currently selected track of the
     * type.
     */
    private int findTrackIndexFor(int number, int type) {
        if(_mp != null) {
            int index = 0;

            IjkTrackInfo[] trackInfo = _mp.getTrackInfo();

            int found = 0;
            while(index < trackInfo.length) {
                if(trackInfo[index].getTrackType() == type) {
                    if(++found == number) {
                        return index;
                    }
                }
                ++index;
            }

            return _mp.getSelectedTrack(type);
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        boolean is_playing = false;
        if(_mp != null)
            is_playing = _mp.isPlaying();
        Logs.d(logPlayer, "IJKPlayer: isPlaying()", "isPlaying=" + is_playing);
        return is_playing;
    }

    @Override
    public boolean isReady() {
        Logs.d(logPlayer, "IJKPlayer: isReady()", "start");
        return false;
    }

    @Override
    public void reloadUrl(String event) {
        Logs.d(logPlayer, "IJKPlayer: reloadUrl()", "start");
        // For non-stream media with a known duration, the current position is saved, so the
        // prepared listener of the reloaded player can seek back to it.
        if(! _mime.equals("stream") && getDuration() > 0) {
            Controller.curVODPosition = getCurrentPosition();
        }
        Controller.reloadUrl(wv, dataSourceUri, event);
    }

    /**
     * Logs the resolution and bitrate of every video track in the player's track list. Bitrate is
     * shown in kbps, or as "N/A" when it is not positive.
     */
    private void logSelectedVideoTrack() {
        IjkTrackInfo[] trackInfo = _mp.getTrackInfo();

        if (trackInfo == null) {
            return;
        }

        for (IjkTrackInfo info : trackInfo) {
            if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                IMediaFormat format = info.getFormat();
                if (format == null) {
                    Logs.d(logPlayer, "IJKPlayer: Track Selection", "Selected Video Track: Format info is null.");
                    continue;
                }
                int width = format.getInteger("width");
                int height = format.getInteger("height");
                int bitrate = format.getInteger("bitrate");

                String resolution = width + "x" + height;
                // The bitrate is converted to kbps by integer division. For example, 2500000
                // becomes "2500 kbps".
                String bitrateStr = (bitrate > 0) ? (bitrate / 1000) + " kbps" : "N/A";

                Logs.d(logPlayer, "IJKPlayer: Track Selection", "Selected Video Track: " +
                        "Resolution: " + resolution + ", Bitrate: " + bitrateStr);
            }
        }
    }

    /**
     * Picks a video track whose width fits the surface. It chooses the widest track not wider than
     * surfaceWidth, or, if none fits, the narrowest track with a positive width. For example, with
     * surfaceWidth 1280 and widths 640, 1280 and 1920, it picks 1280 with a difference of 0. With
     * surfaceWidth 600, it falls back to 640.
     */
    private void selectAppropriateResolutionTrack() {
        Logs.d(logPlayer, "IJKPlayer: selectAppropriateResolutionTrack()", "start, surfaceWidth=" + surfaceWidth);
        try {
            IjkTrackInfo[] trackInfo = _mp.getTrackInfo();
            if (trackInfo == null) {
                return;
            }
            int minDiff = Integer.MAX_VALUE;
            int minWidth = Integer.MAX_VALUE;
            int appropriateTrackIndex = -1;
            int minWidthIndex = -1;
            int appropriateWidth = 0;
            int videoTrackCount = 0;

            for (int i = 0; i < trackInfo.length; i++) {
                IjkTrackInfo info = trackInfo[i];
                if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                    videoTrackCount++;
                    IMediaFormat format = info.getFormat();
                    int videoWidth = format.getInteger("width");
                    Logs.d(logPlayer, "IJKPlayer:selectAppropriateResolutionTrack()", "track " + i + ", width=" + videoWidth);
                    // The narrowest track is tracked for the fallback case, and tracks with a
                    // width of 0 or less are never chosen as narrowest.
                    if (videoWidth > 0 && videoWidth < minWidth) {
                        minWidth = videoWidth;
                        minWidthIndex = i;
                    }
                    if (videoWidth <= surfaceWidth) {
                        int diff = surfaceWidth - videoWidth;
                        // A strict less-than keeps the first track found among tracks with the
                        // same width.
                        if (diff < minDiff) {
                            minDiff = diff;
                            appropriateTrackIndex = i;
                            appropriateWidth = videoWidth;
                        }
                    }
                }
            }

            // No track is selected unless there are at least two video tracks, so single-track
            // media keep the player's own choice.
            if (videoTrackCount <= 1) {
                Logs.d(logPlayer, "IJKPlayer:selectAppropriateResolutionTrack()", "Only one video track available, skipping selectTrack()");
                return;
            }

            if (appropriateTrackIndex != -1) {
                _mp.selectTrack(appropriateTrackIndex);
                Logs.d(logPlayer, "IJKPlayer: selectAppropriateResolutionTrack()", "Manually selected appropriate track index: " + appropriateTrackIndex + " Width: " + appropriateWidth + " (surfaceWidth: " + surfaceWidth + ")");
            }
            else {
                _mp.selectTrack(minWidthIndex);
                Logs.d(logPlayer, "IJKPlayer: selectAppropriateResolutionTrack()", "Manually selected lowest width track index: " + minWidthIndex + " Width: " + minWidth + " (surfaceWidth: " + surfaceWidth + ")");
            }
        } catch (Exception ex) {
            Logs.d(logPlayer, "IJKPlayer: selectAppropriateResolutionTrack()", "Error: " + ex.getMessage());
        }
    }

    /**
     * Tells VOD from live or DVR content. start_us from the media metadata is parsed and divided
     * by 1000, and VOD means a start of 500 ms or less together with a positive duration. For
     * example, "1200000" gives 1200 ms, which counts as live. A missing or unparsable value counts
     * as a start of 0.
     */
    private boolean checkContentVOD() {
        long startTimeMs = 0;

        try {
            String startUsString = _mp.getMediaMeta().getString(IjkMediaMeta.IJKM_KEY_START_US);

            if (startUsString != null && !startUsString.isEmpty()) {
                // Парсим строковое значение в long
                long startTimeUs = Long.parseLong(startUsString);
                startTimeMs = startTimeUs / 1000;
            }
        } catch (NumberFormatException e) {
            Logs.d(logPlayer, "IJKPlayer: checkContentVOD()", "Error parsing start_us string: " + e.getMessage());
        }

        Logs.d(logPlayer, "IJKPlayer: checkContentVOD()", "startTimeMs=" + startTimeMs);

        // Если время старта около 0 и есть понятие продолжительности, вероятно, это VOD
        if (startTimeMs <= 500 && getDuration() > 0) {
            Logs.d(logPlayer, "IJKPlayer: checkContentVOD()", "Content is VOD. Start time: ~0ms");
            return true;
        } else {
            Logs.d(logPlayer, "IJKPlayer: checkContentVOD()", "Content is Live/DVR. startTimeMs: " + startTimeMs);
            return false;
        }
    }
}
