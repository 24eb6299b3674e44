/*
 * Relays SurfaceHolder lifecycle callbacks to a ThreadedRenderLoop, with surfaceReady recording
 * whether the loop currently holds a surface from this holder. Every method synchronizes on the
 * callback, so swapping or detaching the loop cannot interleave with a callback.
 */
package com.galsario.remote.graphics;

import android.view.SurfaceHolder;

import com.galsario.remote.graphics.egl.ThreadedRenderLoop;

public class SurfaceCallback implements SurfaceHolder.Callback {
    @Override
    public synchronized void surfaceCreated(SurfaceHolder surfaceHolder) {
        if(loop != null)
        {
            loop.createSurface(surfaceHolder);
            surfaceReady = true;
        }
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // A size or format change is handled by detaching and then recreating the surface.
        if(loop != null && surfaceReady)
        {
            loop.detachSurface();
            loop.createSurface(surfaceHolder);
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if(loop != null && surfaceReady)
        {
            loop.detachSurface();
            surfaceReady = false;
        }
    }

    public synchronized void setLoop(ThreadedRenderLoop loop) {
        this.loop = loop;
        // A new loop has no surface yet, so the next surfaceCreated must attach one.
        surfaceReady = false;
    }

    public synchronized void detach()
    {
        if(surfaceReady) {
            loop.detachSurface();
            surfaceReady = false;
        }
        loop = null;
    }

    private ThreadedRenderLoop loop;
    private boolean surfaceReady;
}
