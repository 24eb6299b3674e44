/*
 * Sends a single request built by the caller under request code 1 and leaves all reply handling to
 * the base class. The base class maps the status and tells the listener when the request is no
 * longer pending.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.BaseRequest;

public class FulongRequestTask extends FulongTask {

    private BaseRequest request;

    public FulongRequestTask(FulongSettings session, BaseRequest request) {
        super(session);
        this.request = request;
    }

    @Override
    protected boolean onHttpResponse(int seq,
                                     StHttpExecutor.StHttpResult result,
                                     StHttpExecutor.Response response) {

        switch (seq) {
            case 0:
                sendRequest(1, request);
                break;
            case 1:
                break;
        }

        return super.onHttpResponse(seq, result, response);
    }

}
