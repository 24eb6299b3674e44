/*
 * Sends a delete-service request for the code given at construction, tagged with step 1. The
 * outcome of every step, including the reply, is left to the base task's handler.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor.Response;
import com.galsario.remote.fulong.executor.StHttpExecutor.StHttpResult;
import com.galsario.remote.fulong.request.DeleteServiceRequest;

public class ForwardRequestTask extends FulongTask {

    private String code;

    public ForwardRequestTask(FulongSettings settings, String code) {
        super(settings);
        this.code = code;
    }

    @Override
    protected boolean onHttpResponse(int step, StHttpResult result, Response response) {
        switch (step) {
            case 0: {
                // getSession() is read when step 0 runs, not at construction, so the request uses
                // whatever session the base task holds at that moment.
                sendRequest(1, new DeleteServiceRequest(getSession(), code));
                break;
            }
            case 1: {
                if (result == StHttpResult.RESULT_SUCC) {
                    int code = response.getStatusCode();
                    if (code == 200) {
                    }
                }
                break;
            }
        }


        return super.onHttpResponse(step, result, response);
    }
}
