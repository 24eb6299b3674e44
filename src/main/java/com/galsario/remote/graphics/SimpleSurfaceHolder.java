package com.galsario.remote.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a Surface made outside any SurfaceView, such as one over a SurfaceTexture, and tells its
 * callbacks when it is set and released. Size, format and canvas calls do not apply to it.
 */
public class SimpleSurfaceHolder implements SurfaceHolder {
    private final List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
    private Surface surface;

    public void setSurface(Surface surface) {
        this.surface = surface;
        for (Callback callback : callbacks) {
            callback.surfaceCreated(this);
        }
    }

    /**
     * The callbacks hear of it while the Surface is still valid; it is released afterwards.
     */
    public void releaseSurface() {
        if (surface == null) return;
        for (Callback callback : callbacks) {
            callback.surfaceDestroyed(this);
        }
        surface.release();
        surface = null;
    }

    @Override
    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Canvas lockCanvas() {
        return null;
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return null;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect();
    }
}
