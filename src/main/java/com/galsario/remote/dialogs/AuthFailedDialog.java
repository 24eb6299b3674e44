/*
 * Shows a non-cancelable alert reporting a failed authorization or access request, with a single
 * positive button labeled for logout. The title depends on whether cloud access is in use.
 */
package com.galsario.remote.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.galsario.classroom.R;
import com.galsario.remote.utils.Common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthFailedDialog extends AlertDialog implements
		DialogInterface.OnClickListener {
	private static final String TAG = "ST-View";
	private final static Logger LOG = LoggerFactory.getLogger(TAG);

	public AuthFailedDialog(Context context) {
		super(context);
		// The context must be an Activity, since it is cast to become the owner.
		setOwnerActivity((Activity) context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.trace("BEAuthFailedDialog::onCreate-");
		setTitle(Common.isUseSc(getContext()) ? R.string.cloud_access_timeout_title : R.string.oobe_logintimeout_diag_title);
		String msg = getContext().getString(R.string.api_err_diag_desc);
		setMessage(msg);
		// setCancelable(false) blocks back-key dismissal, so the button is the only way to close
		// the dialog.
		setCancelable(false);

		setButton(DialogInterface.BUTTON_POSITIVE, getContext()
				.getString(R.string.oobe_logout_button),
				this);

		super.onCreate(savedInstanceState);
		LOG.trace("BEAuthFailedDialog::onCreate-");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
