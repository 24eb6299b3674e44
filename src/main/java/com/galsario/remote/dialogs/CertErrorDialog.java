/*
 * Shows an alert warning about a server certificate problem. Its go-back button dismisses the
 * dialog. When a listener was supplied, an ignore button is wired to that listener. updateMessage
 * later replaces the text with one chosen from an error code in a Bundle.
 */
package com.galsario.remote.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.galsario.classroom.R;

public class CertErrorDialog extends AlertDialog {
	public static final String EXTRA_CERT_ERR_CODE = "CERT_ERR_CODE";
	private OnClickListener listener;
	private int errorCode;

	public CertErrorDialog(Context context, OnClickListener listener) {
		super(context);
		setOwnerActivity((Activity) context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setup basic layout
		setIcon(Build.VERSION.SDK_INT >= 11 ? R.drawable.ic_dialog_alert_holo_light : android.R.drawable.ic_dialog_alert);

		setMessage(getContext().getString(R.string.ssl_certificate_warning));
		setTitle(R.string.ssl_certificate_warning_title);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.ssl_certificate_goback),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});

		// Without a listener no positive button is added, so going back is the only choice.
		if (this.listener != null) {
			setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ssl_certificate_ignore),
					listener);
		}

		super.onCreate(savedInstanceState);
	}

	public final void updateMessage(Bundle args) {
		if (args == null) {
			return;
		}

		// A missing key reads as 0, and any code other than 11 or 13 keeps the generic warning
		// text.
		errorCode = args.getInt(EXTRA_CERT_ERR_CODE);
		int msgId = R.string.ssl_certificate_warning;

		// 11: certificate expired, 13: certificate not yet valid
		switch (errorCode) {
		case 11:
			msgId = R.string.ssl_certificate_expired;
			break;
		case 13:
			msgId = R.string.ssl_certificate_not_yet_valid;
			break;
		}

		setMessage(getContext().getString(msgId));
	}
}
