package com.galsario.remote.fulong;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds client identity and backend endpoint settings. Several getters throw AssertionError until
 * their value is set, so set those values before building any request.
 */
public class FulongSettings {

    /* Product Types */
    public static final String TYPE_STP = "STP";
    public static final String TYPE_STB = "STB";
    public static final String TYPE_STE = "STE";
    public static final String TYPE_STA = "STA";
    public static final String TYPE_STV = "STV";
    private final Context context;
    private String clientId = null;
    private String uuid = null;
    private boolean loggedIn = false;
    private boolean demoMode = false;
    private String clientVersion = null;
    private String systemVersion = null;
    private String productType = "STP";
    private String appId = "your-app-id";
    private String serverType = "SRS";
    private String apiAddress = null;
    private int apiPort = 0;
    private String apiScheme = null;
    private boolean verbose = false;
    private boolean secure = false;
    private String deviceName;
    private String deviceBrand;
    private String deviceModel;
    private String basicAuth;
    private String username;
    private String password;

    private static final boolean debugEnabled = true;

    public FulongSettings(Context context) {
        this.context = context;
    }

    public boolean isProductType(String productType) {
        return this.productType.equals(productType);
    }

    public Context getContext() {
        return context;
    }

    /**
     * The value is cached until username or password changes. A null part is encoded as the text
     * "null", and the bytes use the platform default charset.
     */
    public String getBasicAuth() {
        if (basicAuth == null) {
            String userAuth = username + ":" + password;
            basicAuth = Base64.encodeToString(userAuth.getBytes(), Base64.NO_WRAP);
        }
        return basicAuth;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * An explicit value stays in use until setUsername or setPassword clears it.
     */
    public void setBasicAuth(String basicAuth) {
        this.basicAuth = basicAuth;
    }

    public void setUsername(String username) {
        this.basicAuth = null;
        this.username = username;
    }

    public void setPassword(String password) {
        this.basicAuth = null;
        this.password = password;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        if (deviceName == null) {
            throw new AssertionError("Device name should not be NULL");
        }
        return deviceName;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getClientVersion() {
        if (clientVersion == null) {
            throw new AssertionError("Client version should not be NULL");
        }
        return clientVersion;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public final SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        if (uuid == null) {
            throw new AssertionError("UUID should not be NULL");
        }
        return uuid;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getSystemVersion() {
        if (systemVersion == null) {
            throw new AssertionError("System version should not be NULL");
        }
        return systemVersion;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getApiAddress() {
        if (apiAddress == null) {
            throw new AssertionError("API address should not be NULL");
        }
        return apiAddress;
    }

    public int getApiPort() {
        if (apiPort == 0) {
            throw new AssertionError("API port should not be 0");
        }
        return apiPort;
    }

    public String getApiScheme() {
        if (apiScheme == null) {
            throw new AssertionError("API scheme should not be NULL");
        }
        return apiScheme;
    }

    /**
     * The raw value is stored first. If parsing fails, the raw text stays as the address and the
     * scheme and port keep their previous values.
     */
    public void setApiAddress(String apiAddr) {
        this.apiAddress = apiAddr;
        if (apiAddr != null) {
            try {
                // With no scheme, HTTPS is assumed. For example, "host:8443" becomes scheme https,
                // address host and port 8443.
                if (!(apiAddr.startsWith("http://") || apiAddr.startsWith("https://"))) {
                    apiAddr = "https://" + apiAddr;
                }

                URL apiUrl = new URL(apiAddr);
                this.apiScheme = apiUrl.getProtocol();
                this.apiAddress = apiUrl.getHost();

                int apiPort = apiUrl.getPort();
                if (apiPort <= 0 || apiPort > 65535) {
                    if (this.apiScheme.equalsIgnoreCase("http")) {
                        apiPort = 80;
                    } else {
                        apiPort = 443;
                    }
                }
                this.apiPort = apiPort;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Accepting a certificate error marks the session logged in, which makes the next tasks trust
     * any certificate.
     */
    public void setAcceptCert(boolean acceptCert) {
        setLoggedIn(acceptCert);
    }

    public String getFulongClient() {
        return getDeviceName();
    }

    public String getSpid() {
        return getUsername();
    }

    public String getApiKey() {
        return getClientId();
    }

    public String getRelayServerIP() {
        return getApiAddress();
    }

    public int getRelayServerPort() {
        return getApiPort();
    }
}
