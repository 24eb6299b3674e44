/*
 * Builds an unauthenticated POST to verify with request code 2, sending the account email,
 * password and device UUID from settings as form parameters, with os as the fixed string "2".
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class VerifyRequest extends BaseRequest {

    public VerifyRequest(FulongSettings settings, String deviceList) {
        super(settings);

        setRequestCode(2);
        setMethod(HttpMethod.POST);
        setPath("verify");
        setAuthRequired(false);

        addFormParam("email", settings.getUsername());
        addFormParam("password", settings.getPassword());
        addFormParam("os", "2");
        addFormParam("dev_uuid", settings.getUuid());
        // mac_list is sent only when a device list is given.
        if (deviceList != null)
            addFormParam("mac_list", deviceList);
    }
}
