/*
 * Message codes for connection progress; each equals the ProgressState STATE_ constant of the same
 * name.
 */
package com.galsario.remote.progress;

import android.os.Handler;

public class ProgressHandler extends Handler {
	public static final int MSG_IDLE = 1;
	public static final int MSG_STARTED = 2;
	public static final int MSG_COMPLETED = 3;
	public static final int MSG_STOPPING = 4;
	public static final int MSG_ERROR = 5;

}
