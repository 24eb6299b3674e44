/*
 * Builds request code 44, a POST to "session" with the auth flag off that sends all nine arguments
 * as form parameters.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class SessionRequest extends BaseRequest {
    public SessionRequest(FulongSettings settings, int kind, int option, int progress, int result, String srcDevUuid,
                          String srsDevUuid, String item, int amount, int sessionId) {
        super(settings);
        this.setRequestCode(44);
        this.setPath("session");
        this.setMethod(StHttpRequest.HttpMethod.POST);
        this.setAuthRequired(false);
        // String.valueOf turns the ints into decimal text. A null srcDevUuid, srsDevUuid or item
        // becomes the text "null" instead of being left out.
        this.addFormParam("kind", String.valueOf(kind));
        this.addFormParam("option", String.valueOf(option));
        this.addFormParam("progress", String.valueOf(progress));
        this.addFormParam("result", String.valueOf(result));
        this.addFormParam("src_dev_uuid", String.valueOf(srcDevUuid));
        this.addFormParam("srs_dev_uuid", String.valueOf(srsDevUuid));
        this.addFormParam("item", String.valueOf(item));
        this.addFormParam("amount", String.valueOf(amount));
        this.addFormParam("session_id", String.valueOf(sessionId));
    }
}
