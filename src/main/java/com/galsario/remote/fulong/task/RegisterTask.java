/*
 * Submits registration data (account, code, newsletter choice and referrer) as one init-password
 * request. Error statuses record the server's message and then pause.
 */
package com.galsario.remote.fulong.task;

import android.os.SystemClock;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.InitPasswordRequest;
import com.galsario.remote.fulong.xml.FulongErrors;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class RegisterTask extends FulongTask {
	
	private String account;
	private String code;
	private String referrer;
	private boolean newsletter;

	public RegisterTask(FulongSettings session, String account, String code, boolean newsletter, String referrer) {
		super(session);
		this.account = account;
		this.code = code;
		this.referrer = referrer;
		this.newsletter = newsletter;
	}
	
	@Override
	protected boolean onHttpResponse(int step, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
		switch (step) {
			case 0:
				sendRequest(1, new InitPasswordRequest(getSession(), account, code, newsletter, referrer));
				break;
			case 1:
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result)
				{
					switch (response.getStatusCode())
					{
						// 200 adds nothing. Statuses not listed, such as 500, neither record a
						// message nor pause.
						case 200:
							break;
						// For each listed status the error body is parsed and then the thread
						// pauses two seconds with SystemClock.sleep, which keeps waiting through
						// interrupts. A parse failure still gets the pause.
						case 401:
						case 406:
						case 403:
						case 404:
						case 422:
						case 423:
							Serializer s = new Persister();
							try {
								FulongErrors errors = s.read(FulongErrors.class, response.getStream(), false);
								addErrorMessage(errors.getErrorMsg());
							} catch (Exception e) {
								e.printStackTrace();
							}
							SystemClock.sleep(2000);
							break;
					}
				}
				break;
		}
		
		return super.onHttpResponse(step, result, response);
	}
	
}
