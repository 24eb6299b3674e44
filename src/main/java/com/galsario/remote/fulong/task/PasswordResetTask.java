/*
 * Sends a single remote-wake request for an email address. On 401, 403 or 404 replies it records
 * the error message from the response body before deferring to the inherited handler.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.RemoteWakeRequest;
import com.galsario.remote.fulong.xml.FulongErrors;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class PasswordResetTask extends FulongTask{

	private String email;
	
	public PasswordResetTask(FulongSettings session, String email) {
		super(session);
		this.email = email;
	}

	@Override
	protected boolean onHttpResponse(int step, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
		switch (step) {
			case 0:
				sendRequest(1, new RemoteWakeRequest(getSession(), email));
				break;
			case 1:
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result)
				{
					switch (response.getStatusCode())
					{
						case 200:
							break;
						case 401:
						case 403:
						case 404:
							// The error body is parsed only for these statuses, and a parse
							// failure is printed without adding a message. Other statuses,
							// including 200, add nothing.
							Serializer s = new Persister();
							try {
								FulongErrors errors = s.read(FulongErrors.class, response.getStream(), false);
								addErrorMessage(errors.getErrorMsg());
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
					}
				}
				break;
		}
		
		return super.onHttpResponse(step, result, response);
	}

}
