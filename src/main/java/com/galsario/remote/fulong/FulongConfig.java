/*
 * Fixed defaults for the fulong module: release flags, its package name, empty default credentials
 * and -1 as the marker for an invalid id. legacyPackageName holds the same value as packageName.
 */
package com.galsario.remote.fulong;

public final class FulongConfig {
    public final static boolean debug = false;
    public final static String packageName = "com.galsario.remote.fulong";
    @Deprecated
    public final static String legacyPackageName = packageName;
    public final static String buildType = "release";
    public final static String defaultUser = "";
    public final static String defaultPassword = "";
    public final static int invalidId = -1;
}
