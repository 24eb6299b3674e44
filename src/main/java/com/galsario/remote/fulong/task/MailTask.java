/*
 * Sends one delete request for the given target and returns the inherited handler's result.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.DeleteRmsrsRequest;

public class MailTask extends FulongTask {

	private String target;
	
	public MailTask(FulongSettings session, String target) {
		super(session);
		this.target = target;
	}

	@Override
	protected boolean onHttpResponse(int step, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
		switch (step) {
			case 0:
				sendRequest(1, new DeleteRmsrsRequest(getSession(), target));
				break;
			case 1:
				// A 200 reply and every other status are treated alike here; mapping the outcome
				// is left to the superclass.
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result)
				{
					switch (response.getStatusCode())
					{
						case 200:
							break;
					}
				}
				break;
		}
		
		return super.onHttpResponse(step, result, response);
	}

}
