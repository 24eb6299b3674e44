/*
 * Shows an alert that either collects a password or reports a wrong one, depending on a hint type
 * passed in a Bundle. onCreate builds the input view and buttons. prepareDialog must run after
 * creation, because it looks up views and buttons that exist only then. It also stores the
 * MessageHandler that a positive click later sends the typed text to. Enter in the text field
 * presses the positive button, so both routes end in onClick.
 */
package com.galsario.remote.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.MessageHandler;
import com.galsario.remote.utils.ViewUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordDialog extends AlertDialog implements DialogInterface.OnClickListener {
	private static final String TAG = "ST-View";
	private final static Logger LOG = LoggerFactory.getLogger(TAG);

	/**
	 * prepareDialog sets this handler. While it is null, a positive click sends nothing.
	 */
	private MessageHandler handler;

	public PasswordDialog(Context context) {
		super(context);
		setOwnerActivity((Activity) context);
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.trace("InputPasswordDialog::onCreate+");
		LayoutInflater factory = getLayoutInflater();

		View textEntryView = factory.inflate(R.layout.password_dialog, null);
		setView(textEntryView);
		setIcon(Build.VERSION.SDK_INT >= 11 ? R.drawable.ic_dialog_alert_holo_light : android.R.drawable.ic_dialog_alert);

		final EditText et = (EditText) textEntryView
				.findViewById(R.id.pwd_edittext);
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		et.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down half of Enter triggers the click. Other keys and the key-up
				// return false so the field handles them normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
					boolean result = getButton(DialogInterface.BUTTON_POSITIVE)
							.performClick();
					return result;
				} else
					return false;
			}
		});

		et.setTypeface(Typeface.SANS_SERIF);
		et.setHintTextColor(Color.GRAY);

		setTitle(R.string.app_galsario);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(
				R.string.ok_button), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(
				R.string.cancel_button), this);
		super.onCreate(savedInstanceState);
		LOG.trace("InputPasswordDialog::onCreate-");
	}

	public void prepareDialog(Bundle args, MessageHandler handler) {
		LOG.trace("InputPasswordDialog::onPrepareDialog+");
		this.handler = handler;
		// args must not be null. A missing hintType reads as 0, which matches no case, so apart
		// from the cleared field the layout stays as it was.
		int type = args.getInt("hintType");

		EditText et = (EditText) findViewById(R.id.pwd_edittext);
		TextView tv = (TextView) findViewById(R.id.pwd_message);
		TextView hints = (TextView) findViewById(R.id.pwd_hints);
		// The title icon is fetched by internal platform id and may not be found, hence the null
		// checks below.
		ImageView icon = (ImageView) findViewById(ViewUtil.getInternalViewId("icon"));
		// Clearing the field first keeps a previous entry from showing when the dialog is reused.
		et.setText("");
		switch (type) {
		// Types 3 and 4 show the entry field with different titles and hints, and only type 4 also
		// shows the hints text.
		case 3:
			if (icon != null) {
				icon.setVisibility(View.GONE);
			}
			setTitle(R.string.connect_pwd_ste);
			et.setHint(R.string.email_pwd_hint);
			et.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
			hints.setVisibility(View.GONE);
			getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(
					View.VISIBLE);
			getButton(DialogInterface.BUTTON_NEGATIVE).setText(
					R.string.cancel_button);
			break;
		case 4:
			if (icon != null) {
				icon.setVisibility(View.GONE);
			}
			setTitle(R.string.connect_pwd_adv);
			et.setHint(R.string.password);
			et.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
			hints.setVisibility(View.VISIBLE);
			getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(
					View.VISIBLE);
			getButton(DialogInterface.BUTTON_NEGATIVE).setText(
					R.string.cancel_button);
			break;
		// Types 13 and 14 hide the field and the positive button and show a message. The negative
		// button is relabeled OK and becomes the only way to close the dialog.
		case 13:
		case 14:
			if (icon != null) {
				icon.setVisibility(View.VISIBLE);
			}
			setTitle(type == 13 ? R.string.connect_pwd_wrong_tilte : R.string.connect_pwd_wrong_tilte_adv);
			et.setVisibility(View.GONE);
			tv.setText(type == 13 ? R.string.connect_pwd_wrong_msg : R.string.connect_pwd_wrong_msg_adv);
			tv.setVisibility(View.VISIBLE);
			hints.setVisibility(View.GONE);
			getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
			getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.ok_button);
			break;
		}
		LOG.trace("InputPasswordDialog::onPrepareDialog-");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The soft keyboard is hidden for either button before the dialog closes.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		if (which == DialogInterface.BUTTON_POSITIVE) {
			EditText et = (EditText) findViewById(R.id.pwd_edittext);
			if (this.handler != null) {
				// Message code 100 carries the typed text as its obj, and the handler's owner
				// decides how to use it.
				this.handler.sendMessage(this.handler.obtainMessage(
						100, et.getText()
								.toString()));
			}
		}
	}
}
