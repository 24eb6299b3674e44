/*
 * Lets a caller block until a task reports that no requests are pending, by registering itself as
 * the task's result listener. await starts the task once, then waits on this object until
 * onTaskResult marks it finished or cancel is called, and returns the last result code.
 */
package com.galsario.remote.fulong.task;

public class FulongTaskFuture implements FulongTask.TaskResultListener{

    private int resultCode;
    private final FulongTask task;
    private boolean started = false;
    private boolean cancelled = false;
    private boolean finished = false;

    public FulongTaskFuture(FulongTask task) {
        this.task = task;
        this.task.setResultListener(this);
    }

    public FulongTask getTask() {
        return task;
    }

    public int await() {
        synchronized (this) {
            if (cancelled) {
                task.cancel();
                // A future cancelled before await returns 0 without starting the task or waiting.
                return FulongTask.ERROR_NONE;
            }
            if (started == false) {
                started = true;
                task.start();
            }
            while ((finished == false) && (cancelled == false)) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return resultCode;
    }

    public synchronized void start() {
        started = true;
        task.start();
    }

    public synchronized void cancel() {
        cancelled = true;
        task.cancel();
        notifyAll();
    }

    @Override
    public synchronized void onTaskResult(FulongTask task, int result, boolean finished) {
        this.resultCode = result;
        this.finished = finished;
        notifyAll();
    }
}
