/*
 * Builds an unauthenticated POST to initpassword with request code 52, sending the account as
 * email plus the token hash and the device UUID as form parameters.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class InitPasswordRequest extends BaseRequest {
    public InitPasswordRequest(FulongSettings settings, String account, String tokenHash,
                               boolean alreadyEncrypted, String password) {
        super(settings);

        setRequestCode(52);
        setMethod(HttpMethod.POST);
        setPath("initpassword");
        setAuthRequired(false);

        addFormParam("email", account);
        addFormParam("tokenhash", tokenHash);
        addFormParam("dev_uuid", settings.getUuid());
        // Exactly one password field is sent: passwordv1 when the caller marks the value as
        // already encrypted, otherwise password.
        if (alreadyEncrypted) {
            addFormParam("passwordv1", password);
        } else {
            addFormParam("password", password);
        }
    }
}
