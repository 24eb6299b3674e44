/*
 * Holds the parts of one HTTP request and builds the pieces an executor sends. buildUri joins a
 * base URI, a relative path and URL-encoded query parameters; buildFormEntity encodes form
 * parameters; buildEntity makes the body from either a raw string or body parameters. Subclasses
 * pick the method and body through the protected setters, while callers set the base URI and
 * headers such as user agent, referer and basic auth. Query, form and body parameters live in
 * three separate lists, so a value only reaches the part whose add method was used.
 */
package com.galsario.remote.fulong.executor;

import android.text.TextUtils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.utils.URIUtils;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StHttpRequest {

    private final static Logger log = LoggerFactory.getLogger("ST-Fulong");

    public final static String CONTENT_TYPE_XML = "application/xml";
    public final static String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    private URI uri;
    private String path;
    private String body;
    private String contentType;
    private String connection;
    private String userAgent;
    private String referer;
    private String basicAuth;
    private String acceptLanguage;
    /**
     * Defaults to 5000 ms, five seconds, and is exposed only through getTimeoutMs.
     */
    private int timeoutMs = 5000; // default to 5000

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Defaults to GET; only subclasses or code in the same package can change it, because
     * setMethod is protected.
     */
    private HttpMethod method = HttpMethod.GET;

    public HttpMethod getMethod() {
        return method;
    }

    protected void setMethod(HttpMethod method) {
        this.method = method;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public String getBasicAuth() {
        return basicAuth;
    }

    public void setBasicAuth(String basicAuth) {
        this.basicAuth = basicAuth;
    }

    public String getAcceptLanguage() {
        return acceptLanguage;
    }

    public void setAcceptLanguage(String acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return this.contentType;
    }

    /**
     * Each list accepts duplicate keys and keeps insertion order when encoded.
     */
    private final ArrayList<NameValuePair> bodyParams = new ArrayList<NameValuePair>();
    private final ArrayList<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    private final ArrayList<NameValuePair> formParams = new ArrayList<NameValuePair>();

    public void setPath(String path) {
        this.path = path;
    }

    public void addQueryParam(String key, String value) {
        queryParams.add(new BasicNameValuePair(key, value));
    }

    public void addFormParams(List<? extends NameValuePair> params) {
        formParams.addAll(params);
    }

    public void addFormParam(String key, String value) {
        formParams.add(new BasicNameValuePair(key, value));
    }

    public URI buildUri() {
        String queryString;
        // A null query string makes createURI leave out the '?' entirely.
        if (queryParams.size() == 0) {
            queryString = null;
        } else {
            // Pairs are URL-encoded as UTF-8 and joined with &, so a promocode of "A B" becomes
            // promocode=A+B.
            queryString = URLEncodedUtils.format(queryParams, "UTF-8");
        }
        try {
            if (TextUtils.isEmpty(uri.getQuery()) && !TextUtils.isEmpty(path)) {
                return URIUtils.createURI(uri.getScheme(),
                        uri.getHost(),
                        uri.getPort(),
                        uri.getPath() + this.path,
                        queryString, null);
            }
            log.info("CloudAccessHttpAPI::BaseURI had already setQuery");
            return uri;

        } catch (URISyntaxException e) {
            // A malformed combination surfaces as an unchecked AssertionError instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns null when no form parameters were added. Otherwise the entity carries the
     * application/x-www-form-urlencoded type; the contentType field is not applied here.
     */
    public HttpEntity buildFormEntity() {
        if (formParams.size() == 0) {
            return null;
        }

        try {
            return new UrlEncodedFormEntity(formParams, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run.
            throw new AssertionError(e);
        }
    }

    public void addBodyParams(List<? extends NameValuePair> params) {
        bodyParams.addAll(params);
    }

    public void addBodyParam(String key, String value) {
        bodyParams.add(new BasicNameValuePair(key, value));
    }

    protected void setBody(String body) {
        this.body = body;
    }

    /**
     * A raw body set by setBody takes precedence over body parameters. When no body string is set,
     * the body parameters are URL-encoded as UTF-8 even if the list is empty, which gives an empty
     * entity. A non-empty contentType then overrides the entity's own type, for example
     * application/xml for the heartbeat XML body.
     */
    public HttpEntity buildEntity() {
        if (body == null && bodyParams == null) {
            return null;
        }

        StringEntity entity = null;
        try {
            if (body != null)
                entity = new StringEntity(body, "UTF-8");
            else if (bodyParams != null)
                entity = new UrlEncodedFormEntity(bodyParams, "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }

        if (!TextUtils.isEmpty(contentType) && entity != null)
            entity.setContentType(contentType);

        return entity;
    }
}
