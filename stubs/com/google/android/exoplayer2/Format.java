// Stand-in for ExoPlayer 2's Format (not served by any registry here): a track's format as an HLS playlist declares it.
package com.google.android.exoplayer2;

public final class Format {
    public final String id;
    public final String sampleMimeType;
    public final String language;
    public final int width;
    public final int height;
    public final float frameRate;

    public Format(String id, String sampleMimeType, String language, int width, int height, float frameRate) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.language = language;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + sampleMimeType + ", " + language + ", " + width + "x" + height + ", " + frameRate + ")";
    }
}
