/*
 * Builds a GET to "fulong" under its own fixed base URI with the auth flag off; this class sets no
 * request code.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

import java.net.URI;
import java.net.URISyntaxException;

public class ServerRequest extends BaseRequest {
    private String serverAddress;

    public ServerRequest(FulongSettings settings, String serverAddress) {
        super(settings);
        try {
            this.setUri(new URI("https://dc.backend.example/api/"));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        this.setPath("fulong");
        this.setMethod(StHttpRequest.HttpMethod.GET);
        this.setAuthRequired(false);
        // serverAddress is only kept for getServerAddress and is not added to the request.
        this.serverAddress = serverAddress;
    }

    public String getServerAddress() {
        return this.serverAddress;
    }
}
