/*
 * Looks up one service and keeps its details. At step 0 it sends a get-service request keyed
 * either by token or by address and port. When a 200 reply arrives at step 1, it parses the XML
 * body and stores the token, credential, host and server description for the getters. The getters
 * return null until such a parse has run, and every step ends in the base handler.
 */
package com.galsario.remote.fulong.task;

import android.text.TextUtils;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor.Response;
import com.galsario.remote.fulong.executor.StHttpExecutor.StHttpResult;
import com.galsario.remote.fulong.request.GetServiceRequest;
import com.galsario.remote.fulong.xml.FulongServer;
import com.galsario.remote.fulong.xml.FulongServiceXML;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ServiceInfoTask extends FulongTask {

    private String token;
    private String credential;
    private FulongServer server;
    private String host;
    private String address;
    private int port;

    /**
     * Token form: address stays null and port stays 0, so step 0 uses the token unless it is
     * empty.
     */
    public ServiceInfoTask(FulongSettings settings, String token) {
        super(settings);
        this.token = token;
    }

    /**
     * Address form: token stays null, so step 0 takes the address and port branch.
     */
    public ServiceInfoTask(FulongSettings settings, String address, int port) {
        super(settings);
        this.address = address;
        this.port = port;
    }

    @Override
    protected boolean onHttpResponse(int step, StHttpResult result, Response response) {
        
        switch (step) {
            case 0: {
                // TextUtils.isEmpty treats null and "" alike, so a token constructor given "" also
                // takes the address branch, with a null address and port 0.
                if (!TextUtils.isEmpty(token)) {
                    sendRequest(1, new GetServiceRequest(getSession(), token));
                }
                else {
                    sendRequest(1, new GetServiceRequest(getSession(), address, port));
                }
                break;
            }
            case 1: {
                if (result == StHttpResult.RESULT_SUCC) {
                    int code = response.getStatusCode();
                    if (code == 200) {
                        try {
                            Serializer serializer = new Persister();
                            // Persister.read with strict set to false ignores elements and
                            // attributes in the body that FulongServiceXML does not map.
                            FulongServiceXML xml = serializer.read(FulongServiceXML.class,
                                    response.getStream(), false);
                            // The looked-up token replaces the one passed to the constructor. An
                            // exception after this line keeps the earlier assignments, so token
                            // can be updated while credential, host and server keep their previous
                            // values.
                            this.token = xml.getToken();
                            this.credential = xml.getInfo().getCredential();
                            this.host = xml.getInfo().getHost();
                            this.server = xml.getServer();
                        }
                        catch (Exception e) {
                            // Parse failures are only printed; the task still goes on to the base
                            // handler with the fields as they stand.
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
        }

        return super.onHttpResponse(step, result, response);
    }

    public String getToken() {
        return token;
    }

    public String getCredential2() {
        return credential;
    }

    public FulongServer getServer() {
        return server;
    }
    
    public String getHost2() {
        return host;
    }
}
