package ru.drarira.stblib;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import java.io.IOException;

import ru.drarira.stblib.Players.MediaPlayerExt.MediaPlayerExt;
import ru.drarira.stblib.Settings.SettingsActivity;

// Static pass-through wrappers for player and activity calls.
public final class MediaPlayerUtils {
    /**
     * A null player throws NullPointerException here, as in every wrapper.
     */
    public static int getSelectedTrack(MediaPlayerExt focusedPlayer, int i) { return focusedPlayer.getSelectedTrack(i); }
    public static PlaybackParams getPlaybackParams(MediaPlayerExt focusedPlayer) { return focusedPlayer.getPlaybackParams(); }
    public static void selectTrack(MediaPlayerExt focusedPlayer, int i) { focusedPlayer.selectTrack(i); }
    /**
     * Any IOException from the player is passed on to the caller unchanged, not caught here.
     */
    public static void addTimedTextSource(MediaPlayerExt focusedPlayer, Context context, Uri uri, String s) throws IOException { focusedPlayer.addTimedTextSource(context, uri, s); }
    public static void setOnTimedTextListener(MediaPlayerExt focusedPlayer, MediaPlayer.OnTimedTextListener onTimedTextListener) { focusedPlayer.setOnTimedTextListener(onTimedTextListener); }
    public static void setPlaybackParams(MediaPlayerExt focusedPlayer, PlaybackParams playbackParams) { focusedPlayer.setPlaybackParams(playbackParams); }
    /**
     * On an Android Activity this ends every activity in the task and drops the task from recents;
     * finishAffinity below leaves the task entry in place.
     */
    public static void finishAndRemoveTask(SettingsActivity settingsActivity) { settingsActivity.finishAndRemoveTask(); }
    public static MediaPlayer.TrackInfo[] getTrackInfo(MediaPlayerExt focusedPlayer) { return focusedPlayer.getTrackInfo(); }
    public static void finishAffinity(SettingsActivity settingsActivity) { settingsActivity.finishAffinity(); }
}
