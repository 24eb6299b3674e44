/*
 * Sends each request through the platform's HttpsURLConnection on the executor inherited from
 * StHttpExecutor, keeping the same retry contract as the Apache-based executor. sendRequest queues
 * a ConnectionTask. Its run calls openConnection to set headers, timeouts and any body, then reads
 * the status and body stream and passes them to the listener. It repeats after a pause while the
 * listener returns true.
 */
package com.galsario.remote.fulong.executor;

import cz.msebera.android.httpclient.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlConnectionHttpExecutor extends StHttpExecutor {
    private static final Logger logger = LoggerFactory.getLogger("ST-Fulong");

    @Override
    public void sendRequest(int sequenceId, StHttpRequest request, OnHttpResponseListener listener) {
        execute(new ConnectionTask(sequenceId, request, listener));
    }

    class ConnectionTask implements Runnable {
        private final int sequenceId;
        private final StHttpRequest request;
        private final OnHttpResponseListener listener;

        public ConnectionTask(int sequenceId, StHttpRequest request, OnHttpResponseListener listener) {
            this.sequenceId = sequenceId;
            this.request = request;
            this.listener = listener;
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
                    final HttpsURLConnection connection = openConnection();
                    if(connection != null) {
                        // getResponseCode sends the request if it has not gone out yet and blocks
                        // until the status line arrives or the 15000 ms read timeout expires.
                        final int statusCode = connection.getResponseCode();
                        InputStream inputStream;
                        try {
                            // HttpURLConnection throws here for error statuses such as 404, so the
                            // Response then carries the status with a null stream while the result
                            // is still RESULT_SUCC.
                            inputStream = connection.getInputStream();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            inputStream = null;
                        }
                        result = StHttpResult.RESULT_SUCC;
                        message = connection.getResponseMessage();
                        response = new Response(statusCode, inputStream);
                    }
                }
                catch(Throwable tr) {
                    tr.printStackTrace();
                    // A ClassCastException from a non-https URL, the AssertionError from
                    // openConnection and network failures all land here.
                    result = resultOf(tr);
                    message = tr.toString();
                }
                finally {
                    logger.debug("HttpRequest:" + request + ", Sequence:" + sequenceId + " - " + (response!=null?response.getStatusCode():null) + " (" + result + ")");
                    doContinue = (listener != null) ? listener.onResponse(sequenceId, result, message, response) : false;
                }
                if(doContinue) {
                    try {
                        // As in the Apache executor, the request timeout sets the pause between
                        // attempts and an interrupt ends the loop.
                        Thread.sleep(request.getTimeoutMs());
                    } catch (InterruptedException e) {
                        break;
                    }
                }

            } while (doContinue);
        }

        /**
         * Returns a connection whose body has already been written for POST and PUT, so run only
         * needs to read the reply.
         */
        private HttpsURLConnection openConnection() throws IOException {
            URL url;
            try {
                url = request.buildUri().toURL();
            } catch (MalformedURLException e) {
                // AssertionError is an Error, not an IOException, yet run's Throwable catch still
                // reports it through resultOf.
                throw new AssertionError(e);
            }

            // The cast requires an https URL; for http the platform returns a plain
            // HttpURLConnection and the cast throws.
            final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            final int socketTimeout = 15000;

            final StHttpRequest.HttpMethod httpMethod = request.getMethod();

            connection.setRequestMethod(httpMethod.toString());
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("User-Agent", request.getUserAgent());
            connection.setRequestProperty("Accept-Language", request.getAcceptLanguage());
            if (request.getBasicAuth() != null) {
                connection.setRequestProperty("Authorization", "Basic " + request.getBasicAuth());
            }
            connection.setConnectTimeout(socketTimeout);
            connection.setReadTimeout(socketTimeout);

            final boolean isKeepAlive = isKeepAlive();
            switch (httpMethod) {
                case GET:
                case DELETE:
                    // Nothing needs be explicitly done here.
                    break;
                case POST: {
                    final HttpEntity entity = request.buildFormEntity();
                    connection.setDoOutput(true);
                    // Fixed-length mode must be set before getOutputStream; it streams the body
                    // without buffering and sends Content-Length, e.g. 42 for a 42-byte form.
                    connection.setFixedLengthStreamingMode((int) entity.getContentLength());
                    entity.writeTo(connection.getOutputStream());
                    break;
                }
                case PUT: {
                    final HttpEntity entity = request.buildEntity();
                    // Unlike POST, PUT takes its Content-Type from the request.
                    connection.setRequestProperty("Content-Type", request.getContentType());
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode((int) entity.getContentLength());
                    entity.writeTo(connection.getOutputStream());
                    break;
                }
                default:
                    throw new IllegalArgumentException("Invalid http method:" + httpMethod);
            }

            // Only the method and URL are traced, not the body.
            if (logRequestBody) {
                logger.trace(connection.getClass().getSimpleName() + "@" + Integer.toHexString(connection.hashCode()) + ": " + connection.getRequestMethod() + " " + connection.getURL().toString());
            }

            return connection;
        }
    }

}
