// Stand-in for Media3's C (no registry serves Media3): the constants Media3.java uses.
package androidx.media3.common;

public final class C {
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_METADATA = 5;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int WAKE_MODE_NETWORK = 2;
    public static final int CONTENT_TYPE_HLS = 2;
    public static final String LANGUAGE_UNDETERMINED = "und";

    private C() {
    }
}
