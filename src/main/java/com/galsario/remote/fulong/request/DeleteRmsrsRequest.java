/*
 * Builds a DELETE to rmsrs/<sourceId> with request code 17; no auth flag is set here, so
 * BaseRequest's default applies.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class DeleteRmsrsRequest extends BaseRequest {
    public DeleteRmsrsRequest (FulongSettings settings, String sourceId)
    {
        super(settings);

        setRequestCode(17);
        setMethod(HttpMethod.DELETE);
        setPath(String.format("rmsrs/%s", sourceId));
    }
}
