/*
 * Asks for a proxy user name and password. The title includes the system default proxy host and
 * port when one is set. On OK the password is encrypted with StringCipher and both values are
 * written to shared preferences. Then a step chosen by the type from prepareDialog is posted to
 * the clicking thread's looper. An encryption failure stops everything before any value is saved.
 */
package com.galsario.remote.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Proxy;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.galsario.classroom.R;
import com.galsario.remote.PortalActivateDeviceActivity;
import com.galsario.remote.crypto.StringCipher;
import com.galsario.remote.utils.Common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyAuthDialog extends AlertDialog implements
		DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	/**
	 * These are the type constants. prepareDialog may also store 0, 8 or any other int taken from
	 * its Bundle.
	 */
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;
	public static final int TYPE_6 = 6;

	private static final String TAG = "ST-View";
	private final static Logger LOG = LoggerFactory.getLogger(TAG);

	private EditText nameEdit;
	private EditText pwdEdit;

	/**
	 * Holds TYPE_4 until prepareDialog runs. After that it takes the Bundle value, or 0 when TYPE
	 * is missing.
	 */
	private int type = TYPE_4;

	public ProxyAuthDialog(Context context) {
		super(context);
		setOwnerActivity((Activity) context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LOG.trace("ProxyAuthorizationDialog::onCreate+");

		LayoutInflater factory = getLayoutInflater();

		View textEntryView = factory.inflate(R.layout.proxy_dialog, null);
		setView(textEntryView);

		bindViews(textEntryView);
		setupListeners();

		if (savedInstanceState == null) {
			nameEdit.setText("");
			pwdEdit.setText("");
		}

		super.onCreate(savedInstanceState);
		LOG.trace("ProxyAuthorizationDialog::onCreate-");
	}

	private void bindViews(View view) {
		nameEdit = (EditText) view.findViewById(R.id.name_edittext);
		pwdEdit = (EditText) view.findViewById(R.id.pwd_edittext);
	}

	private void setupListeners() {
		nameEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The name field acts on the key-up of Enter (action 1) and moves focus to the
				// password field instead of submitting.
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (1 == event.getAction())) {
					pwdEdit.requestFocus();
					return true;
				}
				return false;
			}
		});

		pwdEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter key-down in the password field clicks the positive button, so the OK path
				// in onClick runs.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					boolean result = getButton(DialogInterface.BUTTON_POSITIVE)
							.performClick();
					return result;
				} else
					return false;
			}
		});

		setTitle(getContext().getResources().getString(R.string.proxy_auth_title));
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(
				R.string.ok_button), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(
				R.string.cancel_button), this);
		setOnDismissListener(this);
	}

	public void prepareDialog(Bundle args) {
		LOG.trace("ProxyAuthorizationDialog::onPrepareDialog+");

		// When the host is empty the title stays the plain string. Otherwise the host and port go
		// on a second line, e.g. the title, a newline, then host : 8080.
		String hostName = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		String title = getContext().getString(R.string.proxy_auth_title);

		if (!TextUtils.isEmpty(hostName)) {
			StringBuilder sb = new StringBuilder();
			sb.append(title).append("\n").append(hostName.toString()).append(
					" : ").append(port);
			title = sb.toString();
		}

		setTitle(title);

		// args must not be null, and a missing TYPE reads as 0.
		type = args.getInt("TYPE", 0);

		LOG.trace("ProxyAuthorizationDialog::onPrepareDialog-");
	}

	private void reactivateDevice() {
		// The Handler binds to the looper of the thread calling onClick, so the step runs after
		// the click handling returns.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (type) {
				case 0:
				case TYPE_3:
					break;

				case TYPE_4:

					break;

				case TYPE_5:

					break;

				case TYPE_6:

					break;

				// Only type 8 acts, pressing the owner activity's activate button. The owner must
				// then be a PortalActivateDeviceActivity or the cast throws.
				case 8:
					((PortalActivateDeviceActivity) getOwnerActivity())
							.clickActivateButton();
					break;
				}
			}
		});
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			SharedPreferences sp = Common.getPreferences(getContext());

			String name = nameEdit.getText().toString();
			String pwd = pwdEdit.getText().toString();

			String encryptedPwd = null;
			// If encryption throws, the error is logged and nothing is saved or posted. The dialog
			// still closes, as for any button.
			try {
				encryptedPwd = StringCipher.getInstance(getContext()).encrypt(
						pwd);
			} catch (Exception e) {
				LOG.error("ProxyAuthorizationDialog::onClick e:"
						+ e.toString());
				return;
			}

			// Each value is committed synchronously in its own edit, name first, before
			// reactivateDevice reads type.
			sp.edit().putString("SP_KEY_PROXY_NAME", name).commit();
			sp.edit().putString("SP_KEY_PROXY_PWD", encryptedPwd).commit();

			reactivateDevice();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

}
