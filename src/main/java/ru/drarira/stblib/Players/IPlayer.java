/*
 * Defines the playback contract shared by the media backends listed in PlayerType, with listener
 * callbacks for completion, preparation, errors and seeks. Two default helpers sit on top of it.
 * One chooses an audio track index from a list of language strings using the device locale. The
 * other keeps a sliding window of event timestamps and calls the implementation's reloadUrl once
 * too many events land within that window.
 */
package ru.drarira.stblib.Players;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.drarira.stblib.Controller.Logs;
import ru.drarira.stblib.MainActivity;

public interface IPlayer {

    enum PlayerType {
        Native,
        IJK,
        Exo,
        VLC,
        EXT,
        HTML5,
        Media3
    }

    interface OnCompletionListener {
        void onCompleted(IPlayer mp);
    }

    interface OnPreparedListener {
        void onPrepared(IPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IPlayer mp, int what, int extra);
    }

    interface OnSeekCompleteListener {
        void onSeekCompleted(IPlayer mp);
    }

    void start();
    void pause();
    void stop();
    boolean isPlaying();
    boolean isReady();
    int getDuration();
    int getCurrentPosition();
    void seekTo(int mlsec);

    void reset();
    void release();

    void setOnCompletionListener(OnCompletionListener listener);
    void setOnPreparedListener(OnPreparedListener listener);
    void setOnErrorListener(OnErrorListener listener);
    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setDisplay(SurfaceHolder sh);
    void setDataSource(Context context, Uri uri) throws IOException;
    void setSpeed(float speed);

    void setVolume(float percent);
    void setMute(boolean mute);

    void setSubtitles(Context context, int index);
    ArrayList<String> getAudioTracksLanguages();
    int getCurrentAudioTrack();
    void selectAudioTrack(int index);

    void prepareAsync();
    void reloadUrl(String section);
    PlayerType getType();

    void setWebView(WebView webview);

    /**
     * Returns at once with the index of the first entry whose lowercased text contains the device
     * language code. Otherwise it falls back by locale, and returns 0 when nothing applies,
     * including for an empty list.
     */
    default int findAudioTracksLocale(ArrayList<String> list) {
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        Log.d("IPlayer: findAudioTracksLocale()", "Start: " + list + ", defLang: " + lang);
        int track = 0;
        int track_ru = -1;
        int track_be = -1;
        int track_uk = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).toLowerCase().contains(lang)) {
                track = i;
                Log.d("IPlayer: findAudioTracksLocale()", "Result: " + track + ", language: " + list.get(track));
                return track;
            }
            // These are substring checks, so a code such as "rus" also counts as "ru". Later
            // matches overwrite earlier ones, so the last matching entry wins.
            if (list.get(i).toLowerCase().contains("ru"))
                track_ru = i;
            if (list.get(i).toLowerCase().contains("be"))
                track_be = i;
            if (list.get(i).toLowerCase().contains("uk"))
                track_uk = i;
            Log.d("IPlayer: findAudioTracksLocale()", "[" + i + "] - track_ru=" + track_ru + ", track_be=" + track_be + ", track_uk=" + track_uk);
        }
        // Reached only when no entry contains the device language. A Russian, Belarusian or
        // Ukrainian device then falls back to one of the other two; for example, default "be" with
        // ["eng","rus"] gives 1. Any other locale keeps track 0.
        switch(lang) {
            case "ru":
                if (track_be != -1)
                    track = track_be;
                else if (track_uk != -1)
                    track = track_uk;
                break;
            case "be":
                if (track_ru != -1)
                    track = track_ru;
                else if (track_uk != -1)
                    track = track_uk;
                break;
            case "uk":
                if (track_ru != -1)
                    track = track_ru;
                else if (track_be != -1)
                    track = track_be;
                break;
        }
        // list.get is skipped for an empty list, where 0 is not a valid index.
        Log.d("IPlayer: findAudioTracksLocale()", "Result: " + track + (list.isEmpty() ? "" : ", language: " + list.get(track)));
        return track;
    }

    /**
     * Mutates and returns the given list, which must support removal and adding. Timestamps older
     * than timeIntervalMs are dropped and the current time is appended. When the size reaches
     * eventsCount, the list is cleared and reloadUrl(section) is called. Example with eventsCount
     * 3 and a 10000 ms window: [now-12000, now-4000] becomes [now-4000, now], size 2, so no
     * reload. One more event within the window makes 3 and triggers it.
     */
    default List<Long> reloadByCountEvents(String section, List<Long> events, int eventsCount, int timeIntervalMs) {
        Logs.d(MainActivity.logPlayer, "IPlayer: reloadByCountEvents()", "start, events=" + events + ", timeIntervalMs=" + (timeIntervalMs/1000) + "c");
        long now = System.currentTimeMillis();
        events.removeIf((v) -> ((now - v) > timeIntervalMs));
        events.add(now);
        Logs.d(MainActivity.logPlayer, "IPlayer: reloadByCountEvents()", "Спам буферизации: events=" + events + ", " + events.size() + " событий за " + timeIntervalMs/1000 + "c");
        if(events.size() >= eventsCount) {
            Logs.d(MainActivity.logPlayer, "IPlayer: reloadByCountEvents()", events.size()+" событий, перезапускаем поток");
            events.clear();
            reloadUrl(section);
        }
        return events;
    }
}
