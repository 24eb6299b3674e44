/*
 * Adds retry accounting around another task: the wrapped task's handler is called from here, and a
 * failure it reports can be turned into success. The retry counter is kept per step and reset
 * whenever a response arrives for a different step than the one before.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor.Response;
import com.galsario.remote.fulong.executor.StHttpExecutor.StHttpResult;

/**
 * Wraps another task and forwards start, cancel, listener and toString to it. The wrapped task's
 * replies come here first, and only timeouts are retried.
 */
public class RetryTask extends FulongTask {
    private static final int MAX_RETRIES = 3;
    private int retryCount = 0;

    private FulongTask delegate;
    private int lastStep = 0;

    public RetryTask(FulongSettings settings, FulongTask delegate) {
        super(settings);
        this.delegate = delegate;
        delegate.responseHandler = this;
    }

    @Override
    protected boolean onHttpResponse(int step, StHttpResult result, Response response) {
        // A new step starts a fresh budget, so timeouts at one step do not use up the retries of
        // the next.
        if (step != lastStep) {
            retryCount = 0;
            lastStep = step;
        }

        boolean success = delegate.onHttpResponse(step, result, response);
        if (!success && StHttpResult.RESULT_TIMEOUT == result) {
            // The test uses the count before incrementing, so the values 0 to 3 pass. Four
            // timeouts at one step return true, and the fifth returns false.
            if (retryCount++ <= MAX_RETRIES) {
                success = true;
            }
            else {
                success = false;
            }
        }

        return success;
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public void setResultListener(TaskResultListener listener) {
        delegate.setResultListener(listener);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

}
