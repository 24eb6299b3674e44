/*
 * Builds an authenticated GET to servers.xml with request code 7, describing the device through
 * query parameters taken from settings, plus the given MAC address.
 */
package com.galsario.remote.fulong.request;

import com.galsario.remote.fulong.FulongSettings;

public class ServersRequest extends BaseRequest {
    public ServersRequest(FulongSettings settings, String macaddr) {
        super(settings);

        setRequestCode(7);
        setMethod(HttpMethod.GET);
        setPath("servers.xml");
        setAuthRequired(true);

        addQueryParam("name", settings.getDeviceName());
        addQueryParam("uuid", settings.getUuid());
        // Formats the constant 0 in hex, so enc is always sent as 0x0.
        addQueryParam("enc", String.format("0x%X", 0));
        addQueryParam("version", settings.getClientVersion());
        // Prefixes the system version with android/, so a system version of 9 gives android/9.
        addQueryParam("platform", String.format("android/%s", settings.getSystemVersion()));
        addQueryParam("macaddr", macaddr);
    }
}
