/*
 * Builds an authenticated GET to relaysrc with request code 9, passing the source id as the id
 * query parameter.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class RelaySourceRequest extends BaseRequest {
    public RelaySourceRequest(FulongSettings settings, String sourceId) {
        super(settings);

        setRequestCode(9);
        setMethod(HttpMethod.GET);
        setPath("relaysrc");
        setAuthRequired(true);

        addQueryParam("id", sourceId);
        // The device UUID is added only when the settings report product type STE.
        if (settings.isProductType("STE"))
            addQueryParam("dev_uuid", settings.getUuid());
    }
}
