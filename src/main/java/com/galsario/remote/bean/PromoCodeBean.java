/*
 * Holds the outcome of a promo-code request, built from a parsed promo event or filled field by
 * field through the public fields and setters. The event's result string is compared, ignoring
 * case, against fixed result codes: one code marks success and a separate set marks a consumed
 * request. isValid records success at construction and can be overridden later through setIsValid.
 */
package com.galsario.remote.bean;

import com.galsario.remote.fulong.xml.FulongXMLPromoCode;
import com.galsario.remote.fulong.xml.FulongXMLPromoEvent;

import java.io.Serializable;

public class PromoCodeBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public int eventId;
    public String featureName;
    public String eventDeadline;
    public String promoCode;
	public String promoResult;
    public String promoTitle;
    public String promoMsg;
    
    private boolean isValid;
    private String promoPrefKey;
    
    private final String PROMO_82000 = "82000";
    private final String PROMO_84044 = "84044";
	private final String PROMO_84034 = "84034";
	private final String PROMO_84161 = "84161";
	private final String PROMO_84162 = "84162";
	private final String PROMO_85030 = "85030";
	private final String PROMO_84036 = "84036";
	private final String PROMO_84042 = "84042";
    

    public PromoCodeBean() {
    	this.isValid = false;
    }
    
    /**
     * event.getMessage() must be non-null. eventId is forced to 1. Deadline and code stay null
     * when the event carries no promo code element.
     */
    public PromoCodeBean(FulongXMLPromoEvent event) {
    	this.isValid = false;
    	this.eventId = 1;
    	FulongXMLPromoCode code = event.getPromoCode();
    	if (code != null) {
    		eventDeadline = code.getUntil();
    		promoCode = code.getCode();
    	}
    	promoResult = event.getResult();
    	promoTitle = event.getMessage().getTitle();
    	promoMsg = event.getMessage().getText();
		setIsValid(isRequestSucc());
    }
    
    public void setIsValid(boolean valid) {
    	this.isValid = valid;
    }
    
    public boolean getIsValid() {
    	return this.isValid;
    }
    
    public void setPrefKey(String key) {
    	this.promoPrefKey = key;
    }
    
    public String getPrefKey() {
    	return this.promoPrefKey;
    }
    
    public void setEventId(int id) {
        this.eventId = id;
    }
    
    public void setFeatureName(String name) {
    	this.featureName = name;
    }
    
    public boolean isRequestSucc() {
		// The constant is the receiver, so a null promoResult yields false instead of throwing.
		return PROMO_82000.equalsIgnoreCase(promoResult);
	}
	
	/**
	 * Matches any of six result codes. The success code PROMO_82000 is not among them, so a
	 * successful result reports false here.
	 */
	public boolean isRequestConsumed() {
		return PROMO_84034.equalsIgnoreCase(promoResult)
				|| PROMO_84161.equalsIgnoreCase(promoResult)
				|| PROMO_84162.equalsIgnoreCase(promoResult)
				|| PROMO_85030.equalsIgnoreCase(promoResult)
				|| PROMO_84036.equalsIgnoreCase(promoResult)
				|| PROMO_84042.equalsIgnoreCase(promoResult);
	}
}
