/*
 * Builds an authenticated GET to relay/<device uuid>.xml with request code 8; the device is
 * identified only by the path.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class RelayRequest extends BaseRequest {
    public RelayRequest(FulongSettings settings) {
        super(settings);

        setRequestCode(8);
        setMethod(HttpMethod.GET);
        setPath(String.format("relay/%s.xml", settings.getUuid()));
        setAuthRequired(true);
    }
}
