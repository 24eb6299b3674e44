package com.galsario.remote.player.support;

import android.view.Surface;

/**
 * The life of a Surface a decoder renders into.
 */
public interface ISurfaceCallback {
    void surfaceCreated(Surface surface);

    void surfaceChanged(Surface surface, int format, int width, int height);

    void surfaceDestroyed(Surface surface);
}
