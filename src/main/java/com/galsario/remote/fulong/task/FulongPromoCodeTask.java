/*
 * Submits a purchase form built from the name, email, company, phone, country, region, language,
 * promo tag and referral code given to the constructor, and extracts the promo code from the
 * reply. Start runs case 0, which sends request code 1. On a 200 reply the body is parsed as a
 * promo event and its promo code is kept. On 401, 403, 404 or 422 the error list is parsed into
 * the base task and the thread waits two seconds. Other statuses are only mapped by the base
 * class.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.PurchaseRequest;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongXMLPromoCode;
import com.galsario.remote.fulong.xml.FulongXMLPromoEvent;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FulongPromoCodeTask extends FulongTask{

    /**
     * All form fields are stored as given, nulls included, and passed unchanged to PurchaseRequest
     * in the first step.
     */
    private String name = null;
    private String email = null;
    private String company = null;
    private String phone = null;
    private String country = null;
    private String region = null;
    private String language = null;
    private String promoTag = null;
    private FulongXMLPromoCode promoCode;
    private String referralCode = null;

    public FulongPromoCodeTask(FulongSettings session, String name,
                               String email, String company, String phone,
                               String country, String region, String language,
                               String promoTag, String referralCode) {

        super(session);
        this.name = name;
        this.email = email;
        this.company = company;
        this.phone = phone;
        this.country = country;
        this.region = region;
        this.language = language;
        this.promoTag = promoTag;
        this.referralCode = referralCode;
    }

    @Override
    protected boolean onHttpResponse(int seq, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {

        switch(seq) {
            case 0:
                sendRequest(1, new PurchaseRequest(getSession(), name, email, company, phone, country, region, language, promoTag, referralCode));
                break;
            case 1:
                if (result == StHttpExecutor.StHttpResult.RESULT_SUCC) {
                    Serializer ser = new Persister();
                    if (200 == response.getStatusCode()) {
                        try {
                            FulongXMLPromoEvent promoEvent = ser.read(FulongXMLPromoEvent.class, response.getStream(), false);
                            // The guard means a missing event leaves promoCode as it was.
                            if (promoEvent != null) {
                                promoCode = promoEvent.getPromoCode();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        switch (response.getStatusCode()) {
                            case 401:
                            case 403:
                            case 404:
                            // Unlike the license and promo event tasks, 422 here also reads the
                            // error body before waiting.
                            case 422:
                                List<String> errorMessage = null;
                                try {
                                    FulongErrors errors = ser.read(FulongErrors.class, response.getStream(), false);
                                    errorMessage = errors.getErrorMsg();
                                    setErrorMessages(errorMessage);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // The two second pause runs before this method returns, so the
                                    // base result callback is delayed by it.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e1) {
                                }

                                break;
                        }
                    }

                }
                break;
        }

        return super.onHttpResponse(seq, result, response);
    }

    /**
     * Null unless a 200 reply parsed into an event that carries a promo code.
     */
    public FulongXMLPromoCode getPromoCode() {
        return promoCode;
    }
}
