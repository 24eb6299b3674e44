/*
 * Builds request code 43, a PUT to "service" with the auth flag set and form-urlencoded body
 * parameters describing a service event. The two public constructors differ only in how start_time
 * is given, and both delegate to the private one.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ServiceTrackRequest extends BaseRequest {
    public ServiceTrackRequest(FulongSettings settings, String token, int kind, int status, String name, String desc, Date startTime, int
            duration) {
        // The Date is written as yyyy-MM-dd HH:mm:ss in the default time zone, using a new
        // formatter on each call.
        this(settings, token, kind, status, name, desc, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(startTime), duration);
    }

    public ServiceTrackRequest(FulongSettings settings, String token, int kind, int status, String name, String desc, int duration) {
        // Without a Date, start_time is the literal text "now".
        this(settings, token, kind, status, name, desc, "now", duration);
    }

    private ServiceTrackRequest(FulongSettings settings, String token, int kind, int status, String name, String desc, String startTime, int
            duration) {
        super(settings);
        this.setRequestCode(43);
        this.setPath("service");
        this.setMethod(StHttpRequest.HttpMethod.PUT);
        this.setAuthRequired(true);
        this.addBodyParam("token", token);
        // Numbers go out as decimal text; for example, kind 3 is sent as "3".
        this.addBodyParam("kind", Integer.toString(kind));
        this.addBodyParam("status", Integer.toString(status));
        this.addBodyParam("name", name);
        this.addBodyParam("desc", desc);
        this.addBodyParam("start_time", startTime);
        this.addBodyParam("duration", Integer.toString(duration));
        this.setContentType("application/x-www-form-urlencoded");
    }
}
