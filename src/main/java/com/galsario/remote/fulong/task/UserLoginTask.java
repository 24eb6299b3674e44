/*
 * Verifies a password and then starts a heartbeat with the init code, the token and the interval.
 * A 200 verify reply updates the session's client id, verbose and secure settings from the user's
 * flags. Error statuses record the server's message, and a 500 asks for back-end status instead.
 * There is no mapResult override here, so the outcome, including after a 500, comes from the
 * inherited mapping.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.BeStatusRequest;
import com.galsario.remote.fulong.request.HeartbeatRequest;
import com.galsario.remote.fulong.request.VerifyRequest;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongHeartbeatXML;
import com.galsario.remote.fulong.xml.FulongSystemcrisis;
import com.galsario.remote.fulong.xml.FulongXMLUser;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class UserLoginTask extends FulongTask {
	private String token = null;
	private String password = null;
	private int interval;

	/**
	 * Step numbers passed to sendRequest and matched by the switch. STEP_USER replies have no case
	 * here and go straight to the superclass.
	 */
	private static final int STEP_LOGIN = 1;
	private static final int STEP_USER = 2;
	private static final int STEP_CRISIS = 3;
	
	public UserLoginTask(FulongSettings session, String token, int interval, String password) {
		super(session);
		this.token = token;
		this.interval = interval;
		this.password = password;
	}
	
	@Override
	protected boolean onHttpResponse(int step, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
		switch (step) {
			case 0:
				sendRequest(STEP_LOGIN, new VerifyRequest(getSession(), password));
				break;
			case STEP_LOGIN:
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result) {
					Serializer s = new Persister();
					// Local to each verify reply rather than kept in a field, so no later step
					// reads it.
					boolean oneTimePassword = false;
					
					switch (response.getStatusCode())
					{
					case 200:
						try {
							FulongXMLUser user = s.read(FulongXMLUser.class, response.getStream(), false);
							boolean isSecure = false;
                            List<String> flags = user.getFlags();

                            if (null != flags) {
                                for (String flag : flags) {
                                    if ("ONE_TIME_PASSWORD".equals(flag)) {
                                        oneTimePassword = true;
                                    }
                                    if ("DA_FLOW_201305".equals(flag)) {
                                        isSecure = true;
                                    }
                                }
                            }
							// Session fields are written only when the whole body parses. A
							// failure leaves the previous client id and flags in place.
							FulongSettings session = getSession();
							session.setClientId(user.getSCUUId());
							session.setVerbose(oneTimePassword);
							session.setSecure(isSecure);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Sent after the try block, so the heartbeat request goes out even when
						// the user body could not be parsed. For example, a garbled 200 body still
						// starts the heartbeat.
						sendRequest(STEP_USER, new HeartbeatRequest(getSession(), FulongHeartbeatXML.Code.init, token, interval));
						break;
					// These statuses wait two seconds, re-flagging an interrupt, and then fall
					// through to parse the error body in the branch shared with 417 and 423.
					case 402:
					case 401:
					case 407:
					case 422:
					case 403:
					case 404:
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					case 417:
					case 423:
						try {
							// Flags in the error body are not read here, so an error reply leaves
							// the session settings as they were.
							FulongErrors errors = s.read(FulongErrors.class, response.getStream(), false);
							addErrorMessage(errors.getErrorMsg());
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 500:
						sendRequest(STEP_CRISIS, new BeStatusRequest(getSession()));
						break;
					}
				}
				break;

			case STEP_CRISIS:
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result && 200 == response.getStatusCode()) {
					Serializer s = new Persister();
					try {
						// The status body is parsed and discarded; no error message or field is
						// set from it.
						FulongSystemcrisis crisis = s.read(FulongSystemcrisis.class, response.getStream(), false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
		return super.onHttpResponse(step, result, response);
	}
}
