package com.galsario.remote.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galsario.classroom.R;

/**
 * A notice with one OK button; the message is set when it is shown.
 */
public class NoticeDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public NoticeDialog(Context context) {
		super(context);
		setCancelable(false);
		setMessage("");
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok_button), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
