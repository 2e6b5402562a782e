// Stand-in for Media3's Format (no registry serves Media3): the fields Media3.java reads.
package androidx.media3.common;

public final class Format {
    public final String id;
    public final String codecs;
    public final int bitrate;
    public final String language;
    public final String sampleMimeType;
    /** Frames per second, or -1 when not known. */
    public final float frameRate;

    public Format(String id, String codecs, int bitrate, String language, String sampleMimeType, float frameRate) {
        this.id = id;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.language = language;
        this.sampleMimeType = sampleMimeType;
        this.frameRate = frameRate;
    }
}
