/*
 * Fetches the feature set and parses a 200 reply body as XML into a FulongFeatures object that
 * callers read after the task finishes. Start runs case 0, which sends request code 1. The reply
 * to code 1 is parsed only when the transport succeeded and the status is 200.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.FeaturesRequest;
import com.galsario.remote.fulong.xml.FulongFeatures;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FulongFeaturesTask extends FulongTask {

    /**
     * Used as the request code of the features request, so its value 1 must match the case that
     * parses the reply.
     */
    private static final int STATUS_OK   = 1;
    private FulongFeatures features;
    public FulongFeaturesTask(FulongSettings session) {
        super(session);
    }

    @Override
    protected boolean onHttpResponse(int seq, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {

        switch (seq) {
            case 0:
                sendRequest(STATUS_OK, new FeaturesRequest(getSession()));
                break;

            case 1 :
                if(result == StHttpExecutor.StHttpResult.RESULT_SUCC){

                    if(200 == response.getStatusCode()){
                        Serializer ser = new Persister();
                        try{
                            // A parse failure is printed and leaves features as it was.
                            features = ser.read(FulongFeatures.class, response.getStream(), false);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
        return super.onHttpResponse(seq, result, response);
    }

    /**
     * Null until a 200 reply has been parsed.
     */
    public FulongFeatures getFeatures(){
        return features;
    }
}
