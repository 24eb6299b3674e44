package com.galsario.remote.graphics.egl;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.opengles.GL;

/**
 * Draws with a GL context that a render loop or view owns and reports the context's life to.
 */
public interface IRenderer {
    void onContextCreated(EGL egl, GL gl);

    void onSurfaceChanged(int width, int height);

    /**
     * @return true if the frame is to be swapped onto the surface
     */
    boolean drawFrame();

    /**
     * Frees GL resources while the context is still current.
     */
    void destroyResources();

    void onContextDestroyed();
}
