/*
 * Builds an authenticated PUT to usePromoCode with request code 19.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class UsePromoCodeRequest extends BaseRequest {
    public UsePromoCodeRequest (FulongSettings settings, String code)
    {
        super(settings);

        setRequestCode(19);
        setMethod(HttpMethod.PUT);
        setPath("usePromoCode");
        setAuthRequired(true);

        // These are body parameters rather than query or form ones, so buildEntity URL-encodes
        // them as UTF-8 into the request body.
        addBodyParam("promocode", code);
        addBodyParam("device_id", settings.getUuid());
    }
}
