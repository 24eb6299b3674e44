/*
 * Builds an authenticated GET to checkPromoCode with request code 30, sending the promo code and
 * the device UUID from settings as URL query parameters.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class CheckPromoCodeRequest extends BaseRequest {
    public CheckPromoCodeRequest (FulongSettings settings, String code)
    {
        super(settings);

        setRequestCode(30);
        setMethod(HttpMethod.GET);
        setPath("checkPromoCode");
        setAuthRequired(true);

        addQueryParam("promocode", code);
        addQueryParam("device_id", settings.getUuid());
    }
}
