// Stand-in for Media3's DecoderCounters (no registry serves Media3): the type only; the stand-in has no decoders, so it
// never reports counters.
package androidx.media3.exoplayer;

public final class DecoderCounters {
    private DecoderCounters() {
    }
}
