/*
 * Redeems an activation code and keeps the promo event the server returns. Start runs case 0,
 * which sends request code 1. A 200 or 416 reply is parsed as a promo event. 401, 403 and 404
 * store the parsed error list in the base task and then fall into the two second wait shared with
 * 422. getPromoMessage gives the event's message text without throwing.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.UseActivationCodeRequest;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongXMLPromoEvent;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FulongPromoEventTask extends FulongTask{

    private String code = null;
    private FulongXMLPromoEvent promoEvent;
    public FulongPromoEventTask(FulongSettings session, String code) {
        super(session);
        this.code = code;
    }

    @Override
    protected boolean onHttpResponse(int seq,
                                     StHttpExecutor.StHttpResult result,
                                     StHttpExecutor.Response response) {

        switch (seq) {
            case 0:
                sendRequest(1, new UseActivationCodeRequest(getSession(), code));
                break;
            case 1:
                // Parsing is skipped on transport failure, leaving promoEvent as it was.
                if (result == StHttpExecutor.StHttpResult.RESULT_SUCC) {
                    Serializer ser = new Persister();
                    switch (response.getStatusCode()) {
                        case 200:
                        // A 416 body is parsed with the same class as a 200 body.
                        case 416:
                            try {
                                promoEvent = ser.read(FulongXMLPromoEvent.class, response.getStream(), false);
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
                                setErrorMessages(errorMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // falls through: 422 only waits, without reading the errors
                        case 422:
                            try {
                                // Blocks the thread handling the reply for two seconds before the
                                // base class reports the result.
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                            }
                            break;
                    }

                }
                break;

        }
        return super.onHttpResponse(seq, result, response);
    }

    public FulongXMLPromoEvent getPromoEvent() {
        return promoEvent;
    }

    /**
     * Returns null when there is no event or when reading the message text throws, for example
     * when the event has no message object.
     */
    public String getPromoMessage(){
        try{
            if(promoEvent != null)
                return promoEvent.getMessage().getText();
        }catch(Exception e){

        }
        return null;
    }

    public String getCode(){
        return code;
    }
}
