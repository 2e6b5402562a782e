// Stand-in for ijkplayer's IMediaFormat (not served by any registry here): a track's format.
package tv.danmaku.ijk.media.player.misc;

public interface IMediaFormat {
    int getInteger(String name);
}
