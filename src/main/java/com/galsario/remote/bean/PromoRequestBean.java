/*
 * Holds the result string, title and text of a promo request's reply, plus a name set separately.
 * isRequestSucc and isRequestConsumed classify the result by comparing it, ignoring case, with
 * fixed code strings.
 */
package com.galsario.remote.bean;

import com.galsario.remote.fulong.xml.FulongXMLPromoEvent;

import java.io.Serializable;

public class PromoRequestBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only setPromoName sets this field; the event constructor leaves it null.
	 */
	private String promoName;
	public String promoResult;
    public String promoTitle;
    public String promoMsg;
    
    private final String PROMO_82000 = "82000";
	private final String PROMO_84045 = "84045";
	private final String PROMO_84035 = "84035";
	private final String PROMO_84165 = "84165";
	private final String PROMO_84034 = "84034";
	private final String PROMO_84161 = "84161";
	private final String PROMO_84162 = "84162";
	private final String PROMO_85030 = "85030";
	private final String PROMO_84036 = "84036";
	private final String PROMO_84042 = "84042";
    

    public PromoRequestBean() {
    	promoResult = null;
    	promoTitle = null;
    	promoMsg = null;
    }
    
    /**
     * event.getMessage() must be non-null, because title and text are both read from it.
     */
    public PromoRequestBean(FulongXMLPromoEvent event) {
    	promoResult = event.getResult();
    	promoTitle = event.getMessage().getTitle();
    	promoMsg = event.getMessage().getText();
    }
    
    public void setPromoName(String name) {
    	this.promoName = name;
    }
    
    public String getPromoName() {
    	return this.promoName;
    }
    
    public boolean isRequestSucc() {
		return PROMO_82000.equalsIgnoreCase(promoResult);
	}
	
	/**
	 * Ten codes, including the success code. Every successful request therefore also counts as
	 * consumed. The set contains all six codes that PromoCodeBean.isRequestConsumed checks.
	 */
	public boolean isRequestConsumed() {
		return PROMO_82000.equalsIgnoreCase(promoResult)
				|| PROMO_84045.equalsIgnoreCase(promoResult)
				|| PROMO_84035.equalsIgnoreCase(promoResult)
				|| PROMO_84165.equalsIgnoreCase(promoResult)
				|| PROMO_84034.equalsIgnoreCase(promoResult)
				|| PROMO_84161.equalsIgnoreCase(promoResult)
				|| PROMO_84162.equalsIgnoreCase(promoResult)
				|| PROMO_85030.equalsIgnoreCase(promoResult)
				|| PROMO_84036.equalsIgnoreCase(promoResult)
				|| PROMO_84042.equalsIgnoreCase(promoResult);
	}
}
