/*
 * Runs a sign-in exchange for an email address as a chain of numbered steps, each dispatched
 * through onHttpResponse. Step 0 sends the verify request. A 200 reply updates the shared session
 * settings from the user's flags and moves on to features, and then to policy only when the
 * one-time-password flag was seen. A 500 reply marks a crisis and asks for back-end status, while
 * error replies record the server's message. The crisis and parseFailed fields feed mapResult, and
 * mapHttpStatus swaps in this class's own codes for 404 and 403.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.BeStatusRequest;
import com.galsario.remote.fulong.request.FeaturesRequest;
import com.galsario.remote.fulong.request.GetPolicyRequest;
import com.galsario.remote.fulong.request.VerifyRequest;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongFeatures;
import com.galsario.remote.fulong.xml.FulongPolicy;
import com.galsario.remote.fulong.xml.FulongSystemcrisis;
import com.galsario.remote.fulong.xml.FulongXMLUser;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthTask extends FulongTask {

    /**
     * Task-specific result codes that mapHttpStatus returns in place of the inherited mapping for
     * 404 and 403.
     */
    public static final int ERROR_NOT_FOUND2 = 15;
    public static final int ERROR_FORBIDDEN = 16;

    private final Logger logger = LoggerFactory.getLogger("ST-Fulong");
	
	/**
	 * Step numbers for the chained requests. Each is passed to sendRequest and is matched again by
	 * the switch in onHttpResponse when its reply is handled. Step 0 starts the chain and has no
	 * constant.
	 */
	private static final int STEP_LOGIN         = 1;
	private static final int STEP_FEATURES      = 2;
	private static final int STEP_CRISIS	    = 3;
	private static final int STEP_POLICY        = 4;
	
	/**
	 * Filled from successful features and policy replies. Each stays null if its step never ran,
	 * failed or could not be parsed.
	 */
	private FulongFeatures features;
	private FulongPolicy policy;
	
	/**
	 * Copied from the verify reply's flags and read in the features step to decide whether the
	 * policy request is sent.
	 */
	private boolean oneTimePassword = false;
	/**
	 * Set on a verify 500 and never cleared. Together with parseFailed it forces mapResult to
	 * ERROR_SERVER.
	 */
	private boolean crisis = false;
	/**
	 * Set when the verify 200 body or the features body cannot be parsed. A failed policy or
	 * crisis parse does not set it.
	 */
	private boolean parseFailed = false;
	private String email;
	
	public AuthTask(FulongSettings session, String email) {
		super(session);
		this.email = email;
	}
	
    @Override
	protected boolean onHttpResponse(int step, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
    	
		switch (step) {
			case 0:
				sendRequest(STEP_LOGIN, new VerifyRequest(getSession(), email));
				break;
			case STEP_LOGIN:
				// Transport failures skip all handling here and fall straight to the inherited
				// handler.
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result) {
					Serializer s = new Persister();
					// Shared by the 200 and error branches. It stays false unless the reply lists
					// the ONE_TIME_PASSWORD flag.
					boolean isOneTimePassword = false;
					switch (response.getStatusCode())
					{
					case 200:
						try {
							FulongXMLUser user = s.read(FulongXMLUser.class, response.getStream(), false);
							boolean isSecure = false;
                            List<String> flags = user.getFlags();

                            // A reply with no flags list leaves both flags false, so the session
                            // ends up neither verbose nor secure.
                            if (null != flags) {
                                for (String flag : flags) {
                                    if ("ONE_TIME_PASSWORD".equals(flag)) {
                                        isOneTimePassword = true;
                                    }
                                    if ("DA_FLOW_201305".equals(flag)) {
                                        isSecure = true;
                                    }
                                }
                            }
							// Session fields are written before the features request is built from
							// that same session. For example, flags [ONE_TIME_PASSWORD] give
							// verbose true, secure false, and later a policy request.
							oneTimePassword = isOneTimePassword;
							FulongSettings session = getSession();
							session.setClientId(user.getSCUUId());
							session.setVerbose(isOneTimePassword);
							session.setSecure(isSecure);
							sendRequest(STEP_FEATURES, new FeaturesRequest(getSession()));
						} catch (Exception e) {
							e.printStackTrace();
							parseFailed = true;
						}
						break;
					// These statuses wait two seconds, restoring the interrupt flag if woken
					// early, and then fall through into the 417/423 branch to parse the error
					// body.
					case 407:
					case 422:
					case 401:
					case 402:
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
							// Error bodies may also carry flags. Unlike the 200 branch, this
							// branch leaves the client id and the oneTimePassword field unchanged.
							FulongErrors errors = s.read(FulongErrors.class, response.getStream(), false);
							addErrorMessage(errors.getErrorMsg());

                            boolean isSecure = false;
                            List<String> flags = errors.getFlags();

                            if (null != flags) {
                                for (String flag : flags) {
                                    if ("ONE_TIME_PASSWORD".equals(flag)) {
                                        isOneTimePassword = true;
                                    }
                                    if ("DA_FLOW_201305".equals(flag)) {
                                        isSecure = true;
                                    }
                                }
                            }
							FulongSettings session = getSession();
							session.setVerbose(isOneTimePassword);
							session.setSecure(isSecure);
						} catch (Exception e) {
							// A malformed error body is only logged; unlike the 200 branch, it
							// does not set parseFailed.
							logger.warn("Failed to parse response\n",e);
						}
						break;
					case 500:
						// Set before the status request so the overall result stays ERROR_SERVER
						// whatever that request returns.
						crisis = true;
						sendRequest(STEP_CRISIS, new BeStatusRequest(getSession()));
						break;
					}
				}
				break;
			case STEP_FEATURES:
				// A failed or non-200 features reply ends the chain without a policy request.
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result && 200 == response.getStatusCode()) {
					Serializer s = new Persister();
					try {
						features = s.read(FulongFeatures.class, response.getStream(), false);
					} catch (Exception e) {
						e.printStackTrace();
						parseFailed = true;
					}
					
					// Runs even after a features parse failure, so a policy request may still go
					// out while the result is already ERROR_SERVER.
					if (oneTimePassword)
						sendRequest(STEP_POLICY, new GetPolicyRequest(getSession()));
				}
				break;
			
			case STEP_CRISIS:
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result && 200 == response.getStatusCode()) {
					Serializer s = new Persister();
					try {
						// The be-status body is parsed but not stored; a parse failure is only
						// printed.
						FulongSystemcrisis crisis = s.read(FulongSystemcrisis.class, response.getStream(), false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				
			case STEP_POLICY:
				if (StHttpExecutor.StHttpResult.RESULT_SUCC == result && 200 == response.getStatusCode()) {
					Serializer s = new Persister();
					try {
						// A policy parse failure leaves policy null and does not change the
						// result.
						policy = s.read(FulongPolicy.class, response.getStream(), false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
                break;
		}
		
		// Every step, including step 0, ends by passing the same arguments to the inherited
		// handler and returning its value.
		return super.onHttpResponse(step, result, response);
	}

    /**
     * After a verify 500 the be-status reply does not change the result.
     */
    @Override
    protected int mapResult(StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {
        return (crisis || parseFailed) ? ERROR_SERVER : super.mapResult(result, response);
    }

    @Override
    protected int mapHttpStatus(int status) {
        // Starts from the inherited mapping and overrides only 404 and 403. For example, status
        // 403 yields 16, while other statuses keep the inherited code.
        int code = super.mapHttpStatus(status);
        switch (status) {
            case 404:
                code = ERROR_NOT_FOUND2;
                break;
            case 403:
                code = ERROR_FORBIDDEN;
                break;
        }
        return code;
    }

    public FulongFeatures getFeatures() { return features; }
	public FulongPolicy getPolicy() { return policy; }
	
}
