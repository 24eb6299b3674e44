/*
 * Runs a RenderLoop's states on a dedicated thread. That thread keeps stepping the current state
 * while holding the loop's monitor, waits whenever a step reports no progress, and exits once
 * stopped. The public methods take the same monitor, change the state and call notifyAll so the
 * thread wakes. The constructor returns only after the thread has reached waiting for resources.
 */
package com.galsario.remote.graphics.egl;

public class ThreadedRenderLoop extends RenderLoop {
    public ThreadedRenderLoop()
    {
        currentState.start();
        loopThread.start();
        synchronized ((RenderLoop)this) {
            // Interrupts are ignored, and waiting resumes until that state is reached.
            while (currentState != stateWaitingResources) try { wait(); } catch (InterruptedException e) {}
        }
    }

    public void stop() {
        synchronized (((RenderLoop)this)) {
            if (currentState.stop()) {
                notifyAll();
            }
        }
        // Joins outside the monitor so the loop thread can acquire it and finish the teardown.
        while(true)
        {
            try
            {
                loopThread.join();
                break;
            }
            catch(InterruptedException ex)
            {

            }
        }
    }

    public synchronized void createSurface(Object surface)
    {
        if(currentState.createSurface(surface))
        {
            notifyAll();
        }
    }

    public synchronized void detachSurface()
    {
        if(currentState.onDetach()) {
            notifyAll();
        }
        // Waits until the loop thread has run the detaching step and left that state.
        while (currentState == stateDetachingSurface)
        {
            try
            {
                wait();
            }
            catch(InterruptedException ex)
            {

            }
        }
    }

    public synchronized void queueEvent(Runnable event)
    {
        if(currentState.queueTask(event))
            notifyAll();
    }

    public synchronized void scheduleFrame()
    {
        requestFrame();
        notifyAll();
    }

    private final Thread loopThread = new Thread() {
        @Override
        public void run() {
            synchronized (ThreadedRenderLoop.this) {
                while(true) {
                    if (currentState.step()) {
                        // A step that made progress wakes any waiters and steps again without
                        // sleeping.
                        ThreadedRenderLoop.this.notifyAll();
                        continue;
                    }
                    if (currentState == stateStopped) {
                        break;
                    }
                    try {
                        ThreadedRenderLoop.this.wait();
                    } catch (InterruptedException ignore) {
                    }
                }
            }
        }
    };
}
