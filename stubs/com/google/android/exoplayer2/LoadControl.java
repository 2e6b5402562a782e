// Stand-in for ExoPlayer 2's LoadControl (not served by any registry here): the buffering policy handed to the player.
package com.google.android.exoplayer2;

public interface LoadControl {
}
