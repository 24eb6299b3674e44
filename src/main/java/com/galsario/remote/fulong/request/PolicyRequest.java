/*
 * Builds request code 29, a PUT to policy/<device UUID> whose XML body sets the filefly flag and
 * includes a no_updates element. The auth flag is left at the BaseRequest default.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class PolicyRequest extends BaseRequest {
    public PolicyRequest(FulongSettings settings, boolean fileflyEnable) {
        super(settings);
        this.setRequestCode(29);
        this.setMethod(StHttpRequest.HttpMethod.PUT);
        this.setPath(String.format("policy/%s", settings.getUuid()));
        StringBuffer body = new StringBuffer();
        body.append("<?xml version='1.0' encoding='UTF-8' ?>")
                .append("<policy version='1.3'>")
                .append("<settings>")
                .append("<filefly settings='" + (fileflyEnable ? "1" : "0") + "' mode='2' />")
                .append("</settings>")
                .append("<no_updates/>")
                .append("</policy>");
        this.setBody(body.toString());
        this.setContentType("application/xml");
    }
}
