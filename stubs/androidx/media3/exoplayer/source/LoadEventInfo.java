// Stand-in for Media3's LoadEventInfo (no registry serves Media3): which load it was.
package androidx.media3.exoplayer.source;

import android.net.Uri;

public final class LoadEventInfo {
    public final Uri uri;

    public LoadEventInfo(Uri uri) {
        this.uri = uri;
    }
}
