// Stand-in for Media3's DefaultLoadControl (no registry serves Media3): the stand-in loads playlists whole, so there is
// no buffer to control.
package androidx.media3.exoplayer;

public class DefaultLoadControl implements LoadControl {
}
