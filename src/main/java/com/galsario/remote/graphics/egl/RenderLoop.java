/*
 * Holds the EGL display, context, surface, renderer and factory for a render loop driven as a
 * state machine. Each RenderState handles start, stop, surface creation, detach, step and task
 * queueing. The base class throws UnsupportedOperationException, so any call not valid in the
 * current state fails. Handlers return true when they changed something that waiting threads
 * should notice. States switch by assigning currentState, and the state classes read and write the
 * loop's fields directly.
 */
package com.galsario.remote.graphics.egl;

import java.util.LinkedList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class RenderLoop {
    /**
     * EGL is initialized during construction; a failure throws with the EGL error code.
     */
    protected RenderLoop() {
        currentState = stateIdle;

        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int version[] = new int[2];
        if(!egl.eglInitialize(display, version))
        {
            throw new UnsupportedOperationException("EGL initialization failed: " + egl.eglGetError());
        }
    }

    public void setRenderer(IRenderer renderer)
    {
        this.renderer = renderer;
    }

    public void setRenderFactory(IRenderFactory factory)
    {
        this.factory = factory;
        // The factory receives the EGL instance once, here; passing null clears it without
        // initialization.
        if(this.factory != null)
            factory.initialize(egl);
    }

    protected void requestFrame()
    {
        // Only raises a zero count to one. Repeated requests queue no extra frames, and a larger
        // count left from surface creation is kept.
        if(pendingFrames == 0)
            pendingFrames = 1;
    }

    void destroySurface()
    {
        // A second call finds no surface and does nothing.
        if(surface != EGL10.EGL_NO_SURFACE) {
            factory.destroySurface(display, surface);
            surface = EGL10.EGL_NO_SURFACE;
        }
    }

    protected enum State
    {
        IDLE,
        STARTING,
        WAIT_FOR_RESOURCES,
        EXECUTING,
        SURFACE_DETACHING,
        STOPPING,
        STOPPED
    }

    protected abstract class RenderState
    {
        public RenderState(State state)
        {
            this.state = state;
        }

        public boolean start()
        {
            throw new UnsupportedOperationException();
        }

        public boolean stop()
        {
            throw new UnsupportedOperationException();
        }

        public boolean createSurface(Object nativeWindow)
        {
            throw new UnsupportedOperationException();
        }

        public boolean onDetach()
        {
            throw new UnsupportedOperationException();
        }

        public boolean step()
        {
            throw new UnsupportedOperationException();
        }

        public boolean queueTask(Runnable task)
        {
            throw new UnsupportedOperationException();
        }
        public final State state;
    }

    /**
     * Each state object is built once per loop and reused for every transition into that state.
     */
    protected final RenderState stateIdle = new IdleState(this, State.IDLE);
    protected final RenderState stateStarting = new StartingState(this, State.STARTING);
    protected final RenderState stateWaitingResources = new WaitingResourcesState(this, State.WAIT_FOR_RESOURCES);
    protected final RenderState stateExecuting = new ExecutingState(this, State.EXECUTING);
    protected final RenderState stateDetachingSurface = new DetachingSurfaceState(this, State.SURFACE_DETACHING);
    protected final RenderState stateStopping = new StoppingState(this, State.STOPPING);
    protected final RenderState stateStopped = new StoppedState(this, State.STOPPED);

    /**
     * The number of frames still to draw; the executing state counts it down.
     */
    int pendingFrames;

    protected RenderState currentState;

    protected final EGL10 egl;

    protected final EGLDisplay display;

    protected IRenderer renderer;
    protected IRenderFactory factory;

    protected EGLSurface surface = EGL10.EGL_NO_SURFACE;
    protected EGLContext context = EGL10.EGL_NO_CONTEXT;
    /**
     * Tasks run on the loop thread in FIFO order, and only in the executing and stopping states.
     */
    final LinkedList<Runnable> pendingTasks = new LinkedList<>();
}
