/*
 * Builds request code 1, a POST to "user" with the auth flag off. It sends email, password and
 * password_confirmation as form parameters.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class CreateUserRequest extends BaseRequest {
    private String email = null;
    private String password = null;
    private String passwordConfirmation = null;

    public CreateUserRequest(FulongSettings settings, String email, String password, String passwordConfirmation) {
        super(settings);
        this.email = email;
        this.password = password;
        this.passwordConfirmation = passwordConfirmation;
        this.setRequestCode(1);
        this.setPath("user");
        this.setMethod(StHttpRequest.HttpMethod.POST);
        this.setAuthRequired(false);
        this.addFormParam("email", email);
        this.addFormParam("password", password);
        // The confirmation is sent exactly as given; this class does not compare it with the
        // password.
        this.addFormParam("password_confirmation", passwordConfirmation);
    }
}
