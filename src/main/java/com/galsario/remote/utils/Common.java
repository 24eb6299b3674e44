/*
 * Gathers static helpers the screens share: fixed build flags, typed getters and setters over
 * default SharedPreferences keys, per-user preference files, the video render choice, and the
 * sign-out path back to the portal. String setters go through set, which removes a key on null or
 * empty, so each string getter returns a stored non-empty value or null, except the two address
 * getters, which fall back to a default. Process-wide state lives in static fields: the display
 * metrics, and the background and pending flags that handleResume reads and clears.
 */
package com.galsario.remote.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.galsario.remote.PortalClassroomActivity;
import com.galsario.remote.SessionContext;
import com.galsario.remote.progress.LoginManager;

/**
 * Build flags, the stored account and address values, and the app-wide states shared by the
 * screens.
 */
public class Common {

    /**
     * Has one value, which getProductType always returns.
     */
    public enum ProductType {
        STA
    }

    /** Salt of the PBE key that StringCipher and EncryptedPreferences derive. */
    public static byte[] keyBytes = { 65, 85, 49, 28, 58, 25, 83, 111, 71, 2, 18, 51, 49, 101, 36, 43 };

    /** The encrypted password of a sign-in that is not kept across starts. */
    public static String unsavedPassword;

    /**
     * The fallback of both getCloudAddress and getServerAddress when their key is absent.
     */
    private static final String DEFAULT_API_ADDRESS = "api.vendor.example";

    /**
     * Null until setDisplayMetrics is called; getDisplayMetrics hands it back as stored.
     */
    private static DisplayMetrics displayMetrics;
    /**
     * Set from outside and consumed by handleResume, which resets both to false on every call.
     */
    private static boolean backgroundState = false;
    private static boolean pendingState = false;

    public static ProductType getProductType() {
        return ProductType.STA;
    }

