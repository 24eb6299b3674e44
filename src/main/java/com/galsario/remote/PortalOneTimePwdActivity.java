/*
 * Lets the user set a new password after signing in with a one-time password, then registers it
 * with the server. A text watcher and key listener enable the submit button only while both fields
 * are filled, and submit checks that they match before starting a RegisterTask. The task's result
 * listener turns each result code into a Handler message, and the handler dismisses the progress
 * dialog and shows the matching dialog. The old managed-dialog API creates each dialog once in
 * onCreateDialog and fills it per showing in onPrepareDialog, using a Bundle or the errorType
 * field. On success or a forced logout the new password is encrypted, saved to preferences and the
 * activity finishes.
 */
package com.galsario.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.galsario.classroom.R;
import com.galsario.remote.crypto.StringCipher;
import com.galsario.remote.dialogs.CertErrorDialog;
import com.galsario.remote.dialogs.ProxyAuthDialog;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.fulong.task.FulongTask;
import com.galsario.remote.fulong.task.RegisterTask;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.NetworkHelper;
import com.galsario.remote.utils.StEditText;

import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Portal set password activity.
 */
public class PortalOneTimePwdActivity extends Activity {

    /**
     * Managed dialog ids passed to showDialog; each is built in onCreateDialog and adjusted in
     * onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS        = 0;
    private static final int DIALOG_ERROR           = 1;
    private static final int DIALOG_MISMATCH        = 2;
    private static final int DIALOG_NO_NETWORK      = 3;
    private static final int DIALOG_FORCE_LOGOUT    = 4;
    private static final int DIALOG_INIT_SUCCESS    = 5;
    private static final int DIALOG_SERVER_ERROR    = 6;

    /**
     * Handler message codes that carry task results back to the handler, which maps them to
     * dialogs.
     */
    private static final int MSG_SUCCESS			= 1;
    private static final int MSG_FAILURE			= 2;
    private static final int MSG_NETWORK_ERROR		= 3;
    private static final int MSG_FORCE_LOGOUT		= 4;

    /**
     * Values for errorType, which decides the text of the mismatch dialog in onPrepareDialog.
     */
    private static final int ERR_NONE				= 0;
    private static final int ERR_STE			    = 1;
    private static final int ERR_GALSARIO_CENTER   = 2;
    private static final int ERR_PASSWORD_MISMATCH 	= 3;


    private final Logger logger = LoggerFactory.getLogger("ST-Main");

    private StEditText passwordText;
    private StEditText confirmText;
    private Button submitButton;

    private FulongSettings remoteApp = null;

    /**
     * Set by the progress dialog's cancel button and cleared whenever that dialog is shown; when
     * true the handler drops a late task result instead of showing a dialog.
     */
    private Boolean cancelled = false;
    /**
     * One-time password from the launching intent; submitPassword refuses to register without it
     * and isInputValid needs it when the client is verbose.
     */
    private String oneTimePwd = null;
    /**
     * The running registration task, kept so the progress dialog's cancel button can stop it.
     */
    private FulongTask fulongTask = null;
    private int errorType = 0;
    private SharedPreferences sharedPrefs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPrefs = Common.getPreferences(this);
        setContentView(R.layout.init_password);

        //action bar
        ActionBarHelper apBar = new ActionBarHelper(this);
        apBar.setShowTitle(false);
        apBar.disableHomeUp(this);

        remoteApp = RemoteApp.getFulongClientFrom(this);
        Intent intent = getIntent();
        oneTimePwd = intent.getStringExtra("ONE_TIME_PWD");

