/*
 * Sends a single heartbeat request carrying the given code, token and timeout, then leaves its
 * reply to the inherited handler.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.HeartbeatRequest;
import com.galsario.remote.fulong.xml.FulongHeartbeatXML;

public class HeartbeatTask extends FulongTask {
	
	private FulongHeartbeatXML.Code code;
	private int timeout;
	private String token;
	
	public HeartbeatTask(FulongSettings session, FulongHeartbeatXML.Code code, String token, int timeout) {
		super(session);
		this.code = code;
		this.timeout = timeout;
		this.token = token;
	}

	@Override
	protected boolean onHttpResponse(int step, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
		switch (step) {
			case 0:
				// The reply comes back as step 1, which has no case here and goes straight to the
				// superclass.
				sendRequest(1, new HeartbeatRequest(getSession(), code, token, timeout));
				break;
		}
		
		return super.onHttpResponse(step, result, response);
	}
	
}
