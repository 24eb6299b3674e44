/*
 * Screen where the user enters an activation code for a stored account email and submits it. The
 * email comes from preferences and is read-only; a text watcher enables the activate button only
 * when both fields are non-empty and show no error. A click validates, saves email and code, shows
 * a progress dialog and starts a sign-in task with the SHA-1 hex of the code. The task's listener
 * turns its final status code into a Message on messageHandler, which closes the progress dialog
 * and, unless cancelled, shows a success, CertErrorDialog, ProxyAuthDialog or error dialog built
 * in onCreateDialog and filled in onPrepareDialog from a Bundle. Leaving clears the stored
 * password and opens the portal classroom screen.
 */
package com.galsario.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.crypto.DigestUtil;
import com.galsario.remote.dialogs.CertErrorDialog;
import com.galsario.remote.dialogs.ProxyAuthDialog;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.task.FulongSignInTask;
import com.galsario.remote.fulong.task.FulongTask;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.NetworkHelper;
import com.galsario.remote.utils.StEditText;
import com.galsario.remote.utils.TypeConversion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalActivateDeviceActivity extends Activity {
	private final Logger logger = LoggerFactory.getLogger("ST-Main");

	/**
	 * IDs for showDialog; onCreateDialog builds each dialog once and onPrepareDialog updates it
	 * before every show.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_SUCCESS = 2;
	private static final int DIALOG_INVALID_CODE = 3;
	private static final int DIALOG_NETWORK_ERROR = 4;
	private static final int DIALOG_CONFIRM = 5;
	private static final int DIALOG_INFO = 6;

	/**
	 * Message.what values; MSG_ERROR has no case of its own and is handled by the handler's
	 * default branch.
	 */
	private static final int MSG_SUCCESS = 1;
	private static final int MSG_ERROR = 2;
	private static final int MSG_CONFIRM = 3;
	private static final int MSG_INFO = 4;

	/**
	 * Values of errorState, which checkEmailPresent sets and onPrepareDialog reads to pick the
	 * message of DIALOG_INVALID_CODE.
	 */
	private static final int ERROR_NONE = 0;
	private static final int ERROR_EMAIL = 1;
	private static final int ERROR_CENTER = 2;

	private StEditText emailText;
	private StEditText activationText;
	private TextView backToLoginView;
	private Button activateButton;

	/**
	 * Nothing in this class changes it, so the sign-in task receives the string "0".
	 */
	private int sessionId = 0;
	private String email;
	private String activationCode;
	private String encryptedCode;
	/**
	 * True after a cancel or destroy and reset to false each time the progress dialog appears;
	 * messageHandler drops results while it is true.
	 */
	private Boolean cancelled = false;

	private int errorState = ERROR_NONE;
	private SharedPreferences prefs = null;

	/**
	 * Static, so shared by all instances; each onCreate replaces it with the application's client.
	 */
	private static FulongSettings fulongClient;

	/**
	 * Kept so the cancel button and onDestroy can stop the running task; set to null once
	 * cancelled.
	 */
	private FulongTask activateTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = Common.getPreferences(this);

		// By default, the title property is set to the one of current activity.
		// Please set it to empty-string.
		setTitle("");

		setContentView(R.layout.activate_device);
		bindViews();
		setupViews();

		fulongClient = RemoteApp.getFulongClientFrom(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// in case network is down
		if (!NetworkHelper.isNetworkAvailable(this)) {
			// Checked on every resume, so losing the network while away from this screen signs out
			// back to the portal.
			Common.signOutToPortal(this, true);
		}
	}

	@Override
	protected void onDestroy() {
		// Marking cancelled and clearing queued messages together keeps a late task result from
		// showing a dialog on a destroyed activity.
		cancelled = true;
		if (activateTask != null) {
			activateTask.cancel();
			activateTask = null;
		}
		messageHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void bindViews() {
		emailText = (StEditText) findViewById(R.id.email_text);
		activationText = (StEditText) findViewById(R.id.activation_text);
		activateButton = (Button) findViewById(R.id.activation_btn);
		backToLoginView = (TextView) findViewById(R.id.back_to_login);
	}

	private void setupViews() {
		activationText.setTypeface(Typeface.DEFAULT);
		backToLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				leaveActivation(false);
			}
		});

		activateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// checkEmailPresent sets errorState, which decides the message the invalid-code
				// dialog shows.
				if (!checkEmailPresent()) {
					showDialog(DIALOG_INVALID_CODE);
					return;
				}

				if (!validateInputs()) {
					showDialog(DIALOG_INVALID_CODE);
					return;
				}

				if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {
					// saveAccount must run before startActivation, which reads the email and
					// activationCode fields it sets.
					saveAccount();
					showDialog(DIALOG_PROGRESS);

					startActivation();
				} else {
					showDialog(DIALOG_NETWORK_ERROR);
				}
			}
		});

		// Starts disabled; the text watcher below enables it once both fields qualify.
		activateButton.setClickable(false);
		activateButton.setEnabled(false);

		String backHtml = getResources().getString(R.string.activate_back_to_login);
		// Wraps the string in an HTML u tag so the link-like text appears underlined.
		backToLoginView.setText(Html.fromHtml("<u>" + backHtml + "</u>"));

		// update signin button status
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateActivateButton();
			}
		};
		emailText.addTextChangedListener(watcher);
		activationText.addTextChangedListener(watcher);

		// keyboard listener
		emailText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (KeyEvent.ACTION_UP == event.getAction())) {
					activationText.requestFocus();
					return true;
				}
				return false;
			}
		});
		activationText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER) && (KeyEvent.ACTION_UP == event.getAction())) {
					// Enter on the code field submits only when the button is enabled, and
					// consumes the key either way.
					if (activateButton.isClickable()) {
						activateButton.performClick();
					}
					return true;
				}
				return false;
			}
		});

		// load stored email
		email = Common.isUseSc(this) ? Common.getScTempEmail(prefs) : Common.getCloudTempEmail(prefs);
		emailText.setText(email);
		emailText.setEnabled(false);
		activationText.setText(activationCode);
		activationText.requestFocus();
	}

	protected void updateActivateButton() {
		String email = emailText.getText().toString();
		String code = activationText.getText().toString();

		if (email.length() > 0 && TextUtils.isEmpty(emailText.getError()) && code.length() > 0
				&& TextUtils.isEmpty(activationText.getError())) {
			activateButton.setClickable(true);
			activateButton.setEnabled(true);
		} else {
			activateButton.setClickable(false);
			activateButton.setEnabled(false);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Unknown IDs fall through and return null.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		ProgressDialog pDialog;

		switch (id) {
		case DIALOG_PROGRESS:
			pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.activate_diag_title));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			pDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(R.string.cancel_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Marking cancelled makes messageHandler drop the result if the task
							// still reports after cancel.
							cancelled = true;
							if (activateTask != null) {
								activateTask.cancel();
								activateTask = null;
							}
						}
					});
			pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// Reset on every show; the progress dialog is removed after each result, so
					// each activation builds and shows a new one.
					cancelled = false;
				}
			});
			break;

		case DIALOG_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.activate_diag_err_title))
					.setMessage(getString(R.string.activate_diag_err_title))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.ok_button), null);
			dialog = builder.create();
			break;

		case DIALOG_SUCCESS: {
			String infoMessage = null;
			String accountEmail = Common.isUseSc(this) ? Common.getScTempEmail(prefs) : Common.getCloudTempEmail(prefs);
			infoMessage = String.format(getString(R.string.activate_diag_success_text), accountEmail);

			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.activate_diag_success_title)).setMessage(infoMessage).setCancelable(true)
			       .setPositiveButton(getString(R.string.ok_button), null);
			dialog = builder.create();
		}
			break;

		case DIALOG_INVALID_CODE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.activate_diag_err_title))
					.setMessage(getString(R.string.oobe_login_diag_err_text_ste))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
			dialog = builder.create();
			break;

		case DIALOG_NETWORK_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.activate_diag_err_title))
					.setMessage(getString(R.string.oobe_login_diag_network_err_text))
					.setCancelable(true)
					.setPositiveButton(getString(R.string.ok_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									leaveActivation(false);
								}
							});
			dialog = builder.create();
			break;

		case DIALOG_CONFIRM:
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Marks the client as logged in, then re-clicks activate, which repeats
					// validation, saving and a new sign-in task.
					fulongClient.setLoggedIn(true);
					clickActivateButton();
				}
			};
			dialog = new CertErrorDialog(this, listener);
			break;

		case DIALOG_INFO:
			dialog = new ProxyAuthDialog(this);
			break;

		default:
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d, Bundle args) {
		switch (id) {
		case DIALOG_ERROR:
			final AlertDialog appMessageDialog = (AlertDialog) d;
			// ERROR_MESSAGE and FORCE_LOGOUT come from the handler's default branch for each
			// showing.
			String text = args.getString("ERROR_MESSAGE");
			final boolean finishFlag = args.getBoolean("FORCE_LOGOUT");
			appMessageDialog.setMessage(text);
			// Replacing the button's listener stops the dialog from closing by itself, so it
			// dismisses explicitly and leaves only when FORCE_LOGOUT was set.
			appMessageDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					appMessageDialog.dismiss();
					if (finishFlag) {
						leaveActivation(false);
					}
				}
			});
			break;

		case DIALOG_SUCCESS:
			// True for status 2 (arg1 1) and false for status 17 (arg1 0).
			final boolean initPassword = args.getBoolean("INIT_PASSWORD");
			final AlertDialog infoDialog = (AlertDialog) d;
			infoDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					infoDialog.dismiss();
					leaveActivation(initPassword);
				}
			});
			break;

		case DIALOG_INVALID_CODE:
			String message = null;
			// With errorState ERROR_NONE neither branch runs and message stays null.
			if (errorState == ERROR_EMAIL) {
				message = getString(R.string.oobe_login_diag_err_text_ste);
			} else if (errorState == ERROR_CENTER) {
				message = getString(R.string.oobe_input_galsario_center_err_dec);
			}

			final AlertDialog alertDialog = (AlertDialog) d;
			alertDialog.setMessage(message);
			break;

		case DIALOG_INFO:
			args.putInt("TYPE", 8);
			ProxyAuthDialog dialog = (ProxyAuthDialog) d;
			dialog.prepareDialog(args);
			break;

		default:
			break;
		}
		super.onPrepareDialog(id, d, args);
	}

	private boolean checkEmailPresent() {
		errorState = ERROR_NONE;

		if (TextUtils.isEmpty(emailText.getText())) {
			errorState = ERROR_EMAIL;
		}

		return errorState == ERROR_NONE;
	}

	private boolean validateInputs() {
		String email = emailText.getText().toString().trim().toLowerCase();
		String activationCode = activationText.getText().toString();
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(activationCode)) {
			emailText.setText(email);
			return true;
		}

		return false;
	}

	private boolean saveAccount() {
		// Stores the trimmed email in the store chosen by Common.isUseSc, then keeps email and
		// code for startActivation.
		String storedEmail = emailText.getText().toString().trim();
		if (Common.isUseSc(this)) {
			Common.setScTempEmail(prefs, storedEmail);
		} else {
			Common.setCloudTempEmail(prefs, storedEmail);
		}

		email = storedEmail;
		activationCode = activationText.getText().toString();

		return true;
	}

	private void startActivation() {
		try {
			// The code is hashed from its default-charset bytes with SHA-1 and sent as a hex
			// string rather than as typed.
			encryptedCode = TypeConversion.bytesToHex(DigestUtil.sha1(activationCode.getBytes()));

			if (email.contains("@@@@@@")) {
				// Cuts at the marker only when it starts after index 1: "ab@@@@@@x" gives index 2
				// and becomes "ab", while "a@@@@@@x" gives index 1 and stays unchanged.
				if (email.indexOf("@@@@@@") > 1) {
					email = email.substring(0, email.indexOf("@@@@@@"));
				}
			}

			activateTask = new FulongSignInTask(fulongClient, email, encryptedCode, String.valueOf(sessionId));
			activateTask.setResultListener(taskResultListener);
			activateTask.start();
		} catch (Exception e) {
			logger.error("PortalActivateDeviceActivity::activateDevice encrypt activation code failed", e);
		}
	}

	private void leaveActivation(boolean initPassword) {
		// A first-time password sets the client's verbose flag before leaving; the saved password
		// is then cleared for the active store.
		if (initPassword) {
			fulongClient.setVerbose(true);
		}
		if (Common.isUseSc(this)) {
			Common.setScPassword(prefs, null);
		} else {
			Common.setCloudPassword(prefs, null);
		}

		Common.openPortalClassroom(this, false);
		this.finish();

	}

	/**
	 * Moves task results onto the UI thread, where dialogs may be shown.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// In try because dismissDialog throws when this dialog was never shown;
				// removeDialog makes the next activation build a fresh one.
				dismissDialog(DIALOG_PROGRESS);
				removeDialog(DIALOG_PROGRESS);
			} catch (Exception e) {
			}

			// Checked after closing the progress dialog, so a cancelled run still ends with no
			// dialog open.
			if (true == cancelled) {
				return;
			}

			Bundle args = new Bundle();

			switch (msg.what) {
			case MSG_SUCCESS:
				args.putBoolean("INIT_PASSWORD", msg.arg1 > 0);
				showDialog(DIALOG_SUCCESS, args);
				break;

			case MSG_CONFIRM:
				showDialog(DIALOG_CONFIRM);
				break;

			case MSG_INFO:
				args.putInt("TYPE", 8);
				showDialog(DIALOG_INFO, args);
				break;

			default:
				args.putString("ERROR_MESSAGE", (String) msg.obj);
				// FORCE_LOGOUT is true only when arg1 is 0; the task listener always sends 1, so
				// its errors just close the dialog.
				args.putBoolean("FORCE_LOGOUT", 0 == msg.arg1);
				showDialog(DIALOG_ERROR, args);
				break;
			}
		}
	};

	private FulongTask.TaskResultListener taskResultListener = new FulongTask.TaskResultListener() {
		@Override
		public void onTaskResult(FulongTask task, int statusCode, boolean stop) {
			// Only the final report, with stop true, is handled.
			if (!stop) {
				return;
			}

			String message = null;
			switch (statusCode) {
			// Statuses 2 and 17 both succeed and differ only in arg1, which becomes INIT_PASSWORD.
			case 2:
				messageHandler.obtainMessage(MSG_SUCCESS, 1, 0).sendToTarget();
				break;

			case 3:
				message = getString(R.string.activate_diag_invalid_code_text);
				break;

			case 6:
				messageHandler.sendEmptyMessage(MSG_INFO);
				break;

			case 7:
				message = getString(R.string.cloud_access_timeout_text);
				break;

			case 11:
			// Statuses 11, 12 and 13 all open the confirm dialog.
			case 12:
			case 13:
				messageHandler.sendEmptyMessage(MSG_CONFIRM);
				break;

			case 15:
				message = getString(R.string.oobe_login_diag_account_not_existed);
				break;

			case 16:
				message = getString(R.string.oobe_login_diag_account_disabled);
				break;

			case 17:
				messageHandler.obtainMessage(MSG_SUCCESS, 0, 0).sendToTarget();
				break;

			default:
				message = getString(R.string.activate_diag_err_title);
			}

			// Applies to every status, including those that already sent a message above.
			if (task.getErrorMessages() != null) {
				// prefer the task's own error message
				message = task.getErrorMessages().get(0);
			}

			if (message != null) {
				// arg1 1 marks the error as not forcing a leave from this screen.
				Message msg = messageHandler.obtainMessage(MSG_ERROR, 1, 0, message);
				messageHandler.sendMessage(msg);
			}
		}

	};

	/**
	 * Public so the confirm dialog's listener can rerun the whole activation path.
	 */
	public void clickActivateButton() {
		activateButton.performClick();
	}
}
