// Stand-in for Media3's LoadControl (no registry serves Media3): the type only.
package androidx.media3.exoplayer;

public interface LoadControl {
}
