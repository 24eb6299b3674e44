/*
 * Reports the outcome of backend API calls. trackApiCall measures elapsed time from a
 * caller-supplied start Date and maps the HTTP status to a result code. It then fills a
 * TrackingRecord from FulongSettings and hands the record's comma-separated text to a
 * FulongDeviceTask, which it starts. Tracking stays off until setEnabled(true). One shared
 * instance is built on the first getInstance call, and settings passed on later calls are ignored.
 */
package com.galsario.remote.fulong;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galsario.remote.fulong.task.FulongDeviceTask;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiTracker {
    public static class TrackingRecord {
        /**
         * These are defaults for the fixed header fields; only the setters below change the rest.
         * clientId and devType must be given real values before toString is called.
         */
        private String formatVersion = "1";
        private String platform = "2";
        private String appType = "1";
        private String appVersion = "0.0.0.0";
        private String clientId = "";
        private String osType = "2";
        private String osVersion = "0";
        private String devType = "0";

        private String apiId;
        private String result;
        private String time;
        private String errorCode;

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setApiId(String id) {
            this.apiId = id;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setDevType(String devType) {
            this.devType = devType;
        }

        /**
         * Validates first, then formats. For example, api 5, result 1, time 120 and error 0 end
         * the text with api=5,r=1,t=120,error=0. An empty clientId, or a devType still at "0",
         * throws AssertionError instead of producing text.
         */
        public String toString() {
            if (TextUtils.isEmpty(clientId)){
                throw new AssertionError("clientId (UUID) should not be null");
            }
            if ("0".equals(devType)) {
                throw new AssertionError("clientDevType should not be 0");
            }
            return String.format("ver=%s,p=%s,a=%s,v=%s,id=%s,os=%s,osver=%s,d=%s,api=%s,r=%s,t=%s,error=%s",
                    formatVersion, platform, appType, appVersion,
                    clientId, osType, osVersion,
                    devType, apiId, result, time, errorCode);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("ST-Fulong");

    private static ApiTracker instance = null;
    private FulongSettings settings;
    private SharedPreferences prefs = null;
    private boolean enabled = false;
    private FulongDeviceTask uploadTask;

    private ApiTracker(FulongSettings settings) {
        this.settings = settings;
        prefs = settings.getPreferences();
    }

    public static ApiTracker getInstance(FulongSettings settings) {
        if (ApiTracker.instance == null) {
            ApiTracker.instance = new ApiTracker(settings);
        }
        return ApiTracker.instance;
    }

    public Date currentTime() {
        return new Date();
    }

    /**
     * Take the start Date from currentTime() before the API call and pass it here with the final
     * status code. The settings getters used below throw AssertionError if the UUID, client
     * version or system version were never set.
     */
    public void trackApiCall(Date timeBeginApiTracking, int statusCode, int api) {
        if (!enabled) {
            return;
        }
        LOG.trace("BEApiTackAgent:apiTrackingEnd+ api=" + api);
        Date timeEndApiTracking = new Date();
        // Elapsed milliseconds; the value is later cast to int, so a span beyond Integer.MAX_VALUE
        // milliseconds would wrap.
        long timeApiTracking = timeEndApiTracking.getTime() - timeBeginApiTracking.getTime();

        int resultApiTracking = 0; // 0 error, 1 OK, 2 http timeout, 3 user cancel
        // Mapping: 200 gives 1, 408 gives 2, 0 gives 3 (dropped just below), and any other code,
        // such as 500, stays 0.
        switch (statusCode) {
            case 200:
                resultApiTracking = 1;
                break;
            case 408:
                resultApiTracking = 2;
                break;
            case 0:
                resultApiTracking = 3;
                break;
            default:
                break;
        }
        if (3 == resultApiTracking) {
            // User Cancel case, we don't need to report this.
            LOG.trace("BEApiTackAgent:apiTrackingEnd- <User Cancel>");
            return;
        }

        String statusCodeStr = "0"; // Error code, 0 if no error
        // Only failures carry the raw status, so 500 is reported as error=500, while 200 and 408
        // report error=0.
        if (resultApiTracking == 0) { // it's error
            statusCodeStr = Integer.toString(statusCode);
        }

        TrackingRecord tr = new TrackingRecord();
        tr.setClientId(settings.getUuid());
        tr.setAppVersion(settings.getClientVersion());
        tr.setOsVersion(settings.getSystemVersion());
        tr.setApiId(Integer.toString(api));
        tr.setResult(Integer.toString(resultApiTracking));
        tr.setTime(Integer.toString((int) timeApiTracking));
        tr.setErrorCode(statusCodeStr);
        // Each tracked call replaces uploadTask with a new task, and the earlier reference is
        // dropped.
        this.uploadTask = new FulongDeviceTask(settings, tr.toString());
        uploadTask.start();
        LOG.trace("BEApiTackAgent:apiTrackingEnd-");
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
