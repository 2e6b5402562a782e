// Stand-in for ijkplayer's IjkMediaMeta (not served by any registry here): the meta key IJKPlayer reads.
package tv.danmaku.ijk.media.player;

public class IjkMediaMeta {
    public static final String IJKM_KEY_START_US = "start_us";
}
