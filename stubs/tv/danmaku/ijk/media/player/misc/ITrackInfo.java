// Stand-in for ijkplayer's ITrackInfo (not served by any registry here): track types and a track's description.
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;

    IMediaFormat getFormat();
    String getLanguage();
    int getTrackType();
}
