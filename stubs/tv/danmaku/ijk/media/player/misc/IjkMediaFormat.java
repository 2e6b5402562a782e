// Stand-in for ijkplayer's IjkMediaFormat (not served by any registry here): width, height and bitrate of a track.
package tv.danmaku.ijk.media.player.misc;

public class IjkMediaFormat implements IMediaFormat {
    private final int width;
    private final int height;
    private final int bitrate;

    public IjkMediaFormat(int width, int height, int bitrate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    @Override
    public int getInteger(String name) {
        switch (name) {
            case "width":
                return width;
            case "height":
                return height;
            case "bitrate":
                return bitrate;
            default:
                return 0;
        }
    }
}
