/*
 * Builds an authenticated POST to service with request code 40, whose form body carries the
 * service id, mode, kind and device UUID, with the numbers as decimal strings.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class CreateServiceRequest extends BaseRequest {
    public CreateServiceRequest(FulongSettings settings, int serviceId, int mode, int kind, String token) {
        super(settings);

        setRequestCode(40);
        setPath("service");
        setMethod(HttpMethod.POST);
        setAuthRequired(true);

        addFormParam("service_id", String.valueOf(serviceId));
        addFormParam("mode", String.valueOf(mode));
        addFormParam("kind", String.valueOf(kind));
        addFormParam("dev_uuid", settings.getUuid());

        // The token field is left out entirely when token is null.
        if (token != null)
            addFormParam("token", token);
    }
}
