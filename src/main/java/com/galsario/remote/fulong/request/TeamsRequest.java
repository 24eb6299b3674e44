/*
 * Builds request code 25, a GET to "teams" with the auth flag set and no parameters.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class TeamsRequest extends BaseRequest {
    public TeamsRequest(FulongSettings settings) {
        super(settings);
        this.setRequestCode(25);
        this.setMethod(StHttpRequest.HttpMethod.GET);
        this.setPath("teams");
        this.setAuthRequired(true);
    }
}
