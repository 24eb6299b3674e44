package com.galsario.remote.graphics.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An EGL config with the display it belongs to, so its attributes can be read for ranking.
 */
public class EglConfigHolder {
    private final EGL10 egl;
    private final EGLDisplay display;
    private final EGLConfig config;

    public EglConfigHolder(EGL10 egl, EGLDisplay display, EGLConfig config) {
        this.egl = egl;
        this.display = display;
        this.config = config;
    }

    public EGLConfig getConfig() {
        return config;
    }

    /**
     * An attribute the query cannot read gives 0.
     */
    public int getAttribute(int attribute) {
        int[] value = new int[1];
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
