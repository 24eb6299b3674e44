package com.galsario.remote.player;

import android.content.Context;
import android.os.Handler;

import com.galsario.classroom.R;

/**
 * Handler of the desktop session's events.
 */
public class SessionEventHandler extends Handler {

	/** Ordinals are stored in the server database: keep the order. */
	public enum TouchMode {
		UNDEFINED_MODE,
		GESTURE_MODE,
		TRACKPAD_MODE,
		WIN8_MODE;

		public String toString(Context context) {
			switch (this) {
			case GESTURE_MODE:
				return context.getString(R.string.gesture_mode);
			case TRACKPAD_MODE:
				return context.getString(R.string.trackpad_mode);
			case WIN8_MODE:
				return context.getString(R.string.win8_mode);
			default:
				return name();
			}
		}
	}
}
