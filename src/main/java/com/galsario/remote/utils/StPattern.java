package com.galsario.remote.utils;

import java.util.regex.Pattern;

/**
 * Address checks of the sign-in and join fields: a host or IPv4 address with an optional port,
 * written bare or after https://.
 */
public class StPattern {
	private static final String HOST = "[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*";
	private static final Pattern IP_ADDRESS = Pattern.compile(
			"((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	private static final Pattern ADDRESS = Pattern.compile("(https://)?" + HOST + "(:\\d{1,5})?/?", Pattern.CASE_INSENSITIVE);
	private static final Pattern URL = Pattern.compile("(https://)?" + HOST + "(:\\d{1,5})?(/\\S*)?", Pattern.CASE_INSENSITIVE);

	public static boolean isIpAddress(String text) {
		return text != null && IP_ADDRESS.matcher(text).matches();
	}

	public static boolean isValidAddress(String text) {
		return text != null && ADDRESS.matcher(text).matches();
	}

	public static boolean isValidUrl(String text) {
		return text != null && URL.matcher(text).matches();
	}
}
