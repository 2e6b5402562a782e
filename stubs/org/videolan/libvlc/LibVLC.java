// Stand-in for libVLC's LibVLC (its Android native libraries can't load on a JVM): the engine instance.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
