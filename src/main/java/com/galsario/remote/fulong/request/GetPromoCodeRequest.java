/*
 * Builds an authenticated POST to getPromoCode with request code 18, sending the event id as a
 * decimal string and the device UUID as form parameters.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class GetPromoCodeRequest extends BaseRequest {
    public GetPromoCodeRequest (FulongSettings settings, int eventId)
    {
        super(settings);

        setRequestCode(18);
        setMethod(HttpMethod.POST);
        setPath("getPromoCode");
        setAuthRequired(true);

        addFormParam("event_id", Integer.toString(eventId));
        addFormParam("device_id", settings.getUuid());
    }
}
