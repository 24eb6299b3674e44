package com.galsario.remote;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler on the main thread for the messages that dialogs send back to their screen.
 */
public class MessageHandler extends Handler {
	public MessageHandler() {
		super(Looper.getMainLooper());
	}
}
