// Stand-in for Media3's MappingTrackSelector (no registry serves Media3): there are no renderers to map tracks to.
package androidx.media3.exoplayer.trackselection;

public abstract class MappingTrackSelector {
    // Always null: the stand-in has no renderers.
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }

    public static final class MappedTrackInfo {
        private MappedTrackInfo() {
        }
    }
}
