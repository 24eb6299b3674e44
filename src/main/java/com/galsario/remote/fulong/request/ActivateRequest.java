/*
 * Builds request code 51, a PUT to "activate" with the auth flag off. Its XML body carries the
 * username, device UUID, token hash, platform and device model.
 */
package com.galsario.remote.fulong.request;

import android.os.Build;
import android.text.TextUtils;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActivateRequest extends BaseRequest {
    public ActivateRequest(FulongSettings settings, String username, String tokenHash, String result) {

        super(settings);
        this.setRequestCode(51);
        this.setMethod(StHttpRequest.HttpMethod.PUT);
        this.setPath("activate");
        this.setAuthRequired(false);
        String encodeDevUuid = settings.getUuid();
        try {
            // The UUID is URL-encoded as UTF-8. If encoding throws, the raw UUID is kept and only
            // the stack trace is printed.
            encodeDevUuid = URLEncoder.encode(encodeDevUuid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuffer body = new StringBuffer();
        // Only the username is HTML-escaped; tokenHash and the system version go in as given. The
        // space removal applies to the whole name element, so model "AB 12" becomes
        // <name>Android-AB12</name>.
        body.append("<?xml version='1.0' encoding='UTF-8' ?>")
                .append("<activate>")
                .append("<username>" + TextUtils.htmlEncode(username) + "</username>")
                .append("<dev_uuid>" + encodeDevUuid + "</dev_uuid>")
                .append("<tokenhash>" + tokenHash + "</tokenhash>")
                .append("<platform>" + "android/" + settings.getSystemVersion() + "</platform>")
                .append(String.format("<name>Android-%s</name>", Build.MODEL).replace(" ", ""))
                .append("</activate>");
        this.setBody(body.toString());
        this.setContentType("application/xml");
    }
}
