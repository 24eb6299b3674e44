/*
 * Waits for a surface and then prepares to render. Each step that finds a surface creates a
 * context if none exists, makes it current, notifies the renderer, reports the surface size and
 * moves to executing. Without a surface the step does nothing and the loop sleeps. Tasks queued
 * here stay in the list until the executing state runs them.
 */
package com.galsario.remote.graphics.egl;

import javax.microedition.khronos.egl.EGL10;

class WaitingResourcesState extends RenderLoop.RenderState {
    final RenderLoop renderLoop;

    WaitingResourcesState(RenderLoop loop, RenderLoop.State state) {
        loop.super(state);
        this.renderLoop = loop;
    }

    @Override
    public boolean createSurface(Object nativeWindow) {
        // Only one surface is allowed at a time, so a second create before a detach throws.
        if(renderLoop.surface != EGL10.EGL_NO_SURFACE) {
            throw new UnsupportedOperationException();
        }
        renderLoop.surface = renderLoop.factory.createSurface(renderLoop.display, nativeWindow, renderLoop.context);
        if(renderLoop.surface == EGL10.EGL_NO_SURFACE) {
            throw new UnsupportedOperationException();
        }
        // Three frames are queued for the new surface, replacing any older count.
        renderLoop.pendingFrames = 3;
        return true;
    }

    @Override
    public boolean onDetach() {
        renderLoop.destroySurface();
        // Returns false because no state changed and waiters need no wakeup.
        return false;
    }

    @Override
    public boolean step() {
        if(renderLoop.surface == EGL10.EGL_NO_SURFACE)
            return false;

        final boolean hasContext = renderLoop.context != EGL10.EGL_NO_CONTEXT;

        if(!hasContext)
        {
            renderLoop.context = renderLoop.factory.createContext(renderLoop.display, renderLoop.surface);
            if(renderLoop.context == EGL10.EGL_NO_CONTEXT)
                throw new UnsupportedOperationException();
        }

        if(!renderLoop.egl.eglMakeCurrent(
                renderLoop.display, renderLoop.surface, renderLoop.surface, renderLoop.context))
        {
            throw new UnsupportedOperationException();
        }

        // onContextCreated is called only for a freshly created context, and only after it is
        // current.
        if(!hasContext)
        {
            renderLoop.renderer.onContextCreated(renderLoop.egl, renderLoop.context.getGL());
        }

        // Width and height are read back from EGL for the current surface.
        int value[] = new int[1];
        if(!renderLoop.egl.eglQuerySurface(
                renderLoop.display, renderLoop.surface, EGL10.EGL_WIDTH, value))
        {
            throw new AssertionError();
        }

        final int width = value[0];

        if(!renderLoop.egl.eglQuerySurface(
                renderLoop.display, renderLoop.surface, EGL10.EGL_HEIGHT, value))
        {
            throw new AssertionError();
        }

        final int height = value[0];

        renderLoop.renderer.onSurfaceChanged(width, height);

        renderLoop.currentState = renderLoop.stateExecuting;
        return true;
    }

    @Override
    public boolean stop() {
        // With a context, teardown goes through stopping, and the surface is expected to be gone
        // already. Without one, only the surface needs destroying.
        if(renderLoop.context != EGL10.EGL_NO_CONTEXT) {
            assert renderLoop.surface == EGL10.EGL_NO_SURFACE;
            renderLoop.currentState = renderLoop.stateStopping;
        } else {
            renderLoop.destroySurface();
            renderLoop.currentState = renderLoop.stateStopped;
        }
        return true;
    }

    @Override
    public boolean queueTask(Runnable task)
    {
        renderLoop.pendingTasks.addLast(task);
        // Returns false so the loop stays asleep, because the task cannot run until the executing
        // state.
        return false;
    }
}
