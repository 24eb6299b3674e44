package com.galsario.remote.player;

import android.view.ViewGroup;

/**
 * A way of drawing the remote desktop into a container: canvas, GL or texture view.
 */
public interface IDesktopRenderer {

    /**
     * Size reports: the surface the renderer draws on, and the remote display it shows.
     */
    interface Callback {
        void onSurfaceChanged(int width, int height);

        void onDisplaySizeChanged(int width, int height);
    }

    boolean pause();

    boolean resume();

    void setTransform(float panX, float panY, float scale);

    void setCallback(Callback callback);

    /**
     * A null container detaches the renderer's view.
     */
    void attachToContainer(ViewGroup container, ViewGroup.LayoutParams params);
}
