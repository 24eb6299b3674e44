/*
 * Sends a password-reset request built from the session and the code given at construction. When
 * the reply arrives at step 1, it may pause before handing it to the base task, whose result is
 * returned for every step.
 */
package com.galsario.remote.fulong.task;

import android.os.SystemClock;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor.Response;
import com.galsario.remote.fulong.executor.StHttpExecutor.StHttpResult;
import com.galsario.remote.fulong.request.ResetPasswordRequest;

public class DelayedConnectTask extends FulongTask {

    private String code;

    public DelayedConnectTask(FulongSettings settings, String code) {
        super(settings);
        this.code = code;
    }

    @Override
    protected boolean onHttpResponse(int step, StHttpResult result, Response response) {
        switch (step) {
            case 0: {
                sendRequest(1, new ResetPasswordRequest(getSession(), code));
                break;
            }
            case 1:
                // Only a successful transport result with status 404 or 422 causes the wait; other
                // statuses and failed or timed-out results go through at once.
                if (result == StHttpResult.RESULT_SUCC) {
                    // The local code holds the HTTP status and hides the field of the same name
                    // inside this case.
                    int code = response.getStatusCode();
                    if (code == 404 || code == 422) {
                        // SystemClock.sleep blocks the calling thread for 2000 ms, so the base
                        // handler runs two seconds later.
                        SystemClock.sleep(2000);
                    }
                }
                break;
        }
        return super.onHttpResponse(step, result, response);
    }
}
