/*
 * The final teardown state. One step runs any leftover tasks, frees renderer resources if a
 * context is current, destroys the context and the surface, reports the context as destroyed, and
 * ends in stopped.
 */
package com.galsario.remote.graphics.egl;

import javax.microedition.khronos.egl.EGL10;

class StoppingState extends RenderLoop.RenderState {
    final RenderLoop renderLoop;

    StoppingState(RenderLoop loop, RenderLoop.State state) {
        loop.super(state);
        this.renderLoop = loop;
    }

    @Override
    public boolean onDetach() {
        renderLoop.destroySurface();
        // Returns false because no transition happened and no thread needs waking.
        return false;
    }

    @Override
    public boolean step() {
        {
            while(!renderLoop.pendingTasks.isEmpty())
            {
                Runnable task = renderLoop.pendingTasks.pop();
                task.run();
            }
        }
        // Resources are freed only while a context is current, and that context is unbound before
        // it is destroyed.
        if(renderLoop.egl.eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT) {
            renderLoop.renderer.destroyResources();
            renderLoop.egl.eglMakeCurrent(renderLoop.display,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
        renderLoop.factory.destroyContext(renderLoop.display, renderLoop.context);
        renderLoop.context  = EGL10.EGL_NO_CONTEXT;
        renderLoop.renderer.onContextDestroyed();
        renderLoop.destroySurface();
        renderLoop.currentState = renderLoop.stateStopped;
        return true;
    }
}
