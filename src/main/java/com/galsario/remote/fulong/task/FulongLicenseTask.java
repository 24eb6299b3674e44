/*
 * Checks an activation code for an email and turns the reply status into one of three outcomes: a
 * parsed license on 200, a parsed promo event on 416, or error messages stored in the base task on
 * 401, 403 and 404. Start runs case 0, which sends request code 1, and all parsing happens when
 * that reply arrives. The 401, 403, 404 and 422 branches block the calling thread for two seconds
 * before the base class reports the result. Callers read the license or promo event afterwards;
 * each stays null when its status did not occur or parsing failed.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.CheckActivationCodeRequest;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongXMLLicense;
import com.galsario.remote.fulong.xml.FulongXMLPromoEvent;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FulongLicenseTask extends FulongTask {

    private String email = null;
    private FulongXMLLicense license;
    private FulongXMLPromoEvent promoEvent;

    public FulongLicenseTask(FulongSettings session, String email) {
        super(session);
        this.email = email;
    }

    @Override
    protected boolean onHttpResponse(int seq,
                                     StHttpExecutor.StHttpResult result,
                                     StHttpExecutor.Response response) {

        switch (seq) {
            case 0:
                sendRequest(1, new CheckActivationCodeRequest(getSession(), email));
                break;
            case 1:
                // Transport failures such as timeouts skip parsing, but the base class still maps
                // the result and reports completion.
                if (result == StHttpExecutor.StHttpResult.RESULT_SUCC) {
                    Serializer ser = new Persister();
                    switch (response.getStatusCode()) {
                        case 200:
                            try {
                                license = ser.read(FulongXMLLicense.class, response.getStream(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 401:
                        case 403:
                        case 404:
                            List<String> errorMessage = null;
                            try {
                                FulongErrors errors = ser.read(FulongErrors.class, response.getStream(), false);
                                errorMessage = errors.getErrorMsg();
                                // Replaces, rather than appends to, any error list kept by the
                                // base task.
                                setErrorMessages(errorMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // falls through: 422 only waits, without reading the errors
                        case 422:
                            try {
                                // Sleeps on whatever thread delivers the reply, so the result
                                // callback in the base class is delayed by two seconds.
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                            }
                            break;
                        case 416:
                            try {
                                promoEvent = ser.read(FulongXMLPromoEvent.class, response.getStream(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                }
                break;

        }
        return super.onHttpResponse(seq, result, response);
    }

    /**
     * Set only by a 416 reply that parsed.
     */
    public FulongXMLPromoEvent getPromoEvent() {
        return promoEvent;
    }

    public FulongXMLLicense getLicense() {
        return license;
    }

    public String getEmail() {
        return email;
    }
}
