// Stand-in for Media3's AudioAttributes (no registry serves Media3): the default attributes only.
package androidx.media3.common;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();

    private AudioAttributes() {
    }
}
