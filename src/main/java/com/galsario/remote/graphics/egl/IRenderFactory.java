/*
 * Lets a render loop hand EGL object handling to an implementation. initialize passes in the EGL10
 * binding the other calls use. Each surface or context it creates is released through its matching
 * destroy method on the same display.
 */
package com.galsario.remote.graphics.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Makes and frees the EGL surface and context of a render loop.
 */
public interface IRenderFactory {
    void initialize(EGL10 egl);

    EGLSurface createSurface(EGLDisplay display, Object nativeWindow, EGLContext context);

    void destroySurface(EGLDisplay display, EGLSurface surface);

    EGLContext createContext(EGLDisplay display, EGLSurface surface);

    void destroyContext(EGLDisplay display, EGLContext context);
}