    // Build flags of this build.
    public static boolean isCloudEnabled() { return false; }
    public static boolean isCompatibleFlagSet() { return false; }
    public static boolean isDebugFlagSet() { return false; }
    public static boolean isAllowedRegion() { return true; }
    public static boolean isAmazonBuild() { return false; }
    /**
     * True below API 11.
     */
    public static boolean isLegacyDevice() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB; }
    public static boolean isLoginRequired() { return false; }
    public static boolean isNetworkDegradationEnabled() { return true; }
    public static boolean isProxyEnabled() { return true; }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each user gets a private file named after the package plus ".user." and the user string, so
     * user "t1" reads "<package>.user.t1"; a null user gives a name ending in ".user.null".
     */
    public static SharedPreferences getUserPreferences(Context context, String user) {
        return context.getSharedPreferences(context.getPackageName() + ".user." + user, Context.MODE_PRIVATE);
    }

    /**
     * SC: the own server, reached by its address with HELLO auth and no licence check, for the
     * teacher's sign-in and the student's join alike; else the vendor cloud.
     */
    public static boolean isUseSc(Context context) {
        // An absent key reads as false, so a fresh install uses the vendor cloud until
        // setUseSc(true) is called.
        return getPreferences(context).getBoolean("SP_KEY_USE_SC", false);
    }

    public static void setUseSc(Context context, boolean useSc) {
        getPreferences(context).edit().putBoolean("SP_KEY_USE_SC", useSc).apply();
    }

    private static String get(SharedPreferences prefs, String key) {
        return prefs.getString(key, null);
    }

    /**
     * A null or empty value removes the key rather than storing "", so get then returns null and
     * the address getters fall back to their default.
     */
    private static void set(SharedPreferences prefs, String key, String value) {
        if (value == null || value.length() == 0) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * The Sc and Cloud pairs keep each mode's account apart, and the Temp variants are separate
     * keys of their own; all go through get and set.
     */
    public static String getCloudEmail(SharedPreferences p) { return get(p, "SP_KEY_CLOUD_EMAIL"); }
    public static void setCloudEmail(SharedPreferences p, String v) { set(p, "SP_KEY_CLOUD_EMAIL", v); }
    public static String getCloudPassword(SharedPreferences p) { return get(p, "SP_KEY_CLOUD_PASSWORD"); }
    public static void setCloudPassword(SharedPreferences p, String v) { set(p, "SP_KEY_CLOUD_PASSWORD", v); }
    public static String getScEmail(SharedPreferences p) { return get(p, "SP_KEY_SC_EMAIL"); }
    public static void setScEmail(SharedPreferences p, String v) { set(p, "SP_KEY_SC_EMAIL", v); }
    public static String getScPassword(SharedPreferences p) { return get(p, "SP_KEY_SC_PASSWORD"); }
    public static void setScPassword(SharedPreferences p, String v) { set(p, "SP_KEY_SC_PASSWORD", v); }
    public static String getCloudTempEmail(SharedPreferences p) { return get(p, "SP_KEY_CLOUD_TEMP_EMAIL"); }
    public static void setCloudTempEmail(SharedPreferences p, String v) { set(p, "SP_KEY_CLOUD_TEMP_EMAIL", v); }
    public static String getCloudTempPassword(SharedPreferences p) { return get(p, "SP_KEY_CLOUD_TEMP_PASSWORD"); }
    public static void setCloudTempPassword(SharedPreferences p, String v) { set(p, "SP_KEY_CLOUD_TEMP_PASSWORD", v); }
    public static String getScTempEmail(SharedPreferences p) { return get(p, "SP_KEY_SC_TEMP_EMAIL"); }
    public static void setScTempEmail(SharedPreferences p, String v) { set(p, "SP_KEY_SC_TEMP_EMAIL", v); }
    public static String getScTempPassword(SharedPreferences p) { return get(p, "SP_KEY_SC_TEMP_PASSWORD"); }
    public static void setScTempPassword(SharedPreferences p, String v) { set(p, "SP_KEY_SC_TEMP_PASSWORD", v); }
    public static String getCloudScAddress(SharedPreferences p) { return get(p, "SP_KEY_CLOUD_SC_ADDR"); }
    public static void setCloudScAddress(SharedPreferences p, String v) { set(p, "SP_KEY_CLOUD_SC_ADDR", v); }
    public static String getCloudScTempAddress(SharedPreferences p) { return get(p, "SP_KEY_CLOUD_SC_TEMP_ADDR"); }
    public static void setCloudScTempAddress(SharedPreferences p, String v) { set(p, "SP_KEY_CLOUD_SC_TEMP_ADDR", v); }

    /** The vendor cloud's API address. */
    public static String getCloudAddress(SharedPreferences p) {
        // Unlike get, an absent key returns DEFAULT_API_ADDRESS rather than null.
        return p.getString("SP_KEY_CLOUD_ADDR", DEFAULT_API_ADDRESS);
    }

    /** The join address outside cloud mode. */
    public static String getServerAddress(SharedPreferences p) {
        return p.getString("SP_KEY_SERVER_ADDR", DEFAULT_API_ADDRESS);
    }

    /**
     * Passing null or empty restores the default, since set removes the key.
     */
    public static void setServerAddress(SharedPreferences p, String v) { set(p, "SP_KEY_SERVER_ADDR", v); }

    public static void setCloudUser(SharedPreferences p, String v) { set(p, "SP_KEY_CLOUD_USER", v); }
    public static void setCloudToken(SharedPreferences p, String v) { set(p, "SP_KEY_CLOUD_TOKEN", v); }
    public static void setServerUser(SharedPreferences p, String v) { set(p, "SP_KEY_SERVER_USER", v); }
    public static void setServerToken(SharedPreferences p, String v) { set(p, "SP_KEY_SERVER_TOKEN", v); }
    /**
     * Reads the key that setCloudUser writes; getSpid below reads the one setServerUser writes.
     */
    public static String getCloudSpid(SharedPreferences p) { return get(p, "SP_KEY_CLOUD_USER"); }
    public static String getSpid(SharedPreferences p) { return get(p, "SP_KEY_SERVER_USER"); }

    /**
     * The caller supplies the default for when nothing has been stored.
     */
    public static boolean getStayLogin(SharedPreferences p, boolean defValue) {
        return p.getBoolean("SP_KEY_STAY_LOGIN", defValue);
    }

    public static void setStayLogin(SharedPreferences p, boolean stayLogin) {
        p.edit().putBoolean("SP_KEY_STAY_LOGIN", stayLogin).apply();
    }

    public static void setDisplayMetrics(DisplayMetrics dm) {
        displayMetrics = dm;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    /** Compatible mode draws on a canvas with the common decoder; otherwise MediaCodec does both. */
    public static void applyGraphicsConfig(SessionContext.VideoMode mode, boolean compatible) {
        // MediaCodec arrived in API 16, so older devices take the canvas path whatever compatible
        // says.
        if (compatible || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            mode.renderType = SessionContext.RenderTypes.CANVAS;
            mode.decoderType = SessionContext.DecoderTypes.COMMON;
        } else {
            mode.renderType = SessionContext.RenderTypes.MEDIA_CODEC;
            mode.decoderType = SessionContext.DecoderTypes.MEDIA_CODEC;
        }
    }

    /** Opens the portal on its home page, or on the teacher's sign-in page, over this screen. */
    public static void openPortalClassroom(Activity activity, boolean signIn) {
        Intent intent = new Intent(activity, PortalClassroomActivity.class);
        // CLEAR_TOP finishes any activities above an existing portal instance in the task, and
        // finish below closes this screen too, so back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PortalClassroomActivity.EXTRA_PORTAL_PAGE,
                signIn ? PortalClassroomActivity.PAGE_TEACHER : PortalClassroomActivity.PAGE_HOME);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Signs out and forgets the mode's stored password, then opens the portal. */
    public static void signOutToPortal(Activity activity, boolean signIn) {
        // isUseSc is read after logout, so the password cleared is that of the mode still
        // selected; set with null removes the key.
        LoginManager.getInstance(activity).logout();
        if (isUseSc(activity))
            setScPassword(getPreferences(activity), null);
        else
            setCloudPassword(getPreferences(activity), null);
        openPortalClassroom(activity, signIn);
    }

    public static void setBackgroundState(boolean state) {
        backgroundState = state;
    }

    public static void setPendingState(boolean state) {
        pendingState = state;
    }

    /**
     * Consumes the background and pending states. A return from the background that needs a new
     * sign-in goes to the portal and is reported as handled.
     */
    public static boolean handleResume(Activity activity) {
        // A pending state overrides the background one: background true with pending true counts
        // as a normal resume.
        boolean fromBackground = backgroundState && !pendingState;
        backgroundState = false;
        pendingState = false;
        // When taken, signOutToPortal has already finished the activity, which the true return
        // reports.
        if (fromBackground && isLoginRequired()) {
            signOutToPortal(activity, true);
            return true;
        }
        return false;
    }
}
