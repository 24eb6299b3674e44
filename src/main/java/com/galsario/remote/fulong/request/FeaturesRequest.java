/*
 * Builds request code 10, a GET to "features". It leaves the auth flag at whatever BaseRequest
 * sets by default.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class FeaturesRequest extends BaseRequest {
    public FeaturesRequest(FulongSettings settings) {
        super(settings);
        this.setRequestCode(10);
        this.setMethod(StHttpRequest.HttpMethod.GET);
        this.setPath("features");
    }
}
