// Stand-in for ExoPlayer 2's DefaultRenderersFactory (not served by any registry here): nothing is rendered here.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    /** drmSessionManager: no DRM here, callers pass null. */
    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
    }
}
