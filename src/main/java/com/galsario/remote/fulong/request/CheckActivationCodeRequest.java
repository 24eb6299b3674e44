/*
 * Builds request code 45, a GET to checkActivationCode with the auth flag off, sending the code
 * and the device UUID as query parameters.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class CheckActivationCodeRequest extends BaseRequest {
    public CheckActivationCodeRequest(FulongSettings settings, String code) {
        super(settings);
        this.setRequestCode(45);
        this.setMethod(StHttpRequest.HttpMethod.GET);
        this.setPath("checkActivationCode");
        this.setAuthRequired(false);
        this.addQueryParam("code", code);
        // getUuid throws AssertionError if the UUID was never set.
        this.addQueryParam("dev_uuid", settings.getUuid());
    }
}
