// Stand-in for Media3's MediaCodecSelector (no registry serves Media3): the default selector as a value; the stand-in
// has no codecs to select.
package androidx.media3.exoplayer.mediacodec;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
