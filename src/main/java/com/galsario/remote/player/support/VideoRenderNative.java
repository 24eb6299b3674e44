/*
 * Hands the Android surface lifecycle to native code: a created surface is attached, a destroyed
 * one is detached, and changes in size or format are ignored.
 */
package com.galsario.remote.player.support;

import android.view.Surface;

import com.galsario.remote.SessionContext;

public class VideoRenderNative extends VideoRenderBase implements ISurfaceCallback {

    public VideoRenderNative(SessionContext context) {
        super(context);
    }

    private native void attachSurface(Surface surface);
    private native void detachSurface();

    @Override
    public void surfaceCreated(Surface surface) {
        attachSurface(surface);
    }

    @Override
    public void surfaceChanged(Surface surface, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(Surface surface) {
        detachSurface();
    }
}
