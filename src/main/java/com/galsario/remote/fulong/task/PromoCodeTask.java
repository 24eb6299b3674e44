/*
 * Requests the promo code for a numeric promo id in one step and keeps the code taken from the
 * returned promo event. Bodies with status 200 or 416 are both parsed as a promo event. Bodies
 * with 401, 403 or 404 are parsed as errors whose message is recorded, and 422 only pauses.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.GetPromoCodeRequest;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongXMLPromoCode;
import com.galsario.remote.fulong.xml.FulongXMLPromoEvent;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class PromoCodeTask extends FulongTask {

	/**
	 * The -1 initializer is always replaced by the constructor argument.
	 */
	private int promoId = -1;
	private FulongXMLPromoCode promoCode;

	public PromoCodeTask(FulongSettings session, int promoId) {
		super(session);
		this.promoId = promoId;
	}
	
	@Override
	protected boolean onHttpResponse(int step, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
		switch (step) {
			case 0:
				sendRequest(1, new GetPromoCodeRequest(getSession(), promoId));
				break;
				
			case 1:
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result)
				{
					Serializer s = new Persister();

					switch (response.getStatusCode()) {
						case 200:
						case 416:
							try {
								FulongXMLPromoEvent event = s.read(FulongXMLPromoEvent.class, response.getStream(), false);
								// promoCode stays null if the event is missing or the body cannot
								// be parsed.
								if (null != event) {
									promoCode = event.getPromoCode();
								}
							}catch(Exception e) {
								e.printStackTrace();
							}
                            break;
						// After recording the error, these statuses fall through into the 422
						// branch. Each of them therefore waits two seconds before the inherited
						// handler runs, and an interrupt is re-flagged rather than lost.
						case 401:
						case 403:
						case 404:
							try{
								FulongErrors errors = s.read(FulongErrors.class, response.getStream(), false);
								addErrorMessage(errors.getErrorMsg());
							} catch (Exception e) {
								e.printStackTrace();
							}
						case 422:
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            break;
					}	
				}
		}
		return super.onHttpResponse(step, result, response);
	}
	
	public FulongXMLPromoCode getPromoCode() {return promoCode;}
	public int getPromoId() {return promoId;}
}
