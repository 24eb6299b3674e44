/*
 * Submits an event id through the use-promo-code request in one step and stores the returned promo
 * event. Replies with status 200 or 416 are parsed as the event, and 401, 403 and 404 add the
 * server's error message.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.UsePromoCodeRequest;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongXMLPromoEvent;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class PromoEventLookupTask extends FulongTask {

	private FulongXMLPromoEvent promoEvent;	
	/**
	 * Kept after the request so callers can match the result to its id through getEventId.
	 */
	private String eventId = null;

	public PromoEventLookupTask(FulongSettings session, String eventId) {
		super(session);
		this.eventId = eventId;
	}

	@Override
	protected boolean onHttpResponse(int step, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
		switch (step) {
			case 0:
				sendRequest(1, new UsePromoCodeRequest(getSession(), eventId));
				break;
				
			case 1:
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result)
				{
					Serializer s = new Persister();

					switch (response.getStatusCode()) {
						case 200:
						case 416:
							try {
								// On a parse failure, promoEvent stays null and only a stack trace
								// is printed.
								promoEvent = s.read(FulongXMLPromoEvent.class, response.getStream(), false);
							}catch(Exception e) {
								e.printStackTrace();
							}
                            break;
						// These statuses fall through into the 422 branch, so each one sleeps two
						// seconds on the calling thread after the error is recorded.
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

	public FulongXMLPromoEvent getPromoEvent() { return promoEvent; }
	public String getEventId() { return eventId; }
}
