package com.galsario.stubs;

import android.content.Context;

import com.galsario.remote.JNILib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native remote-desktop engine (libstffmpeg, libiris-jni), which can't be had
 * here: a Robolectric shadow of JNILib that loads no library. nativeSetContext refuses, so the
 * app's integrity check stays in force. The options the app sets are kept for a run to read.
 */
@Implements(JNILib.class)
public class ShadowJNILib {
	public static final Map<Integer, Integer> options = new ConcurrentHashMap<Integer, Integer>();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static boolean nativeSetContext(Context ctx) {
		return false;
	}

	@Implementation
	protected static void nativeSetOption(int type, int value) {
		options.put(type, value);
	}

	@Resetter
	public static void reset() {
		options.clear();
	}
}
