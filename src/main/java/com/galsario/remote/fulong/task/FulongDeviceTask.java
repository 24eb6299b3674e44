/*
 * Sends one server request for a stored device id and keeps no reply data. The inherited start
 * call runs case 0, which queues request 1. The reply to 1 is left to the base class, which maps
 * its status and reports completion.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.ServerRequest;

public class FulongDeviceTask extends FulongTask {

    private String deviceId;

    public FulongDeviceTask(FulongSettings session, String deviceId) {
        super(session);
        this.deviceId = deviceId;
    }

    @Override
    protected boolean onHttpResponse(int seq, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {

        switch (seq) {
            case 0:
                sendRequest(1, new ServerRequest(getSession(), deviceId));
                break;
            case 1:
                break;
        }

        return super.onHttpResponse(seq, result, response);
    }

}
