// Stand-in for Media3's MediaLoadData (no registry serves Media3): the type only; nothing reads what was loaded.
package androidx.media3.exoplayer.source;

public final class MediaLoadData {
}
