/*
 * Runs each HTTP request as a task on the executor inherited from StHttpExecutor, using the
 * Android port of Apache HttpClient. sendRequest wraps the call in a RequestTask, which owns its
 * own SslAwareClient for the task's lifetime. On the worker thread, run builds a request with
 * buildRequest, executes it and passes the outcome to the listener. It repeats after a pause while
 * the listener returns true, and the client's connections are shut down once the loop ends.
 */
package com.galsario.remote.fulong.executor;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.TrustAllStrategy;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheHttpExecutor extends StHttpExecutor {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");

    @Override
    public void sendRequest(int key, StHttpRequest request, OnHttpResponseListener listener) {
        // Returns at once; key is only passed on to the listener and the log line, which lets
        // callers match replies to requests.
        execute(new RequestTask(key, request, listener));
    }

    class SslAwareClient extends DefaultHttpClient {
        /**
         * Set in the constructor; createClientConnectionManager reads it when the client builds
         * its connection manager on first use.
         */
        private SSLSocketFactory sslFactory;

        public SslAwareClient(boolean insecure) {
            // The library's standard verifying factory stays in place when insecure is false or
            // the trust-all factory fails to build, since that exception is only printed.
            sslFactory = SSLSocketFactory.getSocketFactory();
            // An accepted certificate error: trust any certificate and host name.
            if (insecure) {
                try {
                    sslFactory = new SSLSocketFactory(new TrustAllStrategy(), SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            SchemeRegistry sReg = new SchemeRegistry();
            sReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            sReg.register(new Scheme("https", sslFactory, 443));
            return new ThreadSafeClientConnManager(getParams(),sReg);
        }
    }

    class RequestTask implements Runnable {
        private final int key;
        private final StHttpRequest request;
        private final OnHttpResponseListener listener;
        /**
         * Each task builds its own client, so connections and credentials are never shared between
         * tasks.
         */
        private final DefaultHttpClient httpClient;

        public RequestTask(int key, StHttpRequest request, OnHttpResponseListener listener) {
            this.key = key;
            this.request = request;
            this.listener = listener;
            this.httpClient = new SslAwareClient(isCancelOnExit());

            // These credentials match any host and realm and answer server challenges; the
            // Authorization header in buildRequest is sent regardless of them.
            if(getUserName() != null) {
                httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(getUserName(), getAuthToken()));
            }
        }

        @Override
        public void run() {
            boolean doContinue;

            // Repeats the request, after a pause, while the listener asks for it
            do {
                Response response = null;
                StHttpResult result = StHttpResult.RESULT_UNKNOWN;
                String message = null;

                try {
                    final HttpUriRequest httpRequest = buildRequest();
                    final HttpResponse httpResponse = httpClient.execute(httpRequest);
                    if(httpResponse != null) {
                        final int statusCode = httpResponse.getStatusLine().getStatusCode();
                        final InputStream inputStream = httpResponse.getEntity().getContent();
                        // RESULT_SUCC only means a reply arrived: a 404 Not Found still yields
                        // RESULT_SUCC, message Not Found and a Response holding 404 and the body
                        // stream.
                        result = StHttpResult.RESULT_SUCC;
                        message = httpResponse.getStatusLine().getReasonPhrase();
                        response = new Response(statusCode, inputStream);
                    }
                }
                catch(Throwable tr) {
                    tr.printStackTrace();
                    // Any failure, including buildRequest's IllegalArgumentException or a network
                    // error, leaves response null; resultOf maps it to a result and message holds
                    // the exception text.
                    result = resultOf(tr);
                    message = tr.toString();
                }
                finally {
                    logger.debug("HttpRequest:" + request + ", Sequence:" + key + " - " + (response!=null?response.getStatusCode():null) + " (" + result + ")");
                    // Calling from finally means the listener runs once per attempt, on success or
                    // failure; a null listener stops the loop after the first attempt.
                    doContinue = (listener != null) ? listener.onResponse(key, result, message, response) : false;
                }
                if(doContinue) {
                    try {
                        // The request timeout doubles as the pause before the next attempt; an
                        // interrupt exits the loop and still reaches the shutdown below.
                        Thread.sleep(request.getTimeoutMs());
                    } catch (InterruptedException e) {
                        break;
                    }
                }

            } while (doContinue);
            // This closes the task's connections after the last attempt, so a listener must read
            // any body stream within its onResponse call.
            httpClient.getConnectionManager().shutdown();
        }

        /**
         * Called on every attempt, so each retry gets a fresh request object and, for POST and
         * PUT, a freshly built entity.
         */
        private HttpUriRequest buildRequest() {
            final StHttpRequest.HttpMethod httpMethod = request.getMethod();
            final HttpRequestBase httpRequest;
            // 15000 ms serves as both the read timeout and the connect timeout below.
            int socketTimeout = 15000;

            switch (httpMethod) {
                case GET:
                    httpRequest = new HttpGet(request.buildUri());
                    break;
                case POST:
                    HttpPost post = new HttpPost(request.buildUri());
                    post.setEntity(request.buildFormEntity());
                    httpRequest = post;
                    break;
                case PUT:
                    HttpPut put = new HttpPut(request.buildUri());
                    put.setEntity(request.buildEntity());
                    httpRequest = put;
                    break;
                case DELETE:
                    httpRequest = new HttpDelete(request.buildUri());
                    break;
                default:
                    throw new IllegalArgumentException("Invalid HTTP method: " + httpMethod);
            }

            httpRequest.addHeader("Accept", "*/*");
            httpRequest.addHeader("User-Agent", request.getUserAgent());
            httpRequest.addHeader("Accept-Language", request.getAcceptLanguage());
            // Basic credentials go out up front in a header, without waiting for a challenge.
            if (request.getBasicAuth() != null) {
                httpRequest.addHeader("Authorization", "Basic " + request.getBasicAuth());
            }
            if (request.getReferer() != null) {
                httpRequest.addHeader("Referer", request.getReferer());
            }
            if (request.getConnection() != null) {
                httpRequest.addHeader("Connection", request.getConnection());
            }
            httpRequest.getParams().setParameter("http.socket.timeout", socketTimeout);
            httpRequest.getParams().setParameter("http.connection.timeout", socketTimeout);
            httpRequest.getParams().setParameter("http.tcp.nodelay", Boolean.TRUE);
            httpRequest.getParams().setParameter("http.protocol.cookie-policy", "compatibility");

            // Only the method and URI are traced, never the entity.
            if (logRequestBody) {
                logger.trace(httpRequest.getClass().getSimpleName() + "@" + Integer.toHexString(httpRequest.hashCode()) + ": " + httpRequest.getMethod() + " " + httpRequest.getURI().toString());
            }

            return httpRequest;
        }
    }
}
