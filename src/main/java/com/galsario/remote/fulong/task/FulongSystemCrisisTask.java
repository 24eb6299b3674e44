/*
 * Sends a create-user request with product id, version and platform, and stores server error
 * messages when the reply is rejected. Start runs case 0, which sends request code 1. A 422 reply
 * enters the inner switch, where it matches the error branch: the error list is parsed into the
 * base task and the thread sleeps two seconds. Any other status is left to the base class mapping.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.CreateUserRequest;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongSystemcrisis;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FulongSystemCrisisTask extends FulongTask {

    private static final int STATUS_OK   = 2;
    private String productId = null;
    private String version = null;
    private String platform = null;

    public FulongSystemCrisisTask(FulongSettings session,
                                  String product_id, String version, String platform) {
        super(session);
        this.productId = product_id;
        this.version = version;
        this.platform = platform;
    }

    @Override
    protected boolean onHttpResponse(int seq, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {

        switch (seq) {
            case 0:
                sendRequest(1, new CreateUserRequest(getSession(), productId, version, platform));
                break;
            case 1:
                if(result == StHttpExecutor.StHttpResult.RESULT_SUCC){
                    int status = response.getStatusCode();
                    // Only 422 passes this check, and the parsed errors replace any earlier list
                    // in the base task.
                    if(422 == status){
                        Serializer ser = new Persister();
                        switch(response.getStatusCode()){
                            case 200:
                                break;
                            case 401:
                            case 422:
                            case 403:
                            case 404:
                                List<String> errorMessage = null;
                                try {
                                    FulongErrors errors = ser.read(FulongErrors.class, response.getStream(), false);
                                    errorMessage = errors.getErrorMsg();
                                    setErrorMessages(errorMessage);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Blocks the reply thread for two seconds before the base
                                    // class maps 422 to ERROR_OTHER 8 and notifies the listener.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e1) {
                                }

                                break;
                        }
                    }

                }
                break;

            case 2:

                // A reply with code 2 is parsed as a FulongSystemcrisis only on transport success
                // with status 200; parse errors are printed.
                if(result == StHttpExecutor.StHttpResult.RESULT_SUCC){
                    if(200 == response.getStatusCode()){
                        Serializer ser = new Persister();
                        try{
                            FulongSystemcrisis systemcrisis = ser.read(FulongSystemcrisis.class, response.getStream(), false);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
        return super.onHttpResponse(seq, result, response);
    }
}
