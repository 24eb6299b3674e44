/*
 * Wraps the system connectivity and Wi-Fi services to report whether a network is up, read the
 * Wi-Fi MAC as text or bytes, format an int address, and toast a lost-connection message.
 */
package com.galsario.remote.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.widget.Toast;

import com.galsario.classroom.R;

/**
 * Network state and this device's Wi-Fi address.
 */
public class NetworkHelper {
	/**
	 * The placeholder Android reports when it hides the real MAC; it is treated as unknown.
	 */
	private static final String UNKNOWN_MAC = "02:00:00:00:00:00";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null info, reported as unavailable.
		return info != null && info.isConnected();
	}

	/** The Wi-Fi MAC as "aa:bb:cc:dd:ee:ff", or fallback when the device doesn't tell it. */
	public static String getMacAddress(Context context, String fallback) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		if (mac == null || UNKNOWN_MAC.equals(mac)) {
			return fallback;
		}
		return mac.toLowerCase();
	}

	/** The MAC's six bytes, or null when the device doesn't tell it. */
	public static byte[] getDeviceIdBytes(Context context) {
		String mac = getMacAddress(context, null);
		if (mac == null) {
			return null;
		}
		// Each hex pair becomes one byte, so "aa:bb:cc:dd:ee:ff" gives six bytes with 0xff stored
		// as -1; a part that is not hex throws NumberFormatException.
		String[] parts = mac.split(":");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}

	public static String ipToString(int ip) {
		return Formatter.formatIpAddress(ip);
	}

	public static void showNetworkError(Context context) {
		Toast.makeText(context, R.string.connection_lost, Toast.LENGTH_LONG).show();
	}
}
