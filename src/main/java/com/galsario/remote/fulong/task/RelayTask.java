/*
 * Fetches relay information with one request and, on a 200 reply, parses it for getRelay.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.RelayRequest;
import com.galsario.remote.fulong.xml.FulongRelayXML;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class RelayTask extends FulongTask {

	private FulongRelayXML relay;
	
	public RelayTask(FulongSettings session) {
		super(session);
	}

    @Override
	protected boolean onHttpResponse(int step, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
		switch (step) {
			case 0:
				sendRequest(1, new RelayRequest(getSession()));
				break;
			case 1:
				// A transport failure, a non-200 reply or an unparsable body leaves relay null, so
				// callers of getRelay must handle null.
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result && 
						200 == response.getStatusCode()) {
					Serializer s = new Persister();
					try {
						relay = s.read(FulongRelayXML.class, response.getStream(), false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
		
		return super.onHttpResponse(step, result, response);
	}

    public FulongRelayXML getRelay() { return relay; }
}
