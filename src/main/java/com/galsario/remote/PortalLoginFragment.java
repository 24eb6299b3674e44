/*
 * Runs the teacher sign-in screen. Three form fields (server address, email and password) gate a
 * sign-in button. Pressing it posts a message to uiHandler, which checks the address and the
 * network, stores the account in temporary preferences, copies it into the shared session and asks
 * the LoginManager singleton to log in. An observer, registered in onResume and removed in
 * onPause, turns each login state change into a Bundle message so that handleLoginStateUpdate runs
 * through uiHandler. ST_LOGIN either opens the one-time password screen or promotes the temporary
 * account and starts MainActivity; ST_LOGOUT routes the error code to a child DialogFragment, and
 * each show method skips a tag that is already present.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galsario.classroom.R;
import com.galsario.remote.crypto.DigestUtil;
import com.galsario.remote.crypto.StringCipher;
import com.galsario.remote.dialogs.CertErrorDialog;
import com.galsario.remote.dialogs.ProxyAuthDialog;
import com.galsario.remote.fulong.FulongSettings;
import com.galsario.remote.form.FormFieldValidator;
import com.galsario.remote.progress.LoginManager;
import com.galsario.remote.progress.ProgressHandler;
import com.galsario.remote.progress.STLoginState;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.NetworkHelper;
import com.galsario.remote.utils.StPattern;
import com.galsario.remote.utils.TypeConversion;
import com.galsario.remote.utils.ViewUtil;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// login fragment for teacher
public class PortalLoginFragment extends Fragment
        implements android.view.View.OnClickListener {

    // result code
    public static final int RESULT_LOGIN = 100;

    // dialog tag
    private static final String progressDialogTag = "DIALOG_PROGRESS_TAG";
    /**
     * Each tag finds the child DialogFragment of its kind, so a show method can skip a duplicate
     * and dismissDialog can close it by name.
     */
    private static final String loginWarningDialogTag = "DIALOG_LOGIN_WARNING_TAG";
    private static final String loginTimeoutDialogTag = "DIALOG_LOGIN_TIMEOUT_TAG";
    private static final String forgetPwdDialogTag = "DIALOG_FORGET_PWD_STE_TAG";
    private static final String loginNotAllowedDialogTag = "DIALOG_LOGIN_NOTALLOW_TAG";
    private static final String ignoreSslCertDialogTag = "DIALOG_IGNORE_SSL_CERT_TAG";
    private static final String invalidUrlDialogTag = "DIALOG_INVALID_URL_TAG";
    private static final String loginNoFeatureDialogTag = "DIALOG_LOGIN_NO_FEATURE_TAG";
    private static final String proxyAuthDialogTag = "DIALOG_PROXY_AUTH_TAG";

    private static final Logger LOGGER = LoggerFactory.getLogger("ST-Login");
    /**
     * This field is static, so it is shared by every instance. Each onCreateView() call reassigns it.
     */
    private static FulongSettings loginSession;

    /**
     * Read in onCreateView before setupViews runs, because setupViews, restoreSavedAccount and the
     * validators read and write preferences through it.
     */
    private SharedPreferences prefs = null;

    // flag for field validation
    private boolean passwordValid = false;
    /**
     * These three flags are written only by the FormFieldValidator callbacks in setupViews, and
     * all three must be true for updateSignInButtonState to enable sign-in.
     */
    private boolean emailValid = false;
    private boolean urlValid = false;
    /**
     * While true, the first press of the warning dialog's OK wipes the stored password through
     * clearStoredPasswordOnce. The network-error path, the code 7 warning path and the timeout
     * logout listener clear it first, so their dialogs leave the stored password alone.
     */
    private boolean allowAutoSignIn = true;
    /**
     * True until autoLogin runs. It is saved in onSaveInstanceState so a recreated fragment does
     * not sign in automatically a second time.
     */
    private boolean needAutoLogin = true;

    /**
     * Bound in bindViews from the portal_teacher layout, so these stay null until onCreateView has
     * run.
     */
    private TextView urlTitleView;
    private EditText urlTextView;
    private EditText emailTextView;
    private EditText passwordTextView;

    private Button signInButton;
    private TextView forgotPwdView;
    private TextView freeTrialView;
    private View navBackButton;
    private CheckBox stayLoginCheckBox;

    /**
     * Last mode seen by onResume. It starts false, so the first onResume in SC mode reloads the
     * saved SC account.
     */
    private boolean scModeEnabled = false;

    /**
     * Shared instance from LoginManager.getInstance. This fragment only calls it and observes it
     * between onResume and onPause.
     */
    private LoginManager loginController;

    /**
     * Hex text of the DigestUtil.sha1 digest of the password, set by saveAccountInfo and passed to
     * PortalOneTimePwdActivity. It stays null until saveAccountInfo runs with complete inputs.
     */
    private String oneTimePwdHash;

    /**
     * Single entry point for sign-in, cancel, logout and state-change work. The sources are
     * onClick, the progress dialog's cancel button and loginStateListener, and the message ids are
     * declared near the end of the class.
     */
    private Handler uiHandler = new ProgressHandler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The base ProgressHandler handles each message before this switch looks at it.
            super.handleMessage(msg);
            switch (msg.what) {
                // Cancels the pending attempt, then logs out with resetLoginState true, so the
                // form goes back to idle at once instead of waiting for a state update.
                case MSG_LOGIN_CANCEL_BTN: {
                    loginController.cancelLogin();
                    logoutServer(true);
                    break;
                }
                // Sent by onClick when the button is pressed in the ST_LOGIN state. The form is
                // reset later by the ST_LOGOUT update.
                case MSG_LOGOUT: {
                    logoutServer(false);
                    break;
                }
                // Checks run in order: address format, then network, then state. A press in any
                // state other than ST_LOGOUT, such as ST_DOING_LOGIN, does nothing.
                case MSG_LOGIN_SIGN_IN_BTN: {
                    if(!isUrlValid())
                    {
                        showInvalidUrlDialog();
                        return;
                    }
                    
                    if (!NetworkHelper.isNetworkAvailable(getActivity())) {
                        // Cleared before the warning is shown, so pressing its OK does not wipe
                        // the stored password through clearStoredPasswordOnce.
                        allowAutoSignIn = false;
                        showLoginWarningDialog(null, getString(R.string.oobe_login_diag_network_err_text));
                        return;
                    }

                    // Only ST_LOGOUT starts a new attempt, so a second press while a login is
                    // running cannot start a parallel one.
                    if(loginController.getLoginState().isState(STLoginState.State.ST_LOGOUT))
                        loginServer();
                    break;
                }
                // Carries the state, errCode and errInfo that loginStateListener packed into the
                // message data.
                case MSG_STATECHANGE_UPDATE: {
                    handleLoginStateUpdate(msg.getData());
                    break;
                }
            }
        }
    };

    /**
     * Builds the view, then reads prefs, binds and sets up the fields, and only then takes the
     * controller and the session. The steps that depend on prefs need it in place first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
    {
        // Restored before setup so that needAutoLogin and scModeEnabled hold their saved values on
        // recreation. On a first creation they keep their field defaults.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        View view = inflater.inflate(R.layout.portal_teacher, container, false);

        prefs = Common.getPreferences(getActivity());
        bindViews(view);
        setupViews();
        loginController = LoginManager.getInstance(getActivity());
        // Reassigns the static session on each view creation, so every instance uses whatever
        // session the activity provides now.
        loginSession = RemoteApp.getFulongClientFrom(getActivity());

        FulongUserHolder.clear();

        return view;
    }

    /**
     * Sets all five temporary keys of both modes to null, leaving the permanent account keys
     * untouched. It returns early while prefs is still unset.
     */
    private void clearSavedAccount()
    {
        if (prefs == null)
            return;

        Common.setCloudTempEmail(prefs, null);
        Common.setCloudTempPassword(prefs, null);

        Common.setCloudScTempAddress(prefs, null);
        Common.setScTempEmail(prefs, null);
        Common.setScTempPassword(prefs, null);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }


    /**
     * The casts assume the view types in portal_teacher. The back arrow asks the host to show page
     * 1, so the host must be a PortalClassroomActivity or the cast throws.
     */
    private void bindViews(View view)
    {
        urlTitleView = (TextView) view.findViewById(R.id.url_title);
        urlTextView = (EditText)view.findViewById(R.id.url_text);
        emailTextView = (EditText) view.findViewById(R.id.email_text);
        passwordTextView = (EditText) view.findViewById(R.id.password_text);
        signInButton = (Button) view.findViewById(R.id.sign_in_btn);
        forgotPwdView = (TextView)view.findViewById(R.id.pwd_forgot);
        stayLoginCheckBox = (CheckBox)view.findViewById(R.id.stay_login_cb);
        freeTrialView = (TextView)view.findViewById(R.id.free_trial);
        navBackButton =(View)view.findViewById(R.id.nav_back_btn);

        navBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((PortalClassroomActivity)getActivity()).showPage(1);
            }
        });
    }

    /**
     * Sets enabled and clickable together, so the button ignores taps while any field is blank.
     * For example, address "a", email "" and password "x" leave it disabled.
     */
    private void updateSignInButtonState()
    {
        if (passwordValid && emailValid && urlValid)
        {
            signInButton.setEnabled(true);
            signInButton.setClickable(true);
        }
        else
        {
            signInButton.setEnabled(false);
            signInButton.setClickable(false);
        }
    }

    /**
     * Styles the links and wires the listeners, attaches one validator per field, then loads the
     * saved account and moves focus. focusFirstEmptyField runs last because it reads the flags the
     * validators keep.
     */
    private void setupViews()
    {
        passwordTextView.setTypeface(Typeface.DEFAULT);
        ViewUtil.styleAsLink(forgotPwdView);
        ViewUtil.styleAsLink(freeTrialView);

        forgotPwdView.setOnClickListener(this);
        freeTrialView.setOnClickListener(this);

        urlTitleView.setVisibility(View.VISIBLE);
        urlTextView.setHint(R.string.cloud_url_hint_ste);

        signInButton.setOnClickListener(this);

        // All three validators apply the same rule: a value is valid when it is non-empty after
        // trim, so "   " is invalid. The address format is checked separately by isUrlValid when
        // sign-in is handled.
        new FormFieldValidator<String>(urlTextView) {

            @Override
            protected boolean validate(String value) {
                return value.trim().length() > 0;
            }

            @Override
            protected void onValidationChanged(boolean valid) {
                urlValid = valid;
                updateSignInButtonState();

            }
        };

        new FormFieldValidator<String>(emailTextView) {

            @Override
            protected boolean validate(String value) {
                return value.trim().length() > 0;
            }

            @Override
            protected void onValidationChanged(boolean valid) {
                emailValid = valid;
                updateSignInButtonState();
            }
        };

        new FormFieldValidator<String>(passwordTextView) {

            @Override
            protected boolean validate(String value) {
                return value.trim().length() > 0;
            }

            @Override
            protected void onValidationChanged(boolean valid) {
                passwordValid = valid;
                updateSignInButtonState();
            }
        };

        // Selecting all text on focus lets a restored email or password be replaced by typing
        // straight over it.
        emailTextView.setSelectAllOnFocus(true);
        passwordTextView.setSelectAllOnFocus(true);
        
        // Handles only ENTER with action 1 (KeyEvent.ACTION_UP). With email and password valid it
        // clicks sign-in; with the email invalid it focuses the email field. Otherwise it does
        // nothing but still consumes the key.
        passwordTextView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Address validity is not tested here; isUrlValid still runs when the sign-in
                // message is handled.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (1 == event.getAction())) {
                    if (passwordValid && emailValid) {
                        signInButton.performClick();
                    }
                    else if (!emailValid) {
                        emailTextView.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        // Runs after the validators are attached and before the check-box listener, so filling the
        // fields reaches the validators but does not write the stay-login key.
        restoreSavedAccount();

        // just save the status
        stayLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only persists the choice. migrateAccountPrefs and showMainActivity read it after
                // a successful login to decide where the password is kept.
                Common.setStayLogin(prefs, isChecked);
            }
        });
        stayLoginCheckBox.setEnabled(true);

        // Written synchronously with commit() each time the views are set up, so the flag reads
        // false from here on.
        prefs.edit().putBoolean("SP_KEY_LOGIN_FIRST", false).commit();

        focusFirstEmptyField();
    }

    /**
     * Focuses the first invalid field in the order address, email, password. When all three are
     * valid, focus is left where it is.
     */
    public void focusFirstEmptyField()
    {
        if (!urlValid) {
            urlTextView.requestFocus();
        }
        else if (!emailValid) {
            emailTextView.requestFocus();
        }
        else if (!passwordValid) {
            passwordTextView.requestFocus();
        }
    }

    /**
     * Clearing needAutoLogin first makes this run at most once per fragment. The flag survives
     * recreation through onSaveInstanceState() and restoreState.
     */
    private void autoLogin()
    {
        LOGGER.debug("PortalLoginFragment::doAutoLogin");

        needAutoLogin = false;

        // not staying logged in or account incomplete: clear the stored password
        boolean isStayLogin = Common.getStayLogin(prefs, true);
        // The preference defaults to true, so a user who never touched the box is treated as
        // staying logged in.
        stayLoginCheckBox.setChecked(isStayLogin);
        // If stay-login is off or any field is empty after normalization, both the password field
        // and the stored password of the current mode are wiped and no sign-in is made. For
        // example, saved credentials with the box unchecked end up with a blank password.
        if (!isStayLogin || !validateAndNormalizeInputs())
        {
            passwordTextView.setText("");
            if (Common.isUseSc(getActivity()))
                Common.setScPassword(prefs, "");
            else
                Common.setCloudPassword(prefs, "");
            return;
        }

        ((PortalClassroomActivity)getActivity()).showPage(2);
        // Goes through onClick and the sign-in message, so an automatic sign-in passes the same
        // address, network and state checks as a manual press.
        signInButton.performClick();
    }

    /**
     * Loads the cloud keys first and replaces them with the SC keys in SC mode. The address field
     * is always filled, even with an empty value.
     */
    private void restoreSavedAccount()
    {
        String url = Common.getCloudAddress(prefs);
        String email = Common.getCloudEmail(prefs);
        String passwordEnc = Common.getCloudPassword(prefs);
        if (Common.isUseSc(getActivity()))
        {
            url = Common.getCloudScAddress(prefs);
            email = Common.getScEmail(prefs);
            passwordEnc = Common.getScPassword(prefs);
        }

        urlTextView.setText(url);

        // decrypt the password if necessary
        String passwordDec = null;
        // Decryption runs only for a non-empty stored value. On failure the error is logged and
        // passwordDec stays null, so the password field is set to no text.
        if (!TextUtils.isEmpty(passwordEnc)) {
            try {
                passwordDec = StringCipher.getInstance(getActivity()).decrypt(passwordEnc);
            }
            catch (Exception ex) {
                LOGGER.error("PortalLoginFragment::reInitView", ex);
            }
        }

        // The password is restored only together with an email. When no email is stored, both
        // fields are cleared and only the address is kept.
        if (!TextUtils.isEmpty(email))
        {
            emailTextView.setText(email);
            passwordTextView.setText(passwordDec);
        }
        else
        {
            emailTextView.setText("");
            passwordTextView.setText("");
        }
    }

    /**
     * Hides the soft keyboard for any click first, then dispatches on the view id.
     */
    @Override
    public void onClick(View v) {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        Intent intent = null;
        switch (v.getId())
        {
            // The button toggles between sign-in and sign-out depending on the controller state.
            // Work is queued on uiHandler, so it runs after this click returns.
            case R.id.sign_in_btn:
                // login
                if(loginController.getLoginState().isState(STLoginState.State.ST_LOGIN))
                    uiHandler.sendEmptyMessage(MSG_LOGOUT);
                else
                    uiHandler.sendEmptyMessage(MSG_LOGIN_SIGN_IN_BTN);
                break;

            // SC mode only shows an information dialog; cloud mode opens a web page through
            // ACTION_VIEW.
            case R.id.pwd_forgot:
                if (Common.isUseSc(getActivity()))
                {
                    showForgetPwdDialog();
                }
                else
                {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.vendor.example/forgot"));
                    startActivity(intent);
                }
                break;

            case R.id.free_trial:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/trial"));
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    private boolean isUrlValid()
    {
        String urlActual = urlTextView.getText().toString().trim().toLowerCase();
        URL url = null;

        try
        {
            if(urlActual.contains("//"))
            {
                url = new URL(urlActual);
            }
            else
            {
                url = new URL("https://" + urlActual);
            }
        } catch (Exception e) {}

        // A parse exception is swallowed above and leaves url null, which falls through to false.
        if (url != null) {
            String protocol = url.getProtocol();
            String host = url.getHost();
            int port = url.getPort();

            // java.net.URL reports -1 when no port is given, so only an explicit port is
            // range-checked. For example, port 70000 is rejected.
            if (!(TextUtils.isEmpty(protocol) || protocol.equalsIgnoreCase("https")) || TextUtils.isEmpty(host) ||
                    ((port != -1) && !((port > 0) && (port <= 65535)))) {
                return false;
            }

            if (StPattern.isValidUrl(urlActual))
                return true;
        }
        return false;
    }

    /**
     * As a side effect it writes the trimmed, lowercased address and email back into the fields,
     * even when it returns false. The password is left exactly as typed, spaces included.
     */
    private boolean validateAndNormalizeInputs()
    {
        String email = emailTextView.getText().toString().trim().toLowerCase();
        String password = passwordTextView.getText().toString();

        String url = urlTextView.getText().toString().trim().toLowerCase();

        urlTextView.setText(url);
        emailTextView.setText(email);

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return false;
        }

        return true;
    }

    // save the account info to the temporary preferences
    private void saveAccountInfo()
    {
        // Incomplete input leaves the temporary keys and oneTimePwdHash as they were.
        if (!validateAndNormalizeInputs())
            return;
        
        // The fields were just normalized, so these reads see the same text that
        // validateAndNormalizeInputs wrote back.
        String addr = urlTextView.getText().toString().trim().toLowerCase();
        String email = emailTextView.getText().toString().trim().toLowerCase();
        String password = passwordTextView.getText().toString();
        String passwordEnc = null;

        try {
            // If encryption throws, passwordEnc stays null and null is what gets stored below.
            passwordEnc = StringCipher.getInstance(getActivity()).encrypt(password);
        } catch (Exception ex) {

            LOGGER.error("PortalLoginFragment::saveTempAccountInfo", ex);
        }

        // SC mode also stores the address in a temporary key. Cloud mode stores only the email and
        // password here.
        if (Common.isUseSc(getActivity()))
        {
            Common.setCloudScTempAddress(prefs, addr);
            Common.setScTempEmail(prefs, email);
            Common.setScTempPassword(prefs, passwordEnc);
        }
        else
        {
            Common.setCloudTempEmail(prefs, email);
            Common.setCloudTempPassword(prefs, passwordEnc);
        }

        // hash of the password for the one-time password login
        try {
            // password.getBytes() uses the platform default charset. If hashing throws, the hash
            // from an earlier call is kept.
            byte[] hash = DigestUtil.sha1(password.getBytes());
            oneTimePwdHash = TypeConversion.bytesToHex(hash);
        }
        catch (Exception e) {
            LOGGER.error("Generate token hash failed", e);
        }
    }

    // save the current account info to the global session
    private void pushAccountToSession()
    {
        // Gives the shared session the current field values, with the password in plain text, so
        // they are in place before loginController.login() is called.
        String addr = urlTextView.getText().toString().trim().toLowerCase();
        String email = emailTextView.getText().toString().trim().toLowerCase();
        String password = passwordTextView.getText().toString();

        loginSession.setApiAddress(addr);
        loginSession.setUsername(email);
        loginSession.setPassword(password);
    }


    /**
     * Promotes the temporary account written by saveAccountInfo to the permanent keys of the
     * current mode. The password goes to the permanent key only when stay-login is on.
     */
    private void migrateAccountPrefs()
    {
        boolean stayLogin = Common.getStayLogin(prefs, true);
        if (Common.isUseSc(getActivity()))
        {
            // copy account info to official SC info
            String address = Common.getCloudScTempAddress(prefs);
            // An empty temporary address leaves the permanent SC address and the meeting address
            // untouched.
            if (!TextUtils.isEmpty(address)) {
                Common.setCloudScAddress(prefs, address);

                // The meeting address key is seeded from the SC address only while it is empty; an
                // existing value is kept.
                String meetingAddr = prefs.getString("SP_KEY_MEETING_CLOUD_ADDR", "");
                if (TextUtils.isEmpty(meetingAddr))
                {
                    prefs.edit().putString("SP_KEY_MEETING_CLOUD_ADDR",
                                           address).commit();
                }
            }

            String email = Common.getScTempEmail(prefs);
            String passwordEnc = Common.getScTempPassword(prefs);
            // An empty temporary email does not overwrite the permanent email.
            if(!TextUtils.isEmpty(email))
                Common.setScEmail(prefs, email);
            // Stay-login on copies the encrypted password as is, even null. Off clears the
            // permanent key and keeps the encrypted value only in Common.unsavedPassword.
            if (stayLogin)   
                Common.setScPassword(prefs, passwordEnc);
            else
            {
                Common.setScPassword(prefs, "");
                Common.unsavedPassword = passwordEnc;
            }

        }
        else
        {
            // Cloud mode does the same as the SC branch, except that no address is promoted.
            String email = Common.getCloudTempEmail(prefs);
            String passwordEnc = Common.getCloudTempPassword(prefs);
            if (!TextUtils.isEmpty(email))
                Common.setCloudEmail(prefs, email);
            if (stayLogin)
                Common.setCloudPassword(prefs, passwordEnc);
            else {
                Common.setCloudPassword(prefs, "");
                Common.unsavedPassword = passwordEnc;
            }
        }
    }

    // clears the stored password only once
    private void clearStoredPasswordOnce()
    {
        // After the first call allowAutoSignIn is false, so later calls return at once and the
        // password is wiped at most once.
        if (!allowAutoSignIn)
            return;
        
        if (Common.isUseSc(getActivity()))
            Common.setScPassword(prefs, "");
        else
            Common.setCloudPassword(prefs, "");

        allowAutoSignIn = false;
    }

    // go to MainActivity after login
    private void showMainActivity(Boolean auto)
    {
        // auto is null when reached from onLoginSucceeded, so no IS_AUTO_SIGNIN extra is added on
        // that path.
        LOGGER.trace("autoLogin:{}", auto);
        // Runs first, so the reads below see the promoted permanent values.
        migrateAccountPrefs();

        Intent intent = new Intent(getActivity(), MainActivity.class);
        if (auto != null)
        {
            Bundle b= new Bundle();
            b.putBoolean("IS_AUTO_SIGNIN", auto);
            intent.putExtras(b);
        }

        // With stay-login off the permanent password was just cleared by migrateAccountPrefs, so
        // the temporary key is the only place the password remains.
        boolean stayLogin = Common.getStayLogin(prefs, true);
        String addr = Common.getCloudAddress(prefs);
        String email = Common.getCloudEmail(prefs);

        String passwordDec;
        String passwordEnc = stayLogin ? Common.getCloudPassword(prefs) :
                Common.getCloudTempPassword(prefs);

        // SC mode replaces the address, the email and the password source with the SC keys.
        if (Common.isUseSc(getActivity()))
        {
            addr = Common.getCloudScAddress(prefs);
            email = Common.getScEmail(prefs);
            passwordEnc = stayLogin ? Common.getScPassword(prefs) :
                    Common.getScTempPassword(prefs);
        }

        // decrypt the password if necessary
        passwordDec = null;
        if (!TextUtils.isEmpty(passwordEnc)) {
            try {
                passwordDec = StringCipher.getInstance(getActivity()).decrypt(passwordEnc);
            }
            catch (Exception ex) {
                LOGGER.error("Failed to decrypt\n", ex);

            }
        }

        // The session gets the decrypted password, which is null when the stored value was empty
        // or decryption failed.
        loginSession.setUsername(email);
        loginSession.setPassword(passwordDec);
        loginSession.setApiAddress(addr);

        // Finishing the activity with RESULT_LOGIN removes the login screen once MainActivity is
        // started.
        startActivity(intent);
        getActivity().setResult(RESULT_LOGIN);
        getActivity().finish();
    }

    /**
     * Locks the form and shows progress first, then validates. On incomplete input it returns
     * before anything is saved or login() is called.
     */
    private void loginServer()
    {
        LOGGER.trace("PortalLoginFragment::loginServer");
        setLoginIdleState(false);
		showProgressDialog(null);

        if (!validateAndNormalizeInputs())
        {
            LOGGER.trace("PortalLoginFragment::loginServer Account info incompleted!");
            return;
        }

        // The temporary keys and the session are filled before login() so the attempt uses the
        // normalized field values.
        saveAccountInfo();
        pushAccountToSession();

        loginController.login();
    }

    /**
     * Only the cancel button resets the form to idle. MSG_LOGOUT just signs out and leaves the state
     * update to reset the UI.
     */
    private void logoutServer(boolean resetLoginState) {
        LOGGER.trace("PortalLoginFragment::logoutServer");
        if(resetLoginState)
            setLoginIdleState(true);
        loginController.logout();
    }

    /**
     * Compares the temporary email and encrypted password with the permanent ones of the current
     * mode. The encrypted strings are compared as stored.
     */
    private boolean isSavedAccountMatching()
    {
        boolean isUseSc = Common.isUseSc(getActivity());
        String preEmail = Common.getCloudTempEmail(prefs);
        String prePassword = Common.getCloudTempPassword(prefs);
        String scEmail = Common.getCloudEmail(prefs);
        String scPassword = Common.getCloudPassword(prefs);

        if (isUseSc)
        {
            preEmail = Common.getScTempEmail(prefs);
            prePassword = Common.getScTempPassword(prefs);
            scEmail = Common.getScEmail(prefs);
            scPassword = Common.getScPassword(prefs);
        }

        if (preEmail.equals(scEmail) && prePassword.equals(scPassword))
            return true;
        else
            return false;
    }

    // true when no password is stored or the email changed
    private boolean needsAccountReset()
    {
        // Uses the same keys as isSavedAccountMatching, except that the temporary password is not
        // read.
        boolean isUseSc = Common.isUseSc(getActivity());
        String preEmail = Common.getCloudTempEmail(prefs);
        String scEmail = Common.getCloudEmail(prefs);
        String scPassword = Common.getCloudPassword(prefs);

        if (isUseSc)
        {
            preEmail = Common.getScTempEmail(prefs);
            scEmail = Common.getScEmail(prefs);
            scPassword = Common.getScPassword(prefs);
        }

        // An empty stored password decides the result before the emails are compared.
        if (TextUtils.isEmpty(scPassword)) {
            return true;
        }

        if (!preEmail.equals(scEmail))
            return true;

        return false;
    }

    // ----------------------------------------------------------
    // dialog
    // ----------------------------------------------------------
    public DialogInterface.OnClickListener getDismissWarningListener() {
        // OK handler for LoginWarningDialogFragment. It is public because the child dialog reaches
        // it through getParentFragment().
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // force to clear the password
                clearStoredPasswordOnce();
            }
        };
    }

    /**
     * If a warning is already on screen, the new title and message are dropped and the old text
     * stays.
     */
    private void showLoginWarningDialog(String title, String message)
    {
        // already shown?
        DialogFragment prev = (DialogFragment)getChildFragmentManager().findFragmentByTag(loginWarningDialogTag);
        if (prev != null)
            return;

        DialogFragment d = new LoginWarningDialogFragment();
        // Set before show() so onCreateDialog can use them. A null title keeps the default error
        // title.
        LoginWarningDialogFragment fm = (LoginWarningDialogFragment)d;
        fm.setLastTitle(title);
        fm.setLastMessage(message);

        d.show(getChildFragmentManager(), loginWarningDialogTag);
    }

    /**
     * The title and message survive recreation through onSaveInstanceState() and are read back in onCreateDialog(). Non-empty
     * values replace the default network error text.
     */
    public static class LoginWarningDialogFragment extends DialogFragment
    {
        private String lastMessage;
        private String lastTitle;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // After recreation the saved values replace what the setters supplied to the lost
            // instance.
            if (savedInstanceState != null)
            {
                lastMessage = savedInstanceState.getString("LastMessage");
                lastTitle = savedInstanceState.getString("LastTitle");
            }

            // The dialog is built with the default title and network error text, which are
            // overridden below when non-empty.
            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.oobe_login_diag_err_title_ste))
                    .setMessage(getString(R.string.oobe_login_diag_network_err_text))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.ok_button),
                                        ((PortalLoginFragment)getParentFragment()).getDismissWarningListener())
                    .create();

            if (!TextUtils.isEmpty(lastMessage)) {
                ((AlertDialog) dialog).setMessage(lastMessage);
            }
            if (!TextUtils.isEmpty(lastTitle)) {
                ((AlertDialog) dialog).setTitle(lastTitle);
            }

            return dialog;
        }

        public void setLastTitle(String title) {
            this.lastTitle = title;
        }

        public void setLastMessage(String message) {
            this.lastMessage = message;
        }

        /**
         * Re-applies the non-empty title and message after super.onResume().
         */
        @Override
        public void onResume()
        {
            super.onResume();
            if (!TextUtils.isEmpty(lastMessage)) {
                ((AlertDialog) getDialog()).setMessage(lastMessage);
            }
            if (!TextUtils.isEmpty(lastTitle)) {
                ((AlertDialog) getDialog()).setTitle(lastTitle);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            // Null values are not written, and getString then returns null on restore, which keeps
            // the defaults.
            if (lastMessage != null) {
                outState.putString("LastMessage", lastMessage);
            }
            if (lastTitle != null) {
                outState.putString("LastTitle", lastTitle);
            }

            super.onSaveInstanceState(outState);
        }
    }

    /**
     * OK handler for the timeout dialog. It blocks the stored-password wipe, resets the form to
     * idle and logs out without cancelling first, unlike the cancel button path.
     */
    public DialogInterface.OnClickListener getLogoutListener()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
                allowAutoSignIn = false;

                setLoginIdleState(true);
                loginController.logout();
            }
        };
    }

    /**
     * Shown for error code 7 when the saved account matches or needs a reset.
     */
    private void showLoginTimeoutDialog()
    {
        // already shown?
        DialogFragment prev = (DialogFragment)getChildFragmentManager().findFragmentByTag(loginTimeoutDialogTag);
        if (prev != null)
            return;

        // Create and show the dialog.
        DialogFragment newFragment = new LoginTimeoutDialogFragment();
        newFragment.show(getChildFragmentManager(), loginTimeoutDialogTag);
    }

    /**
     * The message is chosen by mode when the dialog is created: the access-timeout text in SC
     * mode, otherwise the generic login error text.
     */
    public static class LoginTimeoutDialogFragment extends DialogFragment {
        // parent fragment must be PortalLoginFragment
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.oobe_login_diag_err_title_ste))
                    .setMessage(getString(Common.isUseSc(getActivity()) ?
                            R.string.cloud_access_timeout_text :
                            R.string.oobe_login_diag_err_text))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.ok_button),
                            ((PortalLoginFragment)getParentFragment()).getLogoutListener())
                    .create();
        }
    }

    private void showForgetPwdDialog()
    {
        // already shown?
        DialogFragment prev = (DialogFragment)getChildFragmentManager().findFragmentByTag(forgetPwdDialogTag);
        if (prev != null)
            return;

        DialogFragment newFragment = new ForgetPwdDialogFragment();
        newFragment.show(getChildFragmentManager(), forgetPwdDialogTag);
    }

    /**
     * Shows fixed text only. Its OK just dismisses.
     */
    public static class ForgetPwdDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.oobe_login_forgot))
                    .setMessage(getString(R.string.oobe_forget_pwd_text_ste))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            })
                    .create();
        }
    }

    /**
     * Shown for error code 4, with the message provided by handleLoginError.
     */
    private void showLoginNotAllowedDialog(String message) {
        // already shown?
        DialogFragment prev = (DialogFragment)getChildFragmentManager().findFragmentByTag(loginNotAllowedDialogTag);
        if (prev != null)
            return;

        DialogFragment d = new LoginNotAllowedDialogFragment();
        LoginNotAllowedDialogFragment fm = (LoginNotAllowedDialogFragment)d;
        fm.setLastMessage(message);

        d.show(getChildFragmentManager(), loginNotAllowedDialogTag);
    }

    /**
     * Keeps its message across recreation the same way LoginWarningDialogFragment does. The title
     * is fixed, and an empty message falls back to the default not-allowed text.
     */
    public static class LoginNotAllowedDialogFragment extends DialogFragment {

        private String lastMessage;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            if (savedInstanceState != null)
            {
                lastMessage = savedInstanceState.getString("LastMessage");
            }

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.oobe_login_diag_not_allow_title)
                    .setMessage(!TextUtils.isEmpty(lastMessage) ?
                            lastMessage : getString(R.string.oobe_login_diag_not_allow_text))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dialog.dismiss();
                                }
                            })
                    .create();

            return dialog;
        }

        public void setLastMessage(String message) {
            this.lastMessage = message;
        }

        @Override
        public void onResume()
        {
            super.onResume();
            if (!TextUtils.isEmpty(lastMessage)) {
                ((AlertDialog) getDialog()).setMessage(lastMessage);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            if (lastMessage != null) {
                outState.putString("LastMessage", lastMessage);
            }

            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Retry handler for the certificate error dialog. It sets the session's logged-in flag before
     * loginServer runs again, so the new attempt is made with that flag set.
     */
    public DialogInterface.OnClickListener getRetryLoginListener()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                loginSession.setLoggedIn(true);

                // reattempt login
                PortalLoginFragment.this.loginServer();
            }
        };
    }

    /**
     * The bundle carries CERT_ERR_CODE, which is one of 11, 12 or 13 from handleLoginError.
     */
    private void showIgnoreSslCertDialog(Bundle bundle)
    {
        // already shown?
        DialogFragment prev = (DialogFragment)getChildFragmentManager().findFragmentByTag(ignoreSslCertDialogTag);
        if (prev != null)
            return;

        DialogFragment d = new IgnoreSslCertDialogFragment();
        IgnoreSslCertDialogFragment fm = (IgnoreSslCertDialogFragment)d;
        // setLastBundle is private, but the enclosing class can still call it because it is a
        // nested class.
        fm.setLastBundle(bundle);

        d.show(getChildFragmentManager(), ignoreSslCertDialogTag);
    }

    /**
     * Holds the error bundle across recreation. The CertErrorDialog is built with the retry
     * listener, and its message is filled from the bundle in onResume.
     */
    public static class IgnoreSslCertDialogFragment extends DialogFragment {

        private Bundle lastBundle;

        private void setLastBundle(Bundle bundle)
        {
            lastBundle = bundle;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            if (savedInstanceState != null)
            {
                // reuse bundle
                lastBundle =savedInstanceState.getBundle("LastBundle");
            }

            // The retry listener comes from the parent, so this fragment must be shown through a
            // PortalLoginFragment's child fragment manager.
            Dialog dialog =  new CertErrorDialog(getActivity(), ((PortalLoginFragment)getParentFragment()).getRetryLoginListener());

            return dialog;

        }

        @Override
        public void onResume()
        {
            // getDialog() is available by onResume, so the message is refreshed each time the
            // dialog returns to the foreground.
            super.onResume();
            ((CertErrorDialog) getDialog()).updateMessage(lastBundle);
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            if (lastBundle != null) {
                // reuse bundle
                outState.putBundle("LastBundle", lastBundle);
            }

            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Shown when isUrlValid rejects the address at sign-in.
     */
    private void showInvalidUrlDialog()
    {
        // already shown?
        DialogFragment prev = (DialogFragment)getChildFragmentManager().findFragmentByTag(invalidUrlDialogTag);
        if (prev != null)
            return;

        DialogFragment newFragment = new InvalidUrlDialogFragment();
        newFragment.show(getChildFragmentManager(), invalidUrlDialogTag);
    }

    /**
     * Moves focus back to the address field when the invalid-address dialog is confirmed.
     */
    public DialogInterface.OnClickListener getFocusUrlListener()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                urlTextView.requestFocus();
            }
        };
    }

    public static class InvalidUrlDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.oobe_login_diag_err_title_ste))
                    .setMessage(getString(R.string.oobe_input_galsario_center_err_dec))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok_button),
                            ((PortalLoginFragment)getParentFragment()).getFocusUrlListener())
                    .create();
        }
    }

    /**
     * Error code 21 uses InvalidLoginDialogFragment under the no-feature tag.
     */
    private void showNoFeatureDialog()
    {
        // already shown?
        DialogFragment prev = (DialogFragment)getChildFragmentManager().findFragmentByTag(loginNoFeatureDialogTag);
        if (prev != null)
            return;

        DialogFragment newFragment = new InvalidLoginDialogFragment();
        newFragment.show(getChildFragmentManager(), loginNoFeatureDialogTag);
    }

    /**
     * Its message includes a site address, which onResume turns into tappable links once the
     * dialog's message view exists.
     */
    public static class InvalidLoginDialogFragment extends DialogFragment
    {
        @Override
        public void onResume()
        {
            super.onResume();
            // android.R.id.message is the platform AlertDialog's message view; when it is not
            // found, linking is skipped.
            TextView textView = (TextView)getDialog().findViewById(android.R.id.message);
            if (textView != null)
            {
                Linkify.addLinks(textView, Linkify.ALL);
                textView.setAutoLinkMask(Linkify.ALL);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Dialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.classroom_login_invalid))
                                .setMessage(String.format(getString(R.string.classroom_login_invalid_content),
                                                          getString(R.string.classroom_site)))
                                .setCancelable(true)
                                .setPositiveButton(getString(R.string.go_button),
                                                   new DialogInterface.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int which)
                                                       {
                                                           String url = getString(R.string.classroom_site);
                                                           if (!(url.startsWith("https://") || url.startsWith("http://")))
                                                               url = "http://" + url;
                                                           Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                           startActivity(intent);
                                                       }
                                                   })
                                .setNegativeButton(getString(R.string.dismiss_button),
                                                   new DialogInterface.OnClickListener()
                                                   {
                                                       // The empty handler still gives a dismiss button,
                                                       // because AlertDialog closes itself after any button
                                                       // press.
                                                       @Override
                                                       public void onClick(DialogInterface dialog, int whichButton)
                                                       {
                                                       }
                                                   })
                                .create();

            return dialog;
        }
    }

    /**
     * Shown for error code 6.
     */
    private void showProxyAuthDialog()
    {
        // already shown?
        DialogFragment prev = (DialogFragment)getChildFragmentManager().findFragmentByTag(proxyAuthDialogTag);
        if (prev != null)
            return;

        DialogFragment newFragment = new ProxyAuthDialogFragment();
        newFragment.show(getChildFragmentManager(), proxyAuthDialogTag);
    }

    public static class ProxyAuthDialogFragment extends DialogFragment
    {
        @Override
        public void onResume()
        {
            super.onResume();
            Bundle bundle = new Bundle();
            // A fresh bundle with TYPE set to 2 is passed to prepareDialog on every resume.
            bundle.putInt("TYPE", 2);
            ((ProxyAuthDialog) getDialog()).prepareDialog(bundle);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Dialog dialog = new ProxyAuthDialog(getActivity());
            return dialog;
        }
    }

    /**
     * The message is bound to uiHandler, so the progress dialog's cancel button goes through the
     * same path as MSG_LOGIN_CANCEL_BTN.
     */
    public Message obtainCancelMessage() {
        return uiHandler.obtainMessage(MSG_LOGIN_CANCEL_BTN);
    }

    // -------------------------------------------------------
    // ProgressDialog
    // -------------------------------------------------------
    private void showProgressDialog(Bundle savedInstanceState) {
        // already shown?
        DialogFragment prev = (DialogFragment)getChildFragmentManager().findFragmentByTag(progressDialogTag);
        // An existing progress dialog is kept, so ST_DOING_LOGIN following loginServer does not
        // stack a second one.
        if (prev != null)
            return;

        DialogFragment newFragment = new ProgressDialogFragment();

        newFragment.show(getChildFragmentManager(), progressDialogTag);
    }

    /**
     * Indeterminate login progress. Cancelling is disabled on the fragment, so back and outside
     * taps do nothing and only the cancel button ends the wait.
     */
    public static class ProgressDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.oobe_login_diag_title));
            dialog.setIndeterminate(true);
            setCancelable(false);

            String msgCancel = getString(R.string.cancel_button);
            // ProgressDialog sends the Message when the button is pressed. After recreation a new
            // message is taken from the new parent.
            dialog.setButton(Dialog.BUTTON_NEGATIVE, msgCancel,
                    ((PortalLoginFragment)getParentFragment()).obtainCancelMessage());

            return dialog;
        }
    }

    /**
     * Dismisses the dialog with the given tag if it exists. Exceptions from the lookup or
     * dismissal are printed and swallowed, so the state handlers that call this carry on.
     */
    private void dismissDialog(String tag)
    {
        try
        {
            DialogFragment frag = (DialogFragment)getChildFragmentManager().findFragmentByTag(tag);
            if (frag != null)
                frag.dismiss();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reloads the account if the mode flipped while paused, shows or hides the address field, and
     * registers the state observer.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // reload the saved account when the SC mode changed
        if (scModeEnabled != Common.isUseSc(getActivity()))
        {
            // Stores the new mode first so the reload happens once per change.
            scModeEnabled = Common.isUseSc(getActivity());
            restoreSavedAccount();
        }

        // A non-empty stored address of the current mode overwrites whatever is in the address
        // field.
        if (Common.isUseSc(getActivity()))
        {
            urlTitleView.setVisibility(View.VISIBLE);
            urlTextView.setVisibility(View.VISIBLE);
            String address = Common.getCloudScAddress(prefs);
            if (!TextUtils.isEmpty(address)) {
                urlTextView.setText(address);
            }
        }
        else
        {
            // In cloud mode the address field is hidden but still filled, because isUrlValid and
            // validateAndNormalizeInputs read it either way.
            urlTitleView.setVisibility(View.GONE);
            urlTextView.setVisibility(View.GONE);
            String address = Common.getCloudAddress(prefs);
            if (!TextUtils.isEmpty(address)) {
                urlTextView.setText(address);
            }
        }

        // This must stay paired with removeObserver in onPause(), so one observer is registered at a
        // time.
        loginController.addObserver(loginStateListener);

        // Runs on each resume, so the layout follows the current display.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        ViewUtil.adjustToDisplay(display, getActivity());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Removing the observer here stops state updates from reaching the fragment while it is
        // paused.
        loginController.removeObserver(loginStateListener);
    }
    
    /**
     * Enables or disables only the three text fields; the button is handled by its callers.
     */
    private void setFieldsEnabled(boolean enable) {
        urlTextView.setEnabled(enable);
        emailTextView.setEnabled(enable);
        passwordTextView.setEnabled(enable);
    }

    /**
     * Re-enabling unlocks the fields but keeps the button off while any normalized field is empty,
     * and passing false locks everything. The label becomes sign-in either way.
     */
    private void setLoginIdleState(boolean enabled)
    {
        // Example: enabled true with an empty password leaves the fields editable and the button
        // disabled. This also rewrites the address and email fields, as validateAndNormalizeInputs
        // does.
        if (enabled && !validateAndNormalizeInputs())
        {
            signInButton.setEnabled(false);
            signInButton.setClickable(false);
        }
        else {
            signInButton.setEnabled(enabled);
            signInButton.setClickable(enabled);
        }
        setFieldsEnabled(enabled);
        signInButton.setText(R.string.oobe_login_button);
    }

    /**
     * Turns the button into sign-out and locks the fields while logged in, so the account shown
     * cannot be edited.
     */
    private void setLogoutState(boolean enabled)
    {
        signInButton.setEnabled(enabled);
        signInButton.setClickable(enabled);
        setFieldsEnabled(!enabled);
        signInButton.setText(R.string.oobe_logout_button);
    }

    /**
     * In verbose mode it opens the one-time password screen and stays on this screen. Otherwise it
     * promotes the account and leaves for MainActivity.
     */
    private void onLoginSucceeded()
    {
        LOGGER.trace("PortalLoginFragment::onLogined");
        // If it is verbose login
        if (loginSession.isVerbose()) {
            LOGGER.debug("Login using OTP..");
            navigateToOneTimePwd(true);

            dismissDialog(progressDialogTag);
            return;
        }

        // Passing null means no IS_AUTO_SIGNIN extra is added.
        showMainActivity(null);
    }

    /**
     * Called for each ST_LOGOUT update, including codes that are not failures. The progress dialog
     * is closed and the form unlocked before a code-specific dialog is chosen.
     */
    private void handleLoginError(int errCode, String errInfo)
    {
        LOGGER.trace("errCode:{} errInfo:<{}>", errCode, errInfo);

        dismissDialog(progressDialogTag);
        setLoginIdleState(true);

        switch(errCode) {
            // Codes 0 and 2 show no dialog. On the first such logout after creation, autoLogin
            // decides whether to sign in again.
            case 0:
            case 2: {
                if (needAutoLogin)
                    autoLogin();
                
                break;
            }
            // An empty errInfo is replaced by the not-allowed title string, which becomes the
            // dialog message.
            case 4: {
                if (TextUtils.isEmpty(errInfo))
                    errInfo = getString(R.string.oobe_login_diag_not_allow_title);

                showLoginNotAllowedDialog(errInfo);
                break;
            }
            case 21:
                showNoFeatureDialog();
                break;
            case 6: {
                showProxyAuthDialog();
                break;
            }
            case 7: {
                // If the temporary account equals the stored one, or a reset is needed, the
                // timeout dialog is shown, and its OK logs out.
                if (isSavedAccountMatching() || needsAccountReset()) {
                    showLoginTimeoutDialog();
                    break;
                }

                // Otherwise the stored-password wipe is blocked and the warning dialog is shown,
                // with a mode-specific default message when errInfo is empty.
                allowAutoSignIn = false;
                if (Common.isUseSc(getActivity())) {
                    if (TextUtils.isEmpty(errInfo))
                        errInfo = getString(R.string.cloud_access_timeout_text);
                }
                else if (TextUtils.isEmpty(errInfo)) {
                    errInfo = getString(R.string.oobe_login_diag_err_text);
                }
                showLoginWarningDialog(null, errInfo);
                break;
            }
            // Verbose sessions go to the one-time password screen; others go to device activation.
            case 10: {
                if (loginSession.isVerbose()){
                    navigateToOneTimePwd(false);
                }
                else {
                    navigateToActivateDevice(true);
                }
                break;
            }
            // The three certificate codes share one dialog, which receives the code in its bundle.
            case 11:
            case 12:
            case 13: {
                Bundle bundle = new Bundle();
                bundle.putInt("CERT_ERR_CODE", errCode);
                showIgnoreSslCertDialog(bundle);
                break;
            }
            default: {
                int id;
                // Picks the title string for codes 3, 15 and 16, otherwise the generic error
                // title. Example: code 15 with empty errInfo shows the account-not-existed title
                // over the default network error text.
                switch (errCode) {
                case 3:
                    id = R.string.connect_pwd_wrong_tilte;
                    break;
                case 15:
                    id = R.string.oobe_login_diag_account_not_existed;
                    break;
                case 16:
                    id = R.string.oobe_login_diag_account_disabled;
                    break;
                default:
                    id = R.string.oobe_login_diag_err_text;
                    break;
                }

                // This warning's OK runs clearStoredPasswordOnce, so a failure here wipes the
                // stored password the first time while allowAutoSignIn is still true.
                showLoginWarningDialog(getString(id), errInfo);
                break;
            }
        }
    } // handleLoginError

    private void navigateToActivateDevice(boolean showDialog)
    {
        // Saves the temporary account and refreshes oneTimePwdHash before leaving, using the field
        // values.
        saveAccountInfo();

        // clear up password so if act account code error, still can return here
        if (showDialog)
            passwordTextView.setText("");

        Intent intent = new Intent();
        intent.setClass(getActivity(), PortalActivateDeviceActivity.class);
        startActivity(intent);
    }

    public void navigateToOneTimePwd(Boolean auto)
    {
        Intent intent = new Intent();
        intent.setClass(getActivity(), PortalOneTimePwdActivity.class);
        // Carries the hash set by the last saveAccountInfo, which loginServer runs before login().
        intent.putExtra("ONE_TIME_PWD", oneTimePwdHash);

        startActivity(intent);
    }

    /**
     * Reads the bundle keys written by loginStateListener and reacts to the four known states; any
     * other state is ignored.
     */
    private void handleLoginStateUpdate(Bundle bundle)
    {
        STLoginState.State state = (STLoginState.State)bundle.getSerializable("state");
        int errCode = bundle.getInt("errCode");
        String errInfo = bundle.getString("errInfo");

        LOGGER.trace("state:{} errCode:{} errInfo:{}", state , errCode, errInfo);
        switch (state) {
            // The controller is made ready to sign in only when it reports ST_UNKNOWN.
            case ST_UNKNOWN: {
                loginController.initialize();
                break;
            }
            // Locks the form and shows progress for a login reported by the controller;
            // showProgressDialog skips a dialog that is already open.
            case ST_DOING_LOGIN: {
                setLoginIdleState(false);
                showProgressDialog(null);
                break;
            }
            // handleLoginError repeats the dismiss and idle steps before picking a dialog.
            case ST_LOGOUT: {
                dismissDialog(progressDialogTag);
                setLoginIdleState(true);
                handleLoginError(errCode, errInfo);
                break;
            }
            // setLogoutState runs before onLoginSucceeded, so the button already reads sign-out if
            // the fragment stays on screen.
            case ST_LOGIN: {
                dismissDialog(progressDialogTag);
                setLogoutState(true);
                onLoginSucceeded();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only distinctness matters for these ids; uiHandler switches on them.
     */
    private final static int MSG_LOGIN_SIGN_IN_BTN = 1;
    private final static int MSG_LOGIN_CANCEL_BTN = 2;
    private final static int MSG_LOGOUT = 3;
    private final static int MSG_STATECHANGE_UPDATE = 4;

    /**
     * Copies the state and error into a bundle under the keys handleLoginStateUpdate reads, then
     * posts it to uiHandler instead of touching views in the callback.
     */
    private LoginManager.LoginObserver loginStateListener = new LoginManager.LoginObserver()
    {
        @Override
        protected void onLoginStateChanged(LoginManager.LoginState extState,
                                           STLoginState.State state) {

            // forward the state change to the UI handler
            LOGGER.trace("extState:{} state:{}", extState, state);
            Bundle bundle = new Bundle();
            bundle.putSerializable("state", state);
            bundle.putInt("errCode", extState.getErrCode());
            bundle.putString("errInfo", extState.getErrMsg());
            // Message.obtain takes the message from the pool with uiHandler already set as its
            // target, so sendToTarget needs no handler reference.
            Message msg = Message.obtain(uiHandler, MSG_STATECHANGE_UPDATE);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    };

    /**
     * Saves only the auto-login flag and the last seen mode; field text is left to the views.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("bNeedAutoLogin", needAutoLogin);
        outState.putBoolean("mScMode", scModeEnabled);

        super.onSaveInstanceState(outState);
    }

    /**
     * Called only with a non-null bundle. A missing key reads as false.
     */
    private void restoreState(Bundle savedInstanceState) {
        needAutoLogin = savedInstanceState.getBoolean("bNeedAutoLogin");
        scModeEnabled = savedInstanceState.getBoolean("mScMode");
    }
}
