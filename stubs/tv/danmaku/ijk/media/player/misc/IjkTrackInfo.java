// Stand-in for ijkplayer's IjkTrackInfo (not served by any registry here): one track of the opened source.
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo implements ITrackInfo {
    private final int type;
    private final String language;
    private final IMediaFormat format;

    public IjkTrackInfo(int type, String language, IMediaFormat format) {
        this.type = type;
        this.language = language;
        this.format = format;
    }

    @Override
    public IMediaFormat getFormat() {
        return format;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public int getTrackType() {
        return type;
    }
}
