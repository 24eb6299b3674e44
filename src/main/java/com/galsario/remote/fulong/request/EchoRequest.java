/*
 * Builds request code 21, a GET with the auth flag off whose path carries msg as given; for
 * example, "hi" gives echo/hi.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class EchoRequest extends BaseRequest {
    public EchoRequest(FulongSettings settings, String msg) {
        super(settings);
        this.setRequestCode(21);
        this.setPath(String.format("echo/%s", msg));
        this.setMethod(StHttpRequest.HttpMethod.GET);
        this.setAuthRequired(false);
    }
}
