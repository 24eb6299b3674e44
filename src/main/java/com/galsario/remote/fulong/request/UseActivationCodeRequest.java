/*
 * Builds request code 47, a PUT to useActivationCode with the auth flag off, sending the promo
 * code and device UUID as body parameters. Unlike ServiceTrackRequest, it sets no content type.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class UseActivationCodeRequest extends BaseRequest {

    public UseActivationCodeRequest(FulongSettings settings, String promoCode) {
        super(settings);
        this.setRequestCode(47);
        this.setMethod(StHttpRequest.HttpMethod.PUT);
        this.setPath("useActivationCode");
        this.setAuthRequired(false);
        this.addBodyParam("promocode", promoCode);
        this.addBodyParam("device_id", settings.getUuid());
    }
}
