/*
 * Base for HTTP executors. A subclass implements sendRequest, runs its work through execute on a
 * cached thread pool shared by all instances, and reports back through OnHttpResponseListener with
 * a StHttpResult, a message and a Response. resultOf turns a caught Throwable into one of those
 * results by walking its cause chain. configure and setCancelOnExit store per-instance settings
 * that subclasses read back through the protected getters. The static log flags switch body
 * tracing for every executor at once; Response reads logResponseBody when it is constructed, so
 * the flag must be set before a response arrives.
 */
package com.galsario.remote.fulong.executor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StHttpExecutor {

    /**
     * Outcome categories handed to listeners; resultOf can return every value except RESULT_SUCC,
     * which is left to subclasses.
     */
    public enum StHttpResult {
        RESULT_UNKNOWN,
        RESULT_SUCC,
        RESULT_FAILED,
        RESULT_TIMEOUT,
        RESULT_CERT_UNTRUST,
        RESULT_CERT_INVALID,
        RESULT_CERT_EXPIRED,
    }

    public static class Response {
        private int statusCode;
        private InputStream stream;

        public Response(int statusCode, InputStream body) {
            this.statusCode = statusCode;
            this.stream = body;

            // When response-body logging is on, the stream is replaced by an in-memory copy made
            // by readAndTrace. If making that copy throws, the error is printed and the field
            // keeps the original stream reference.
            if (logResponseBody && stream != null) {
                try {
                    stream = readAndTrace(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public int getStatusCode() {
            return statusCode;
        }

        public InputStream getStream() {
            return stream;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("<").append(Integer.toHexString(hashCode()));
            sb.append(" mStatusCode:" + statusCode);
            sb.append(" mStream:" + stream);
            sb.append(">");
            return sb.toString();
        }

        /**
         * Reads the whole body as UTF-8 line by line, trims each line and ends it with a newline,
         * logs the text at trace level and returns it as a new byte stream. The caller therefore
         * reads the trimmed text rather than the raw bytes: the body "  <a>\r\n  <b>" comes back
         * as "<a>\n<b>\n".
         */
        private InputStream readAndTrace(InputStream stream) throws IOException {
            BufferedReader r = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                builder.append(line.trim() + "\n");
            }

            log.trace(builder.toString());
            return new ByteArrayInputStream(builder.toString().getBytes());
        }
    }

    public interface OnHttpResponseListener {
        /**
         * Http Response callback
         *
         * @param requestCode The requestCode passed in {@link StHttpExecutor#sendRequest(int, StHttpRequest, OnHttpResponseListener)}
         * @param result      The result for request
         * @param message     The message for the result
         * @param response    The response returned from server
         */
        boolean onResponse(int requestCode, StHttpResult result, String message, Response response);
    }

    private static final Logger log = LoggerFactory.getLogger("ST-Fulong");

    /**
     * Shared by every executor instance; a cached pool starts a new thread when none is idle, so
     * concurrent requests do not queue behind each other.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();
    private boolean cancelOnExit = false;
    private boolean keepAlive = false;
    private String userName;
    private String authToken;
    /**
     * Future of the most recent execute call only; an earlier task is no longer reachable once a
     * new one is submitted.
     */
    private Future<?> task;
    protected static boolean logRequestBody;
    protected static boolean logResponseBody;

    public void setCancelOnExit(boolean cancelOnExit) {
        this.cancelOnExit = cancelOnExit;
    }

    /**
     * The enableConnectionMonitor flag is stored as keepAlive and read by subclasses through
     * isKeepAlive.
     */
    public void configure(boolean enableConnectionMonitor, String username, String authToken) {
        this.keepAlive = enableConnectionMonitor;
        this.userName = username;
        this.authToken = authToken;
    }

    protected boolean isCancelOnExit() {
        return cancelOnExit;
    }

    protected boolean isKeepAlive() {
        return keepAlive;
    }

    protected String getUserName() {
        return this.userName;
    }

    protected String getAuthToken() {
        return this.authToken;
    }

    protected void execute(final Runnable runnable) {
        this.task = threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Any Exception from the runnable is printed here rather than stored in the Future
                // returned by submit.
                try {
                    runnable.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public abstract void sendRequest(int requestCode, StHttpRequest request,
                                     OnHttpResponseListener responseListener);

    /**
     * Interrupts only the latest task started by execute, if there is one.
     */
    public void cancel() {
        // cancel(true) interrupts the worker thread if the task is already running; a task that
        // has not started yet is simply dropped.
        if (this.task != null)
            this.task.cancel(true);
    }

    /**
     * Walks from the given throwable down its cause chain. Each level runs every check in order,
     * and a later match overwrites an earlier one, so the most specific type on the deepest
     * matching level wins. For example, an SSLException is also an IOException, giving
     * RESULT_FAILED and then RESULT_CERT_UNTRUST. An IOException caused by a
     * CertificateExpiredException ends as RESULT_CERT_EXPIRED. A null throwable, or a chain with
     * no matching type, returns RESULT_UNKNOWN.
     */
    protected StHttpResult resultOf(Throwable throwable) {
        StHttpResult result = StHttpResult.RESULT_UNKNOWN;
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException) {
                result = StHttpResult.RESULT_FAILED;
            }

            // Comes after the IOException check because InterruptedIOException, which covers
            // socket timeouts, is a subtype and must override RESULT_FAILED.
            if (cause instanceof InterruptedIOException) {
                result = StHttpResult.RESULT_TIMEOUT;
            }

            if (cause instanceof SSLException ||
                    cause instanceof CertificateException ||
                    cause instanceof CertPathBuilderException ||
                    cause instanceof CertPathValidatorException ||
                    cause instanceof CertStoreException) {
                result = StHttpResult.RESULT_CERT_UNTRUST;
            }

            // CertificateNotYetValidException and CertificateExpiredException extend
            // CertificateException, so these checks follow the generic certificate check in order
            // to refine it.
            if (cause instanceof CertificateNotYetValidException) {
                result = StHttpResult.RESULT_CERT_INVALID;
            }

            if (cause instanceof CertificateExpiredException) {
                result = StHttpResult.RESULT_CERT_EXPIRED;
            }
        }

        return result;
    }

    /**
     * Static, so the setting applies to every executor; Response reads it in its constructor.
     */
    public static void setLogResponseBody(boolean enable) {
        logResponseBody = enable;
    }

    /**
     * Static, so the setting applies to every executor instance at once.
     */
    public static void setLogRequestBody(boolean enable) {
        logRequestBody = enable;
    }
}
