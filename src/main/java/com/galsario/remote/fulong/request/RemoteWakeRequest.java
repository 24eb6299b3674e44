/*
 * Builds a PUT to remotewake/<sourceId> with request code 23, with no body or parameters and
 * BaseRequest's default auth flag.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class RemoteWakeRequest extends BaseRequest {
    public RemoteWakeRequest (FulongSettings settings, String sourceId)
    {
        super(settings);

        setRequestCode(23);
        setMethod(HttpMethod.PUT);
        setPath(String.format("remotewake/%s", sourceId));
    }
}
