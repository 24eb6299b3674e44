/*
 * Runs a one-request exchange. At step 0 it sends a device registration request that carries the
 * code given at construction and is tagged with step 1. Every step, including the reply at step 1,
 * then goes to the base task's handler, and that handler's boolean is returned.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor.Response;
import com.galsario.remote.fulong.executor.StHttpExecutor.StHttpResult;
import com.galsario.remote.fulong.request.DeviceRegisterRequest;

public class CodeSubmitTask extends FulongTask {

    private static final int NEXT_STEP = 1;
    private String code;

    public CodeSubmitTask(FulongSettings settings, String code) {
        super(settings);
        this.code = code;
    }

    @Override
    protected boolean onHttpResponse(int step, StHttpResult result, Response response) {
        switch (step) {
            case 0: {
                sendRequest(NEXT_STEP, new DeviceRegisterRequest(getSession(), code));
                break;
            }
        }
        return super.onHttpResponse(step, result, response);
    }
}
