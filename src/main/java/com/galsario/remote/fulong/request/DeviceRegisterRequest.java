/*
 * Builds request code 31, a POST to "src" with the auth flag set. It registers the device by name,
 * UUID, client version and platform, adding the MAC address when one is given.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.executor.StHttpRequest;

public class DeviceRegisterRequest extends BaseRequest {
    private static final int registeroption = 0x0;

    public DeviceRegisterRequest(FulongSettings settings, String macAddress) {
        super(settings);
        this.setRequestCode(31);
        this.setMethod(StHttpRequest.HttpMethod.POST);
        this.setPath("src");
        this.setAuthRequired(true);

        // getDeviceName, getUuid, getClientVersion and getSystemVersion each throw AssertionError
        // when unset, so settings must be filled before this runs.
        this.addFormParam("name", settings.getDeviceName());
        this.addFormParam("uuid", settings.getUuid());
        // registeroption is 0, so enc is always sent as "0x0".
        this.addFormParam("enc", String.format("0x%X", registeroption));
        this.addFormParam("version", settings.getClientVersion());
        this.addFormParam("platform", String.format("android/%s", settings.getSystemVersion()));
        if (macAddress != null) {
            this.addFormParam("macaddr", macAddress);
        }
    }
}
