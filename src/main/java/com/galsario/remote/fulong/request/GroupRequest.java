/*
 * Builds request code 50, a GET with the auth flag set for a group's XML. For example, groupid
 * "42" gives the path group/42.xml, and the device UUID goes along as dev_uuid.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class GroupRequest extends BaseRequest {
    public GroupRequest(FulongSettings settings, String groupid) {
        super(settings);
        this.setRequestCode(50);
        this.setMethod(StHttpRequest.HttpMethod.GET);
        this.setPath(String.format("group/%s.xml", groupid));
        this.addQueryParam("dev_uuid", settings.getUuid());
        this.setAuthRequired(true);
    }
}
