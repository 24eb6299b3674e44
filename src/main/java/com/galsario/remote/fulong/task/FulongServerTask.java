/*
 * Looks up the server group for a device id. Start runs case 0, which sends request code 1. A 200
 * reply is parsed into a FulongServer. A 401, 402, 403, 404, 406 or 422 reply is parsed as an
 * error list that is kept in this class's own field rather than passed to setErrorMessages, so the
 * base getErrorMessages is not changed by these replies. No wait follows an error here, unlike the
 * sign-in and license tasks.
 */
package com.galsario.remote.fulong.task;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.GroupRequest;
import com.galsario.remote.fulong.xml.FulongErrors;
import com.galsario.remote.fulong.xml.FulongServer;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FulongServerTask extends FulongTask {

    private String deviceId;
    /**
     * Filled only from error replies to request 1 and read through getErrorMessages2, not through
     * the base getter.
     */
    private List<String> errorMessages2;
    private FulongServer server;
    public FulongServerTask(FulongSettings session, String deviceId) {
        super(session);
        this.deviceId = deviceId;
    }

    @Override
    protected boolean onHttpResponse(int seq, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {

        switch (seq) {
            case 0:
                sendRequest(1, new GroupRequest(getSession(), deviceId));
                break;
            case 1:
                if(result == StHttpExecutor.StHttpResult.RESULT_SUCC){
                    Serializer ser = new Persister();
                    switch(response.getStatusCode()){
                        case 200:
                            try {
                                // A parse failure is printed and leaves server unchanged, which is
                                // null on a fresh task.
                                server = ser.read(FulongServer.class, response.getStream(), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 406:
                        case 401:
                        case 402:
                        case 403:
                        case 404:
                        case 422:
                            try {
                                FulongErrors errors = ser.read(FulongErrors.class, response.getStream(), false);
                                errorMessages2 = errors.getErrorMsg();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
                break;
        }
        return super.onHttpResponse(seq, result, response);
    }

    public List<String> getErrorMessages2() {
        return errorMessages2;
    }

    public FulongServer getServer() {
        return server;
    }
}
