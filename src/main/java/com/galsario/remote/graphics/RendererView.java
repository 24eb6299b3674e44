/*
 * Adapts a GLSurfaceView to an IRenderer: the view is its own Renderer and EGL context factory,
 * and it forwards draw and resize callbacks to the IRenderer after lazily reporting the context as
 * created. Two flags hold the state: initialized means the renderer's resources exist, and
 * released means onContextDestroyed has been reported since the last creation. Pausing and
 * explicit release queue a task onto the GL thread and block the caller until it has run, so the
 * renderer is only called from that thread.
 */
package com.galsario.remote.graphics;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import com.galsario.remote.graphics.egl.IRenderer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class RendererView extends GLSurfaceView implements GLSurfaceView.EGLContextFactory, GLSurfaceView.Renderer {
    public RendererView(Context context) {
        super(context);
        setEGLContextFactory(this);
    }

    public void setRenderer(IRenderer renderer) {
        this.renderer = renderer;

        // Goes to the base implementation; the Renderer overload below is disabled.
        super.setRenderer(this);
    }

    @Override
    @Deprecated
    public void setRenderer(Renderer renderer) {
        throw new UnsupportedOperationException();
    }

    /**
     * Runs before every GL callback. The first call after a pause releases the old state before
     * reporting the new context; after onPause, initialized is false but released is still false,
     * so the next frame calls onContextDestroyed before onContextCreated.
     */
    private void ensureInitialized(GL gl) {
        if (initialized) return;
        releaseGl();
        initialized = true;
        released = false;
        renderer.onContextCreated(EGLContext.getEGL(), gl);
    }

    final void destroyGl() {
        if (!initialized) return;

        final EGL10 egl = (EGL10) EGLContext.getEGL();

        // With no current context, resources are left alone and initialized stays true.
        if (egl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
            return;
        }

        renderer.destroyResources();
        initialized = false;
    }

    final void releaseGl() {
        if (released) return;
        destroyGl();
        renderer.onContextDestroyed();
        initialized = false;
        released = true;
    }

    @Override
    public void onPause() {
        // Destroy the GL resources on the GL thread and wait for that to finish
        // before pausing the view.
        destroyTask.schedule();
        destroyTask.await();

        super.onPause();
    }

    /**
     * Blocks until the GL thread has run the release. Must not be called on the GL thread itself,
     * which would wait forever on a task queued behind it.
     */
    public void releaseGlSync() {
        releaseTask.schedule();
        releaseTask.await();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        ensureInitialized(gl);
        renderer.drawFrame();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        ensureInitialized(gl);
        renderer.onSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        ensureInitialized(gl);
    }

    /**
     * Stored for createContext, because this view supplies its own context factory, and passed
     * to the base class so its default config chooser picks a matching config.
     */
    @Override
    public void setEGLContextClientVersion(int version) {
        super.setEGLContextClientVersion(version);
        contextVersion = version;
    }

    @Override
    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // When contextVersion is 0, no attribute list is passed and EGL uses its default client
        // version.
        int[] attrList = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, contextVersion,
                EGL10.EGL_NONE
        };

        return egl.eglCreateContext(
                display, config, EGL10.EGL_NO_CONTEXT, contextVersion != 0 ? attrList : null
        );
    }

    @Override
    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        egl.eglDestroyContext(display, context);
        // Reports the loss of the context to the renderer; the released flag stops a second
        // report.
        releaseGl();
    }

    // A task queued to the GL thread whose completion callers can wait for.
    public abstract class RenderTask implements Runnable {
        @Override
        public void run() {
            execute();
            // Sets finished under the task's own monitor so that a thread blocked in await wakes
            // up.
            synchronized (this) {
                finished = true;
                notify();
            }
        }

        public void schedule() {
            // Reset before queueing so that await cannot return early on the previous run's
            // completion.
            finished = false;
            queueEvent(this);
        }

        /**
         * Interrupts are swallowed; the loop keeps waiting until the task has run.
         */
        public synchronized void await() {
            while (!finished) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }

        protected abstract void execute();
        private boolean finished = false;
    }

    private boolean initialized = false;
    /**
     * Starts true so that the first ensureInitialized reports no destruction before any creation.
     */
    private boolean released = true;
    private final RenderTask destroyTask = new DestroyTask(this);
    private final RenderTask releaseTask = new ReleaseTask(this);
    private IRenderer renderer;
    private int contextVersion = 0;
}
