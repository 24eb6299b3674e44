/*
 * Builds request code 100, a GET with the auth flag set. It targets its own fixed base URI instead
 * of the configured API address and fetches a status XML chosen by app id and locale.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class BeStatusRequest extends BaseRequest {
    private static final String BASE_URL = "https://be-status.backend.example/";

    public BeStatusRequest(FulongSettings settings) {
        super(settings);
        this.setRequestCode(100);
        String appid = settings.getAppId().toLowerCase();
        String locale = Locale.getDefault().toString().replace('_', '-');
        try {
            this.setUri(new URI(BASE_URL));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // For example, appId "MyApp" with locale en_US gives be-status/myapp/en-US/be-status.xml.
        // The lowercasing uses the default locale.
        this.setPath(String.format("be-status/%s/%s/be-status.xml", appid, locale));
        this.setMethod(StHttpRequest.HttpMethod.GET);
        this.setAuthRequired(true);
    }
}
