// Stand-in for libVLC's Media (its Android native libraries can't load on a JVM): the source a MediaPlayer opens.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }
}