        initViews();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a network the user is signed out to the portal on every resume, not just the
        // first one.
        if (!NetworkHelper.isNetworkAvailable(this))
        {
            Common.signOutToPortal(this, true);
        }
    }

    private void initViews() {
        passwordText = (StEditText) findViewById(R.id.password_text);
        confirmText = (StEditText) findViewById(R.id.password_confirm);
        submitButton = (Button) findViewById(R.id.initpassword_btn);
    }

    private void bindListeners() {
        passwordText.setTypeface(Typeface.DEFAULT);
        confirmText.setTypeface(Typeface.DEFAULT);

        // Submit runs in order: hide the keyboard, check that the fields match, check the input,
        // then show progress and submit only if a network is available.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (!isPasswordMatched()) {
                    showDialog(DIALOG_MISMATCH);
                    return;
                }

                if (!isInputValid()) {
                    // Invalid input reuses the mismatch dialog; its text comes from errorType,
                    // which isPasswordMatched has just reset to ERR_NONE.
                    showDialog(DIALOG_MISMATCH);
                    return;
                }

                if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {
                    showDialog(DIALOG_PROGRESS);
                    submitPassword();
                } else {
                    showDialog(DIALOG_NO_NETWORK);
                }
            }
        });
        // Starts disabled; the watcher and key listener enable it once both fields hold text.
        submitButton.setClickable(false);
        submitButton.setEnabled(false);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
            }

            @Override
            public void afterTextChanged(Editable s){
                updateSubmitState();
            }
        };
        passwordText.addTextChangedListener(watcher);
        confirmText.addTextChangedListener(watcher);

        View.OnKeyListener keyListener = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Enter on key release acts as a submit press, but only while the button is
                // clickable; every other key release rechecks the button state.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    if (submitButton.isClickable()) {
                        submitButton.performClick();
                    }
                }
                else if (KeyEvent.ACTION_UP == event.getAction())
                {
                    updateSubmitState();
                }

                // Returning false lets the field handle the key normally as well.
                return false;
            }

        };
        passwordText.requestFocus();
        passwordText.setOnKeyListener(keyListener);
        confirmText.setOnKeyListener(keyListener);
    }

    /**
     * Enables submit only when both fields are non-empty and neither shows an error; for example
     * "abc" with an empty confirm field keeps it disabled.
     */
    protected void updateSubmitState()
    {
        String password = passwordText.getText().toString();
        String confirm = confirmText.getText().toString();

        if ((password.length() > 0) && TextUtils.isEmpty(passwordText.getError())
                && (confirm.length() > 0) && TextUtils.isEmpty(confirmText.getError()))
        {
            submitButton.setClickable(true);
            submitButton.setEnabled(true);
        }
        else
        {
            submitButton.setClickable(false);
            submitButton.setEnabled(false);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        AlertDialog dialog = null;
        switch (id)
        {
            // The progress dialog cannot be dismissed by back or outside taps; its only button
            // cancels and clears the task and sets cancelled, so the result handler will ignore
            // any later result.
            case DIALOG_PROGRESS:
                ProgressDialog pDialog = new ProgressDialog(PortalOneTimePwdActivity.this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.initpassword_diag_title));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        cancelled = true;
                        if (fulongTask != null) {
                            fulongTask.cancel();
                            fulongTask = null;
                        }
                    }
                });

                // Each showing starts with cancelled false, so a cancel from an earlier attempt
                // does not hide this attempt's result.
                pDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        // need to reset the cancelled indicator
                        cancelled = false;
                    }
                });

                break;

            case DIALOG_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.initpassword_diag_err_title))
                        .setMessage(getString(R.string.initpassword_diag_err_text))
                        .setPositiveButton(getString(R.string.ok_button), null)
                        .create();
                break;

            case DIALOG_MISMATCH:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.initpassword_diag_err_title))
                        .setMessage(getString(R.string.initpassword_diag_failed_text))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                            // Clearing both fields also disables submit through the text watcher,
                            // so the user must type both again.
                            public void onClick(DialogInterface dialog, int id) {
                                passwordText.setText("");
                                confirmText.setText("");
                                passwordText.requestFocus();

                                dialog.dismiss();
                            }
                        })
                        .create();
                break;

            case DIALOG_NO_NETWORK:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.initpassword_diag_err_title))
                        .setMessage(getString(R.string.oobe_login_diag_network_err_text))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                            // Leaving on a network error still saves whatever password was typed,
                            // through returnToLogin.
                            public void onClick(DialogInterface dialog, int id) {
                                returnToLogin();
                            }
                        })
                        .create();
                break;

            case DIALOG_FORCE_LOGOUT:
                // Marks the client as logged in and presses submit again, re-running the whole
                // validation and submit sequence.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        remoteApp.setLoggedIn(true);
                        clickSubmit();
                    }
                };

                dialog = new CertErrorDialog(this, listener);
                break;

            case DIALOG_INIT_SUCCESS:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.initpassword_diag_init_success))
                        .setMessage(getString(R.string.initpassword_diag_init_success_text))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok_button), null)
                        .create();
                break;

            case DIALOG_SERVER_ERROR :
                dialog = new ProxyAuthDialog(this);
                break;
        }

        return dialog;
    }

    /**
     * Saves the typed password in the client and, encrypted, in preferences before finishing. If
     * the field is empty or encryption throws, scPassword stays null and null is stored. The
     * isUseSc flag picks whether the SC or cloud password pair is written.
     */
    private void returnToLogin()
    {
        remoteApp.setVerbose(false);
        remoteApp.setPassword(passwordText.getText().toString());

        String scPassword = null;
        String password = passwordText.getText().toString();

        // save the password
        if (!TextUtils.isEmpty(password))
        {
            try
            {
                scPassword = StringCipher.getInstance(getApplicationContext()).encrypt(password);
            }
            catch (Exception e)
            {
                logger.error("PortalOneTimePwdActivity::returnToLogin",e);
            }
        }

        if (Common.isUseSc(getApplicationContext()))
        {
            Common.setScPassword(sharedPrefs, scPassword);
            Common.setScTempPassword(sharedPrefs, scPassword);
        }
        else
        {
            Common.setCloudPassword(sharedPrefs, scPassword);
            Common.setCloudTempPassword(sharedPrefs, scPassword);
        }

        finish();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs on every showing, unlike onCreateDialog, so per-attempt text and button actions are
        // set here.
        switch (id) {
            case DIALOG_ERROR:
                // shown without arguments when no one-time password is present
                if (args == null) {
                    // A null Bundle keeps the text from onCreateDialog and the default OK button.
                    break;
                }
                String errorMessage = args.getString("ERROR_MESSAGE");
                final boolean forceLogout = args.getBoolean("FORCE_LOGOUT");

                final AlertDialog diag = (AlertDialog) dialog;
                diag.setMessage(errorMessage);
                // The positive button gets a new listener on each showing, so forceLogout always
                // comes from the current result; it clears the fields and leaves the screen only
                // when forceLogout is set.
                diag.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        diag.dismiss();

                        passwordText.requestFocus();
                        passwordText.setText("");
                        confirmText.setText("");

                        if(forceLogout)
                        {
                            returnToLogin();
                        }
                    }
                });

                break;

            case DIALOG_MISMATCH:
                String message;
                // errorType is set by isPasswordMatched; ERR_PASSWORD_MISMATCH and any unlisted
                // value share the default text.
                switch (errorType)
                {
                    case ERR_STE:
                        message = getString(R.string.oobe_login_diag_err_text_ste);
                        break;
                    case ERR_GALSARIO_CENTER:
                        message = getString(R.string.oobe_input_galsario_center_err_dec);
                        break;
                    case ERR_PASSWORD_MISMATCH:
                    default:
                        message = getString(R.string.initpassword_diag_err_text);
                        break;
                }
                ((AlertDialog) dialog).setMessage(message);
                break;

            case DIALOG_INIT_SUCCESS:
                // Comes from the handler, true when the success message had arg1 above 0, which
                // the task listener sets for result code 10.
                final boolean notActivate = args.getBoolean("NOT_ACTIVATE");
                final AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // In that case the stored password is cleared and the device activation
                        // screen opens; otherwise the password is saved and the activity returns
                        // to login.
                        if (notActivate)
                        {
                            if (Common.isUseSc(getApplicationContext()))
                            {
                                Common.setScPassword(sharedPrefs, null);
                            }
                            else
                            {
                                Common.setCloudPassword(sharedPrefs, null);
                            }

                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), PortalActivateDeviceActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        else
                        {
                            returnToLogin();
                        }

                    }
                });
                break;

            case DIALOG_SERVER_ERROR :
                // Sets TYPE to 7 before handing the Bundle to ProxyAuthDialog.
                args.putInt("TYPE", 7);
                ((ProxyAuthDialog)dialog).prepareDialog(args);
                break;
        }

        // The base call is made last, after the dialog contents have been set for this showing.
        super.onPrepareDialog(id, dialog, args);
    }

    public void clickSubmit()
    {
        submitButton.performClick();
    }

    private void submitPassword() {
        try {
            // An empty one-time password skips the task: the progress dialog is removed and
            // DIALOG_ERROR is shown without arguments.
            if (!TextUtils.isEmpty(oneTimePwd)) {
                String emailAddress;
                if (Common.isUseSc(this))
                {
                    emailAddress = Common.getScTempEmail(sharedPrefs);
                }
                else
                {
                    emailAddress = Common.getCloudTempEmail(sharedPrefs);
                }

                String email = emailAddress;
                if (emailAddress.contains("@@@@@@") && (emailAddress.indexOf("@@@@@@") > 1))
                {
                    email = emailAddress.substring(0, emailAddress.indexOf("@@@@@@"));
                }

                String password = passwordText.getText().toString();
                // The password is URL-encoded as UTF-8, so "a b&c" is sent as "a+b%26c".
                fulongTask = new RegisterTask(remoteApp, email, oneTimePwd, true,
                            URLEncoder.encode(password, "UTF-8"));

                // The listener is attached before start so that no result is missed.
                fulongTask.setResultListener(taskResultListener);
                fulongTask.start();

            } else {
                removeDialog(DIALOG_PROGRESS);
                showDialog(DIALOG_ERROR);
            }
        } catch (Exception e) {
            // Any exception, including a failed encoding, is only logged, with no dialog shown.
            logger.error("PortalOneTimePwdActivity::setPassword encrypt password failed", e);
        }

    }

    private boolean isPasswordMatched() {
        String password = passwordText.getText().toString();
        String confirm = confirmText.getText().toString();

        // Reset on each call, so a match clears an error left from an earlier attempt.
        errorType = ERR_NONE;
        if (!password.equals(confirm)) {
            errorType = ERR_PASSWORD_MISMATCH;
        }

        return (errorType == ERR_NONE);
    }

    private boolean isInputValid() {
        String password = passwordText.getText().toString();
        String confirm = confirmText.getText().toString();

        // Both fields must be non-empty, and a verbose client additionally needs the one-time
        // password.
        return ((remoteApp.isVerbose() == false || !TextUtils.isEmpty(oneTimePwd))
                && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirm));
    }

    /**
     * Receives task results on the thread that created the activity, where dialogs may be shown.
     * The progress dialog is dismissed and removed first, ignoring errors if it is not showing,
     * and removal makes showDialog build a fresh one for the next attempt.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                dismissDialog(DIALOG_PROGRESS);
                removeDialog(DIALOG_PROGRESS);
            } catch (Exception e) {
            }

            if (cancelled) {
                return;
            }

            Bundle bundle = new Bundle();
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SUCCESS:
                    bundle.putBoolean("NOT_ACTIVATE", msg.arg1 > 0);
                    showDialog(DIALOG_INIT_SUCCESS, bundle);
                    break;

                case MSG_FAILURE:
                default:
                    bundle.putString("ERROR_MESSAGE", (String) msg.obj);
                    // arg1 0, the default, means force logout; the listener sets arg1 to 1 only
                    // for result code 3, whose error dialog then just clears the fields.
                    bundle.putBoolean("FORCE_LOGOUT", msg.arg1 == 0 ?  true : false );
                    showDialog(DIALOG_ERROR, bundle);
                    break;

                // MSG_FORCE_LOGOUT shows the ProxyAuthDialog with TYPE 7, while MSG_NETWORK_ERROR
                // shows the CertErrorDialog, whose button resubmits.
                case MSG_FORCE_LOGOUT:
                    bundle.putInt("TYPE", 7);
                    showDialog(DIALOG_SERVER_ERROR, bundle);
                    break;

                case MSG_NETWORK_ERROR:
                    showDialog(DIALOG_FORCE_LOGOUT);
                    break;
            }
        }
    };

    /**
     * Maps registration result codes to handler messages; results whose isOOBE is false send
     * nothing.
     */
    private FulongTask.TaskResultListener taskResultListener = new FulongTask.TaskResultListener() {
        @Override
        public void onTaskResult(FulongTask task, int resultCode, boolean isOOBE) {
            if (isOOBE) {
                switch (resultCode) {
                    case 10:
                        // Codes 10 and 2 both mean success: arg1 1 for code 10 sends the user to
                        // device activation, and arg1 0 for code 2 returns to login.
                        handler.obtainMessage(MSG_SUCCESS, 1, 0).sendToTarget();
                        break;

                    case 2:
                        handler.obtainMessage(MSG_SUCCESS, 0, 0).sendToTarget();
                        break;

                    case 6:
                        handler.sendEmptyMessage(MSG_FORCE_LOGOUT);
                        break;

                    case 11:
                    case 12:
                    case 13:
                        handler.sendEmptyMessage(MSG_NETWORK_ERROR);
                        break;

                    default:
                        String defaultMsg;
                        // Code 7 gets the access timeout text and other codes the generic failure
                        // text; the first server error message, when present, replaces either.
                        if(7 == resultCode) {
                            defaultMsg = getString(R.string.cloud_access_timeout_text);
                        } else {
                            defaultMsg = getString(R.string.initpassword_diag_failed_text);
                        }
                        String msg = defaultMsg;
                        if (task.getErrorMessages() != null) {
                            msg = task.getErrorMessages().get(0);
                        }

                        Message message = handler.obtainMessage(MSG_FAILURE, msg);
                        if (3 == resultCode)
                        {
                            message.arg1 = 1;
                        }
                        message.sendToTarget();
                        break;
                }
            }
        }
    };
}
