package com.galsario.stubs;

import com.galsario.remote.utils.SystemInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for SystemInfo's native property read (libiris-jni): no system property is known.
 */
@Implements(SystemInfo.class)
public class ShadowSystemInfo {
	@Implementation
	protected static String getProperty(String systemProperty) {
		return null;
	}
}
