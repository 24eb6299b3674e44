/*
 * Fetches the streamer list for an account and, when the reply's options ask for it, the policy,
 * storing the parsed results for the getters. Step 0 sends the servers request. A 200 reply is
 * parsed into streamers and options, and a policy request follows only when skipPolicy is false
 * and the update-policy option equals 1. Error replies record the server's message. The policy
 * step derives the save-password, frame-rate and idle values.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.GetPolicyRequest;
import com.galsario.remote.fulong.request.ServersRequest;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongOptions;
import com.galsario.remote.fulong.xml.FulongPolicy;
import com.galsario.remote.fulong.xml.FulongStreamers;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LoginTask extends FulongTask {
	
	private static final int STEP_STREAMERS     = 1;
	private static final int STEP_OPTIONS       = 2;
	private static final int STEP_POLICY        = 3;
	
	private FulongStreamers streamers;
	private FulongOptions options;
	private FulongPolicy policy;
	
	/**
	 * Set by the constructor. When true, the policy step is never requested, so policy and the
	 * derived fields keep their defaults.
	 */
	private boolean skipPolicy;
	private String account;
	private boolean savePassword;
	
	/**
	 * Both stay 0 until a policy reply is parsed.
	 */
	private int frameRate;
	private int sessionIdle;
	
	public LoginTask(FulongSettings session, String account, boolean skipPolicy) {
		super(session);
		this.account = account;
		this.skipPolicy = skipPolicy;
	}
	
	@Override
	protected boolean onHttpResponse(int step, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
		switch (step) {
			case 0:
				sendRequest(STEP_STREAMERS, new ServersRequest(getSession(), account));
				break;
				
			case STEP_STREAMERS:
				if ( StHttpExecutor.StHttpResult.RESULT_SUCC == result) {
					Serializer s = new Persister();
					
					switch (response.getStatusCode())
					{
						case 200:
							try {
								streamers = s.read(FulongStreamers.class, response.getStream(), false);
								options = streamers.getOptions();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// options is null if the body failed to parse or carried no options,
							// and then no policy request is sent.
							if (!skipPolicy && null != options && (1 == options.getUpdatePolicy())) {
								sendRequest(STEP_POLICY, new GetPolicyRequest(getSession()));
							}
							break;
						
						case 401:
						case 403:
						case 404:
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
				
			case STEP_POLICY:
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result && 200 == response.getStatusCode()) {
					Serializer s = new Persister();
					
					try {
						policy = s.read(FulongPolicy.class, response.getStream(), false);
						// Any nonzero value counts as true; for example, 2 gives savePassword
						// true.
						savePassword = (0 == policy.getSavePassword()) ? false : true;
						frameRate = policy.getFrameRate();
						sessionIdle = policy.getSessionIdle();
					} catch (Exception e) {
						// A failed read leaves policy and all three derived fields at their
						// earlier values.
						e.printStackTrace();
					}
				}
				break;
				
		}
		
		return super.onHttpResponse(step, result, response);
	}

	public FulongStreamers getStreamers() { return streamers; }
	public FulongOptions getOptions() { return options; }
	public FulongPolicy getPolicy() { return policy; }
	public boolean getSavePassword() { return savePassword; }
	public int getFrameRate() { return frameRate; }
	public int getSessionIdle() { return sessionIdle; }
	
}
