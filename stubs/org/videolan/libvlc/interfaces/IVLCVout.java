// Stand-in for libVLC's IVLCVout (its Android native libraries can't load on a JVM): the video output of a MediaPlayer.
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public interface IVLCVout {
    interface Callback {
        void onSurfacesCreated(IVLCVout vout);
        void onSurfacesDestroyed(IVLCVout vout);
    }

    void setVideoView(SurfaceView videoSurfaceView);
    void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder);
    void setWindowSize(int width, int height);
    void attachViews();
    void detachViews();
    void addCallback(Callback callback);
    void removeCallback(Callback callback);
}
