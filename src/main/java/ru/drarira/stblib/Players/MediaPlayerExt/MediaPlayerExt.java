package ru.drarira.stblib.Players.MediaPlayerExt;

import android.media.MediaPlayer;

// The platform MediaPlayer that NativePlayerExt and MediaPlayerUtils drive.
public class MediaPlayerExt extends MediaPlayer {
}
