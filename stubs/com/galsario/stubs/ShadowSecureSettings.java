package com.galsario.stubs;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.Locale;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for the device's secure settings: like a real device, it has an ANDROID_ID, made once
 * per process, which Robolectric's own settings lack.
 */
@Implements(Settings.Secure.class)
public class ShadowSecureSettings extends ShadowSettings.ShadowSecure {
	private static final String ANDROID_ID = String.format(Locale.US, "%016x", new Random().nextLong());

	@Implementation
	protected static String getString(ContentResolver resolver, String name) {
		String value = ShadowSettings.ShadowSecure.getString(resolver, name);
		return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
	}
}
