package com.galsario.remote.whiteboard;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the whiteboard's gesture and toolbar messages on the main thread, wherever they are sent
 * from.
 */
public class WhiteboardHandler extends Handler {
	public WhiteboardHandler() {
		super(Looper.getMainLooper());
	}
}
