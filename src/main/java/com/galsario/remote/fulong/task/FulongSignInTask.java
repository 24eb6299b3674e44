/*
 * Activates a device with email, password and device name, and changes how some HTTP statuses
 * become result codes. Start runs case 0, which sends request code 1. On a 401 or 422 reply the
 * error list is parsed into the base task and the thread sleeps two seconds; other statuses are
 * not parsed. mapHttpStatus replaces three statuses with sign-in codes and keeps the base mapping
 * for the rest.
 */
package com.galsario.remote.fulong.task;

import android.os.SystemClock;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.ActivateRequest;
import com.galsario.remote.fulong.xml.FulongErrors;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FulongSignInTask extends FulongTask {

    /**
     * These continue the base error numbering: 15 equals ERROR_NOT_FOUND, while 16 and 17 lie past
     * every base constant.
     */
    public static final int STATUS_NOT_FOUND   = 15;
    public static final int STATUS_FORBIDDEN   = 16;
    public static final int STATUS_ACCEPTED = 17;

    private String email;
    private String password;
    private String deviceName;

    public FulongSignInTask(FulongSettings session, String email,
                            String password, String deviceName) {
        super(session);
        this.email = email;
        this.password = password;
        this.deviceName = deviceName;
    }

    @Override
    protected boolean onHttpResponse(int seq, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {

        switch (seq) {
            case 0 :
                sendRequest(1, new ActivateRequest(getSession(), email, password, deviceName));
                break;

            case 1:
                if(StHttpExecutor.StHttpResult.RESULT_SUCC == result){
                    int status = response.getStatusCode();
                    switch(status){
                        case 401:
                        case 422:
                            Serializer ser = new Persister();
                            List<String> errorMessage = null;
                            try {
                                FulongErrors errors = ser.read(FulongErrors.class, response.getStream(), false);
                                errorMessage = errors.getErrorMsg();
                                setErrorMessages(errorMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // SystemClock.sleep waits the full time and ignores interruption,
                            // unlike the Thread.sleep used in the other tasks.
                            SystemClock.sleep(2000);
                            break;
                    }

                }
                break;
        }
        return super.onHttpResponse(seq, result, response);
    }

    @Override
    protected int mapHttpStatus(int code) {
        // The base mapping is taken first and replaced only for 404, 403 and 202. For example,
        // 202, which the base maps to ERROR_OTHER 8, becomes 17, while 401 still gives ERROR_AUTH
        // 3.
        int errno = super.mapHttpStatus(code);
        switch (code) {
            case 404:
                errno = STATUS_NOT_FOUND;
                break;
            case 403:
                errno = STATUS_FORBIDDEN;
                break;
            case 202:
                errno = STATUS_ACCEPTED;
                break;
        }
        return errno;
    }
}
