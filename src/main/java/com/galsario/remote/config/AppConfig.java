package com.galsario.remote.config;

public final class AppConfig {

    public static final boolean debug = false;
    public static final String packageName = "com.galsario.classroom";
    public static final String buildType = "release";
    public static final String flavor = "armGoogle";
    public static final int versionCode = 86650;
    public static final String versionName = "2.6.6.4";
    public static final String abi = "arm";
    public static final String store = "google";
    public static final boolean enableLogging = false;
    public static final boolean enableAnalytics = true;
    public static final String storeName = "Google Play";
    /**
     * marketUri and marketWebUrl repeat packageName as literal text rather than reading the field,
     * so changing packageName means editing both links as well.
     */
    public static final String marketUri = "market://details?id=com.galsario.classroom";
    public static final String marketWebUrl = "http://market.android.com/details?id=com.galsario.classroom";
    public static final String storeCode = "gp";
    public static final boolean enableCrashReport = false;
    public static final boolean enableUpdate = true;
    public static final boolean enableAds = true;
}
