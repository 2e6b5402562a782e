// Stand-in for Media3's MediaItem (no registry serves Media3): an item made from a URI.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /** The engine side reads the address from here. */
    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}
