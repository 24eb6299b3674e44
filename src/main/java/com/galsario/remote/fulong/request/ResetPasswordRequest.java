/*
 * Builds an unauthenticated GET to reset with request code 14, sending the email address as a
 * query parameter.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class ResetPasswordRequest extends BaseRequest {
    public ResetPasswordRequest(FulongSettings settings, String email) {
        super(settings);

        setRequestCode(14);
        setMethod(HttpMethod.GET);
        setPath("reset");
        setAuthRequired(false);

        addQueryParam("email", email);
    }
}
