/*
 * Entered after the surface is destroyed while rendering. Its next step unbinds the context from
 * the thread without destroying it, then returns to waiting for a surface. A stop request goes
 * straight to stopping.
 */
package com.galsario.remote.graphics.egl;

import javax.microedition.khronos.egl.EGL10;

class DetachingSurfaceState extends RenderLoop.RenderState {
    final RenderLoop renderLoop;

    DetachingSurfaceState(RenderLoop loop, RenderLoop.State state) {
        loop.super(state);
        this.renderLoop = loop;
    }

    @Override
    public boolean step() {
        if(renderLoop.egl.eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT) {
            renderLoop.egl.eglMakeCurrent(renderLoop.display,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
        renderLoop.currentState = renderLoop.stateWaitingResources;
        return true;
    }

    @Override
    public boolean stop() {
        renderLoop.currentState = renderLoop.stateStopping;
        return true;
    }
}
