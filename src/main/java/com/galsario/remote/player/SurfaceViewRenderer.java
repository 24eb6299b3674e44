/*
 * Displays video by handing a SurfaceView's Surface to a VideoRenderThread, with a canvas-based
 * VideoRenderCanvas and the display size from SessionContext. Each Surface gets its own thread:
 * surfaceCreated starts videoRender and a new thread, and surfaceDestroyed stops and joins it.
 * Pan, zoom and the callback reach the current thread only while one exists.
 */
package com.galsario.remote.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.galsario.remote.SessionContext;
import com.galsario.remote.player.support.VideoRenderCanvas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfaceViewRenderer implements SurfaceHolder.Callback, IDesktopRenderer {

    private final static String TAG = "ST-View";
    private final static Logger LOG = LoggerFactory.getLogger(TAG);

    private final SurfaceView surfaceView;
    private ViewGroup container;

    private final VideoRenderCanvas videoRender;
    private final SessionContext sessionContext;

    private VideoRenderThread renderThread;
    private Callback callback;

    public SurfaceViewRenderer(Context context, SessionContext sessionContext) {
        surfaceView = new SurfaceView(context);

        surfaceView.getHolder().addCallback(this);

        this.sessionContext = sessionContext;

        videoRender = new VideoRenderCanvas(sessionContext);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LOG.debug("");
        videoRender.start();

        renderThread = new VideoRenderThread(holder.getSurface(), sessionContext.getDisplayWidth(), sessionContext.getDisplayHeight(), videoRender);
        // The stored callback is passed here, because setCallback may have run before any thread
        // existed.
        renderThread.setCallback(callback);

        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LOG.debug("format:" + format + " width:" + width + " height:" + height);
        // callback is used without a null check, so setCallback must come before the surface's
        // first size change.
        callback.onSurfaceChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LOG.debug("");

        // The thread is stopped and joined while the Surface is still valid; clearing the field
        // makes setTransform and setCallback skip it until the next surfaceCreated.
        renderThread.stopAndJoin();
        renderThread = null;
    }


    @Override
    public boolean pause() {
        return true;
    }

    @Override
    public boolean resume() {
        return true;
    }


    @Override
    public void setTransform(float panX, float panY, float scale) {
        // Pan and zoom reach only a running thread; values set while no surface exists are not
        // kept.
        if (renderThread != null) {
            renderThread.setTransform(panX, panY, scale);
        }
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
        if (renderThread != null) {
            renderThread.setCallback(callback);
        }
    }

    @Override
    public void attachToContainer(ViewGroup container, ViewGroup.LayoutParams params) {
        if (this.container != null) {
            this.container.removeView(this.surfaceView);
        }

        this.container = container;

        if (this.container != null) {
            this.container.addView(this.surfaceView, 0, params);
        }
    }

}
