/*
 * Builds an authenticated DELETE to service/<serviceId> with request code 41, placing the id in
 * the path and sending no parameters.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class DeleteServiceRequest extends BaseRequest {
    public DeleteServiceRequest(FulongSettings settings, String serviceId) {
        super(settings);

        setRequestCode(41);
        setMethod(HttpMethod.DELETE);
        setPath(String.format("service/%s", serviceId));
        setAuthRequired(true);
    }
}
