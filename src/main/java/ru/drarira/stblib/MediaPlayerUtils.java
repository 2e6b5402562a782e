/*
 * Gives static entry points that forward each call, with its arguments unchanged, to the
 * same-named method on a MediaPlayerExt player or a SettingsActivity, returning that method's
 * result. No state is kept, and a null target throws NullPointerException.
 */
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
     * trackType is passed through unchecked, so the result is whatever the player reports for that
     * type.
     */
    public static int getSelectedTrack(MediaPlayerExt player, int trackType) { return player.getSelectedTrack(trackType); }
    public static PlaybackParams getPlaybackParams(MediaPlayerExt player) { return player.getPlaybackParams(); }
    public static void selectTrack(MediaPlayerExt player, int index) { player.selectTrack(index); }
    /**
     * Any IOException from the player's addTimedTextSource reaches the caller as is; nothing here
     * catches it.
     */
    public static void addTimedTextSource(MediaPlayerExt player, Context context, Uri uri, String mimeType) throws IOException { player.addTimedTextSource(context, uri, mimeType); }
    public static void setOnTimedTextListener(MediaPlayerExt player, MediaPlayer.OnTimedTextListener onTimedTextListener) { player.setOnTimedTextListener(onTimedTextListener); }
    public static void setPlaybackParams(MediaPlayerExt player, PlaybackParams playbackParams) { player.setPlaybackParams(playbackParams); }
    /**
     * Android's finishAndRemoveTask ends the activity and also removes its task from the recents
     * list.
     */
    public static void finishAndRemoveTask(SettingsActivity settingsActivity) { settingsActivity.finishAndRemoveTask(); }
    public static MediaPlayer.TrackInfo[] getTrackInfo(MediaPlayerExt player) { return player.getTrackInfo(); }
    /**
     * Android's finishAffinity also finishes activities below this one in the task that share its
     * affinity.
     */
    public static void finishAffinity(SettingsActivity settingsActivity) { settingsActivity.finishAffinity(); }
}
