// Stand-in for Media3's DefaultHlsExtractorFactory (no registry serves Media3): the type with its flags; the stand-in
// reads playlists only, so there are no segments to extract.
package androidx.media3.exoplayer.hls;

public final class DefaultHlsExtractorFactory {
    public DefaultHlsExtractorFactory(int payloadReaderFactoryFlags, boolean exposeCea608WhenMissingDeclarations) {
    }
}
