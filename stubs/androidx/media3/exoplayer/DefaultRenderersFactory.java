// Stand-in for Media3's DefaultRenderersFactory (no registry serves Media3): the settings Media3.java makes; the stand-
// in renders nothing, so they have nothing to act on.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    public DefaultRenderersFactory(Context context) {
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        return this;
    }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
        return this;
    }

    public DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        return this;
    }
}
