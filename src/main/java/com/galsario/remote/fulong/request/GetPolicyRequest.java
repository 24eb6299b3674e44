/*
 * Builds request code 53, a GET to getpolicy that sends the device UUID twice, once as uuid and
 * once as dev_uuid.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class GetPolicyRequest extends BaseRequest {
    public GetPolicyRequest(FulongSettings settings) {
        super(settings);
        this.setRequestCode(53);
        this.setMethod(StHttpRequest.HttpMethod.GET);
        this.setPath(String.format("getpolicy"));
        this.addQueryParam("uuid", settings.getUuid());
        this.addQueryParam("dev_uuid", settings.getUuid());
    }
}
