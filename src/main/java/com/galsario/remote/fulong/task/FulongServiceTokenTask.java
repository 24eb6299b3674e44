/*
 * Obtains a service token in two chained requests and clears it if the second one fails. Start
 * runs case 0, which sends a create-service request with code 1 using the fixed service type and
 * the given width and height. The reply to 1 yields a token from a 200 body, or the first
 * suggestion in a 416 body. When a token was found, a track request is sent with code 2. The token
 * is kept only if the reply to 2 has transport success and status 200.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.CreateServiceRequest;
import com.galsario.remote.fulong.request.ServiceTrackRequest;
import com.galsario.remote.fulong.xml.FulongServiceSuggestionXML;
import com.galsario.remote.fulong.xml.FulongServiceXML;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FulongServiceTokenTask extends FulongTask{

    /**
     * Request code of the create step; the track step uses this plus one, matching case 2.
     */
    private static final int STATUS_SERVICE_OK   = 1;
    private static final int STATUS_SUGGESTION   = 2;
    private String token;
    private final int serviceType = 2;
    private int width=2,height=2;
    public FulongServiceTokenTask(FulongSettings session, int width, int height) {
        super(session);
        this.width = width;
        this.height = height;
    }

    @Override
    protected boolean onHttpResponse(int seq, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {

        switch(seq){
            case 0:
                sendRequest(STATUS_SERVICE_OK, new CreateServiceRequest(getSession(), serviceType, width, height, null));
                break;

            case 1 :
                if(result == StHttpExecutor.StHttpResult.RESULT_SUCC){
                    Serializer ser = new Persister();
                    // Reset so that a reply with another status, or a failed parse, leaves no
                    // token and sends no second request.
                    token = null;
                    switch(response.getStatusCode()){
                        case 200:
                            try{
                                FulongServiceXML xml = ser.read(FulongServiceXML.class, response.getStream(), false);
                                token = xml.getToken();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 416:
                            try{
                                FulongServiceSuggestionXML suggestion = ser.read(FulongServiceSuggestionXML.class, response.getStream(), false);
                                token = suggestion.getToken().get(0);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            break;
                    }

                    if(token != null){
                        // Sent before this method returns, so code 2 is already pending when the
                        // base listener removes code 1, and the task is not reported finished
                        // until the track reply arrives. The track request passes serviceType
                        // minus one, which is 1, and "STV-" plus the token as its name.
                        sendRequest(STATUS_SERVICE_OK + 1, new ServiceTrackRequest(getSession(), token, height, serviceType - 1, "STV-" + token, "Android STV meeting " + token, 0));
                    }

                }
                break;

            case 2:
                if(result != StHttpExecutor.StHttpResult.RESULT_SUCC || 200 != response.getStatusCode()){
                    token = null;
                }
                break;
        }

        return super.onHttpResponse(seq, result, response);
    }

    public String getToken2(){
        return token;
    }
}
