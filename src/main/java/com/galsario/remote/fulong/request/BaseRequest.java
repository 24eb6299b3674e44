/*
 * Sets up an API request from FulongSettings: the constructor fixes the URI, user agent,
 * Accept-Language and Basic credential. The settings stay held so that setAuthRequired can later
 * drop or restore the credential. The request code only labels the request in toString, e.g.
 * "BaseRequest#3".
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * A request to the API at the settings' address: base URI "<scheme>://<host>:<port>/api/", with
 * Basic authentication unless setAuthRequired(false) is called.
 */
public class BaseRequest extends StHttpRequest {

    private final FulongSettings settings;
    private int requestId;

    public BaseRequest(FulongSettings settings) {
        this.settings = settings;
        try {
            setUri(new URI(settings.getApiScheme(), null, settings.getApiAddress(), settings.getApiPort(), "/api/", null, null));
        } catch (URISyntaxException e) {
            // If the URI cannot be built, the settings hold an impossible address, so this is
            // raised as an error rather than handled.
            throw new AssertionError(e);
        }
        setUserAgent(settings.getProductType() + "/" + settings.getClientVersion());
        // Java's locale form en_US becomes en-US, the hyphenated form the header uses.
        setAcceptLanguage(Locale.getDefault().toString().replace('_', '-'));
        setAuthRequired(true);
    }

    public void setRequestCode(int requestCode) {
        this.requestId = requestCode;
    }

    /**
     * The account's credential is sent as "Authorization: Basic <basicAuth>".
     */
    public void setAuthRequired(boolean authRequired) {
        setBasicAuth(authRequired ? settings.getBasicAuth() : null);
    }

    public String getUrl() {
        return buildUri().toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + requestId;
    }
}
