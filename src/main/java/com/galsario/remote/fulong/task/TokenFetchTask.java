/*
 * Obtains a service token. Step 0 sends a create-service request, and the reply at step NEXT_STEP
 * is parsed, according to its status, into the token returned by getToken. A 200 body is read as a
 * service document, and a 416 body as a suggestion document whose first entry is used. Every step
 * then goes to the base handler.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor.Response;
import com.galsario.remote.fulong.executor.StHttpExecutor.StHttpResult;
import com.galsario.remote.fulong.request.CreateServiceRequest;
import com.galsario.remote.fulong.xml.FulongServiceSuggestionXML;
import com.galsario.remote.fulong.xml.FulongServiceXML;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class TokenFetchTask extends FulongTask {

    private static final int NEXT_STEP = 1;

    private String token;

    public TokenFetchTask(FulongSettings settings) {
        super(settings);
    }

    @Override
    protected boolean onHttpResponse(int step, StHttpResult result, Response response) {
        switch (step) {
            case 0: {
                sendRequest(NEXT_STEP,
                        new CreateServiceRequest(getSession(), 0x2, 0x2, 0x2, null));
                break;
            }
            case NEXT_STEP: {
                if (result == StHttpResult.RESULT_SUCC) {
                    // The local starts at null and is always written to the field. A successful
                    // transport result with any other status, or a failed parse, therefore clears
                    // a token from an earlier reply. A failed or timed-out transport result skips
                    // this block and leaves the field unchanged.
                    String token = null;
                    Serializer serializer = new Persister();
                    int code = response.getStatusCode();
                    switch (code) {
                        case 200:
                            try {
                                FulongServiceXML xml = serializer.read(FulongServiceXML.class,
                                        response.getStream(), false);
                                token = xml.getToken();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 416: {
                            try {
                                FulongServiceSuggestionXML xml = serializer.read(
                                        FulongServiceSuggestionXML.class, response.getStream(),
                                        false);
                                // Only the first suggested token is taken. An empty list makes
                                // get(0) throw, and an element that is not a String throws
                                // ClassCastException; the catch prints either one and the token
                                // stays null.
                                token = (String) xml.getToken().get(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    this.token = token;
                }
                break;
            }
        }

        return super.onHttpResponse(step, result, response);
    }

    public String getToken() {
        return token;
    }
}
