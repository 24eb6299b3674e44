package com.galsario.remote.fulong.executor;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.auth.d;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.client.methods.h;
import cz.msebera.android.httpclient.client.methods.i;
import cz.msebera.android.httpclient.client.methods.j;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.scheme.f;
import cz.msebera.android.httpclient.conn.ssl.k;
import cz.msebera.android.httpclient.impl.client.r;
import cz.msebera.android.httpclient.impl.conn.tsccm.g;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApacheHttpExecutor extends StHttpExecutor {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");

    /**
     * Each call queues one task through execute(); the task itself handles any repeats.
     */
    @Override
    public void sendRequest(int key, StHttpRequest request, OnHttpResponseListener listener) {
        execute(new RequestTask(key, request, listener));
    }

    class SslAwareClient extends r {
        private k sslFactory;

        public SslAwareClient(boolean insecure) {
            sslFactory = k.a();
        }

        @Override
        protected ClientConnectionManager a() {
            f sReg = new f();
            sReg.a(new cz.msebera.android.httpclient.conn.scheme.c("http", cz.msebera.android.httpclient.conn.scheme.b.a(), 80));
            sReg.a(new cz.msebera.android.httpclient.conn.scheme.c("https", sslFactory, 443));
            return new g(b(),sReg);
        }
    }

    class RequestTask implements Runnable {
        private final int key;
        private final StHttpRequest request;
        private final OnHttpResponseListener listener;
        private final r httpClient;

        public RequestTask(int key, StHttpRequest request, OnHttpResponseListener listener) {
            this.key = key;
            this.request = request;
            this.listener = listener;
            // A new client is built for each task, so tasks never share connection state.
            this.httpClient = new SslAwareClient(isCancelOnExit());

            if(isKeepAlive()) {
                httpClient.K().a(d.e, new UsernamePasswordCredentials(getUserName(), getAuthToken()));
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
                    // The request is rebuilt on every pass, so each repeat reads the current
                    // values from request.
                    final HttpUriRequest httpRequest = buildRequest();
                    final HttpResponse httpResponse = httpClient.b(httpRequest);
                    // With no response, result stays RESULT_UNKNOWN and response stays null when
                    // the listener is called.
                    if(httpResponse != null) {
                        final int statusCode = httpResponse.a().getStatusCode();
                        final InputStream inputStream = httpResponse.b().getContent();
                        result = StHttpResult.RESULT_SUCC;
                        message = httpResponse.a().getReasonPhrase();
                        response = new Response(statusCode, inputStream);
                    }
                }
                catch(Throwable tr) {
                    tr.printStackTrace();
                    result = resultOf(tr);
                    message = tr.toString();
                }
                finally {
                    logger.debug("HttpRequest:" + request + ", Sequence:" + key + " - " + (response!=null?response.getStatusCode():null) + " (" + result + ")");
                    // This runs in finally, so the listener hears once for every attempt. A null
                    // listener means a single attempt.
                    doContinue = (listener != null) ? listener.onComplete(key, result, message, response) : false;
                }
                if(doContinue) {
                    try {
                        // The pause equals getTimeoutMs(). Zero repeats at once, and a negative
                        // value makes sleep throw IllegalArgumentException out of run.
                        Thread.sleep(request.getTimeoutMs());
                    } catch (InterruptedException e) {
                        // An interrupt during the pause ends the loop without a further attempt or
                        // listener call.
                        break;
                    }
                }

            } while (doContinue);
        }

        private HttpUriRequest buildRequest() {
            final StHttpRequest.HttpMethod httpMethod = request.getMethod();
            final j httpRequest;
            // 15000 ms, so both the connect wait and the socket read wait are capped at 15
            // seconds.
            int socketTimeout = 15000;

            // A null method throws NullPointerException here; run catches it and reports it to the
            // listener.
            switch (httpMethod) {
                case GET:
                    httpRequest = new cz.msebera.android.httpclient.client.methods.d(request.buildUri());
                    break;
                case POST:
                    h post = new h(request.buildUri());
                    post.a(request.buildFormEntity());
                    httpRequest = post;
                    break;
                case PUT:
                    i put = new i(request.buildUri());
                    put.a(request.buildEntity());
                    httpRequest = put;
                    break;
                case DELETE:
                    httpRequest = new cz.msebera.android.httpclient.client.methods.b(request.buildUri());
                    break;
                default:
                    throw new IllegalArgumentException("Invalid HTTP method: " + httpMethod);
            }

            httpRequest.b("Accept", "*/*");
            httpRequest.b("User-Agent", request.getSessionToken());
            httpRequest.b("Accept-Language", request.getReferer());
            // Optional headers are added only when their source value is non-null.
            if (request.getCookie() != null) {
                httpRequest.b("Authorization", "Basic " + request.getCookie());
            }
            if (request.getUserAgent() != null) {
                httpRequest.b("Referer", request.getUserAgent());
            }
            if (request.getContentLanguage() != null) {
                httpRequest.b("Connection", request.getContentLanguage());
            }
            httpRequest.f().setParameter("http.socket.timeout", socketTimeout);
            httpRequest.f().setParameter("http.connection.timeout", socketTimeout);
            httpRequest.f().setParameter("http.tcp.nodelay", Boolean.TRUE);
            httpRequest.f().setParameter("http.protocol.cookie-policy", "compatibility");

            // Trace logging happens only when logRequestBody is set.
            if (logRequestBody) {
                logger.trace(httpRequest.getClass().getSimpleName() + "@" + Integer.toHexString(httpRequest.hashCode()) + ": " + httpRequest.e_() + " " + httpRequest.k().toString());
            }

            return httpRequest;
        }
    }
}
