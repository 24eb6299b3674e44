/*
 * Requests the relay list for a session id and rewrites each relay's address before callers read
 * it. Start runs case 0, which sends request code 1, and a successful 200 reply is parsed into a
 * list of relay entries. Relays flagged to use the API address get the session's API port and
 * address. Any relay with a non-empty FQDN then has its address replaced by that name.
 */
package com.galsario.remote.fulong.task;

import android.text.TextUtils;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpExecutor;
import com.galsario.remote.fulong.request.RelaySourceRequest;
import com.galsario.remote.fulong.xml.FulongRelayXML;
import com.galsario.remote.fulong.xml.FulongRelays;

import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FulongRelayTask extends FulongTask{

    private String sessionId;
    private List<FulongRelayXML> relays;

    public FulongRelayTask(FulongSettings session, String sessionId) {
        super(session);
        this.sessionId = sessionId;
    }

    @Override
    protected boolean onHttpResponse(int seq, StHttpExecutor.StHttpResult result, StHttpExecutor.Response response) {

        switch (seq) {
            case 0:
                sendRequest(1, new RelaySourceRequest(getSession(), sessionId));
                break;

            case 1:
                if(StHttpExecutor.StHttpResult.RESULT_SUCC == result){

                    if(200 == response.getStatusCode()){
                        Serializer ser = new Persister();
                        try{
                            FulongRelays fr = ser.read(FulongRelays.class, response.getStream(), false);
                            relays = fr.getRelayList();
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        // Runs even if parsing threw, so the null check skips the loop when no
                        // list was read.
                        if(relays != null){
                            for(FulongRelayXML relay : relays){
                                if(relay.isUseApiAddr()){
                                    relay.setPort(getSession().getApiPort());
                                    relay.setIpAddr(getSession().getApiAddress());
                                }
                                // Checked after the API override, so a non-empty FQDN replaces the
                                // API address while the API port set above is kept.
                                if(!TextUtils.isEmpty(relay.getFqdn())){
                                    relay.setIpAddr(relay.getFqdn());
                                }
                            }
                        }
                    }
                }
                break;
        }
        return super.onHttpResponse(seq, result, response);
    }

    public List<FulongRelayXML> getRelays(){
        return relays;
    }
}
