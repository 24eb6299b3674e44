/*
 * Base for request sequences against the server, where a subclass's onHttpResponse works as a
 * state machine keyed by request code. start calls the handler directly with code 0 and no
 * response, and the subclass sends the next request with sendRequest, which marks the code pending
 * and hands it to an HTTP executor. Each reply returns through httpListener. It runs the handler,
 * drops the code once the handler returns false, maps the transport result and status to an error
 * number, and tells the listener whether anything is still pending.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.ApacheHttpExecutor;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.BaseRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FulongTask {

    /**
     * ERROR_NONE and ERROR_CANCELED share the values 0 and 1 with ERROR_UNKNOWN and
     * ERROR_CANCELED_ALT; the second group is the range that mapResult and mapHttpStatus return.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_CANCELED = 1;

    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_CANCELED_ALT = 1;
    public static final int ERROR_OK = 2;
    public static final int ERROR_AUTH = 3;
    public static final int ERROR_PAYMENT = 4;
    public static final int ERROR_NOT_ACCEPTABLE = 5;
    public static final int ERROR_PROXY_AUTH = 6;
    public static final int ERROR_TIMEOUT = 7;
    public static final int ERROR_OTHER = 8;
    public static final int ERROR_SERVER = 9;
    public static final int ERROR_CONFLICT_ALT = 10;
    public static final int ERROR_CERT_EXPIRED = 11;
    public static final int ERROR_CERT_UNTRUSTED = 12;
    public static final int ERROR_CERT_INVALID = 13;
    public static final int ERROR_CONFLICT = 14;
    public static final int ERROR_NOT_FOUND = 15;

    private static final Logger LOG = LoggerFactory.getLogger("ST-Fulong");
    private FulongSettings settings = null;
    private final StHttpExecutor executor;
    /**
     * Last mapped error number. It is written only while a result listener is set, so it stays 0
     * otherwise.
     */
    private int result;
    private boolean canceled = false;
    private TaskResultListener resultListener;
    /**
     * Request codes that were sent and not yet answered by a handler returning false; an empty set
     * means the sequence is finished.
     */
    private HashSet<Integer> pendingRequests = new HashSet<Integer>();
    private List<String> errorMessages;
    /**
     * Hears each reply through onHttpResponse. A RetryTask puts itself here on the task it wraps.
     */
    FulongTask responseHandler = this;

    public FulongSettings getSession() {
        return settings;
    }

    protected FulongTask(FulongSettings session) {
        this.settings = session;
        executor = new ApacheHttpExecutor();
        executor.setCancelOnExit(session.isLoggedIn());
    }

    public interface TaskResultListener {
        void onTaskResult(FulongTask task, int result, boolean finished);
    }

    public void start() {
        canceled = false;
        // Code 0 never reaches the executor or the pending set, and the listener is not called for
        // it, so a subclass that sends nothing from case 0 never reports a result.
        onHttpResponse(0, StHttpExecutor.StHttpResult.RESULT_UNKNOWN, null);
    }

    public void cancel() {
        canceled = true;
        if (executor != null)
            executor.cancel();
        if (resultListener != null)
            resultListener.onTaskResult(this, ERROR_CANCELED, true);
    }

    public void setResultListener(TaskResultListener listener) {
        this.resultListener = listener;
    }

    private StHttpExecutor.OnHttpResponseListener httpListener = new StHttpExecutor.OnHttpResponseListener() {
        @Override
        public boolean onResponse(int requestCode, StHttpExecutor.StHttpResult result, String msg, StHttpExecutor.Response response) {
            LOG.trace("FulongTask::onHttpResponse requestCode:" + requestCode + " result:" + result +
                    " message:<" + msg + "> response:" + response);
            // Replies go to responseHandler, which is this task unless another task has taken its
            // place, while the pending codes, the result and the listener stay on this task.
            boolean ret = responseHandler.onHttpResponse(requestCode, result, response);
            // A handler returns true to keep its code pending. The base handler returns false, so
            // subclasses that return its value release the code.
            if (ret == false) {
                pendingRequests.remove(requestCode);
            }
            if (resultListener != null) {
                FulongTask.this.result = mapResult(result, response);
                // Evaluated after the handler ran, so a request sent from inside it keeps the set
                // non-empty. For example, with {1} pending, the handler sends 2, then 1 is removed
                // and finished is false.
                resultListener.onTaskResult(FulongTask.this, FulongTask.this.result, pendingRequests.isEmpty());
            }
            return ret;
        }
    };

    protected boolean onHttpResponse(int requestCode, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
        return false;
    }

    protected void sendRequest(int requestCode, BaseRequest req) {
        LOG.debug("HttpRequest:" + req + ", (" + req.getUrl() + "), Sequence:" + requestCode + " +");
        if (canceled)
            return;
        // Added before the executor call so the code is pending by the time its reply is handled.
        pendingRequests.add(requestCode);
        executor.sendRequest(requestCode, req, httpListener);
    }

    protected void setErrorMessages(List<String> errorMsg) {
        errorMessages = errorMsg;
    }

    /**
     * Appends instead of replacing; a null list is ignored and the list is created on first use.
     */
    protected void addErrorMessage(List<String> errorMsg) {
        if (errorMsg == null)
            return;
        if (errorMessages == null)
            errorMessages = new ArrayList<String>();
        errorMessages.addAll(errorMsg);
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public int getResult() {
        return result;
    }

    protected int mapResult(StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
        int errorNo = ERROR_UNKNOWN;
        switch (result) {
            case RESULT_SUCC:
                // Only a successful transport reads the HTTP status, so response may be null for
                // other results. Results without a case, such as RESULT_UNKNOWN, give
                // ERROR_UNKNOWN 0.
                errorNo = mapHttpStatus(response.getStatusCode());
                break;
            case RESULT_TIMEOUT:
                errorNo = ERROR_TIMEOUT;
                break;
            case RESULT_CERT_UNTRUST:
                errorNo = ERROR_CERT_UNTRUSTED;
                break;
            case RESULT_CERT_INVALID:
                errorNo = ERROR_CERT_INVALID;
                break;
            case RESULT_CERT_EXPIRED:
                errorNo = ERROR_CERT_EXPIRED;
                break;
        }
        return errorNo;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s@%d", this.getClass().getSimpleName(), this.hashCode());
    }

    protected int mapHttpStatus(int code) {
        int errorNo = ERROR_UNKNOWN;
        // For example, 401, 403 and 404 all give ERROR_AUTH 3, 423 gives 10, and any unlisted
        // status, such as 201 or 422, gives ERROR_OTHER 8.
        switch (code) {
            case 200:
                errorNo = ERROR_OK;
                break;
            case 402:
                errorNo = ERROR_PAYMENT;
                break;
            case 403:
            case 401:
            case 404:
                errorNo = ERROR_AUTH;
                break;
            case 406:
                errorNo = ERROR_NOT_ACCEPTABLE;
                break;
            case 407:
                errorNo = ERROR_PROXY_AUTH;
                break;
            case 408:
                errorNo = ERROR_TIMEOUT;
                break;
            case 409:
                errorNo = ERROR_CONFLICT;
                break;
            case 500:
                errorNo = ERROR_SERVER;
                break;
            case 423:
                errorNo = ERROR_CONFLICT_ALT;
                break;
            default:
                errorNo = ERROR_OTHER;
                break;
        }
        return errorNo;
    }

}
