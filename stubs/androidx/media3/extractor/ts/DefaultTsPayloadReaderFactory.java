// Stand-in for Media3's DefaultTsPayloadReaderFactory (no registry serves Media3): the flags Media3.java passes; the
// stand-in does not demultiplex, so they change nothing.
package androidx.media3.extractor.ts;

public final class DefaultTsPayloadReaderFactory {
    public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1;
    public static final int FLAG_IGNORE_SPLICE_INFO_STREAM = 1 << 4;

    private DefaultTsPayloadReaderFactory() {
    }
}
