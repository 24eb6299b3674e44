package com.galsario.remote.utils;

import com.galsario.remote.JNILib;
import com.galsario.remote.session.InputSender;

/**
 * Mouse input for the remote desktop.
 */
public class InputEventHelper {
	private static final InputSender sender = new InputSender();

	public static void sendMouseEvent(int code, int x, int y, int aux) {
		JNILib.nativeSendMouseEvent(code, x, y, aux);
	}

	/** Mouse wheel by dx, dy. */
	public static void sendScroll(int dx, int dy) {
		sender.sendMouseWheel(dx, dy);
	}

	public static boolean isFromSource(int source, int flag) {
		return (source & flag) == flag;
	}
}
