/*
 * The rendering state. Each step first runs the queued tasks, then draws one pending frame and
 * swaps buffers when the renderer asks for it. A lost context is handled by destroying the
 * resources and the context and falling back to waiting for resources. Detaching destroys the
 * surface and hands over to the detaching state.
 */
package com.galsario.remote.graphics.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;

class ExecutingState extends RenderLoop.RenderState {
    final RenderLoop renderLoop;

    ExecutingState(RenderLoop loop, RenderLoop.State state) {
        loop.super(state);
        this.renderLoop = loop;
    }

    @Override
    public boolean onDetach() {
        renderLoop.destroySurface();
        renderLoop.currentState = renderLoop.stateDetachingSurface;
        return true;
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
        // Returning false lets the loop thread sleep until new frames or tasks wake it.
        if(renderLoop.pendingFrames == 0)
            return false;
        renderLoop.pendingFrames--;
        final boolean needsSwap = renderLoop.renderer.drawFrame();
        if(!needsSwap) {
            // True makes the loop step again at once while frames remain.
            return renderLoop.pendingFrames > 0;
        }
        if(renderLoop.egl.eglSwapBuffers(renderLoop.display, renderLoop.surface)) {
            return renderLoop.pendingFrames > 0;
        }

        final int error = renderLoop.egl.eglGetError();
        // Only context loss is recovered from; any other swap failure aborts.
        if(error != EGL11.EGL_CONTEXT_LOST) {
            throw new AssertionError("unexpected error: " + error);
        }

        renderLoop.renderer.destroyResources();

        renderLoop.egl.eglMakeCurrent(
                renderLoop.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

        renderLoop.factory.destroyContext(renderLoop.display, renderLoop.context);

        renderLoop.renderer.onContextDestroyed();
        renderLoop.currentState = renderLoop.stateWaitingResources;
        return true;
    }

    @Override
    public boolean stop() {
        renderLoop.currentState = renderLoop.stateStopping;
        return true;
    }

    @Override
    public boolean queueTask(Runnable task)
    {
        // Returning true wakes the loop thread so the task runs on its next step.
        renderLoop.pendingTasks.addLast(task);
        return true;
    }
}
