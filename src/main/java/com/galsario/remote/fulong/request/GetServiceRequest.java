/*
 * Builds an authenticated GET for a service; both constructors use request code 42.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class GetServiceRequest extends BaseRequest {
    /**
     * Looks a service up by the id placed in the path, service/<serviceId>.
     */
    public GetServiceRequest(FulongSettings settings, String serviceId) {
        super(settings);

        setRequestCode(42);
        setPath(String.format("service/%s", serviceId));
        setMethod(HttpMethod.GET);
        setAuthRequired(true);
    }

    /**
     * Looks a service up on the bare service path, passing the device UUID and the numeric service
     * id as query parameters.
     */
    public GetServiceRequest(FulongSettings settings, String dev_uuid, int service_id) {
        super(settings);

        setRequestCode(42);
        setPath("service");
        setMethod(HttpMethod.GET);
        setAuthRequired(true);

        addQueryParam("dev_uuid", dev_uuid);
        addQueryParam("service_id", String.valueOf(service_id));
    }
}
