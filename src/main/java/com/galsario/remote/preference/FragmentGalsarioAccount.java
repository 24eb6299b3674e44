/*
 * Shows the signed-in account as read-only fields (email, decrypted password, optional SC address)
 * with a sign-out button, and keeps a status line in step with login state. onCreateView inflates
 * the layout; onActivityCreated fetches the LoginManager and then finds and fills the views.
 * Between onStart and onStop an observer is registered with the LoginManager, and each state
 * change is posted to the UI thread as a LoginStateUpdater, which sets the status text and then
 * refreshes the notification banner.
 */
package com.galsario.remote.preference;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.FulongUserHolder;
import com.galsario.remote.crypto.StringCipher;
import com.galsario.remote.progress.STLoginState;
import com.galsario.remote.progress.LoginManager;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.ViewUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentGalsarioAccount extends Fragment {
	private static final Logger mLogger = LoggerFactory.getLogger("ST-Main");
	private SharedPreferences mSettings = null;
	private TextView mStat = null;
	private EditText mEmail = null;
	private EditText mPwd = null;
	private Button mLogButton = null;
	private TableRow mSCUrlRow = null;
	private EditText mSCUrlText = null;
	/**
	 * Static, so every instance shares it; it is assigned in onActivityCreated, which the fragment
	 * lifecycle runs before onStart uses it to register the observer.
	 */
	private static LoginManager mLoginAgent;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLoginAgent = LoginManager.getInstance(getActivity().getApplicationContext());
		if(!ViewUtil.isMultiPane()) getActivity().getActionBar().setTitle(R.string.settings_header_galsario_account);
		
		findView();
		initView();
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mRoot = inflater.inflate(R.layout.settings_galsario_account, container, false);
		  
		ViewUtil.setupView(mRoot, getActivity());
		return mRoot;
	}



	/**
	 * Views are looked up through the activity, not the fragment root, so this only works once the
	 * inflated layout is attached; that is why it is called from onActivityCreated.
	 */
	private void findView() {
		mEmail = (EditText)getActivity().findViewById(R.id.email_text);
		mPwd = (EditText)getActivity().findViewById(R.id.password_text);
		mStat = (TextView)getActivity().findViewById(R.id.log_stat);
		mLogButton = (Button)getActivity().findViewById(R.id.sign_out_btn);
		mSCUrlRow = (TableRow)getActivity().findViewById(R.id.sc_url);
		mSCUrlText = (EditText)getActivity().findViewById(R.id.sc_url_text);
	}
	
	private void initView() {
        mSettings = Common.getPreferences(getActivity());

        String email = Common.getCloudEmail(mSettings);
        String password = Common.getCloudPassword(mSettings);
        // In SC mode both the email and the password come from the SC entries instead of the cloud
        // ones.
        boolean useSC = Common.isUseSc(getActivity());
        if(useSC){
        	email = Common.getScEmail(mSettings);
        	password = Common.getScPassword(mSettings);
        }
        
        // An empty password falls back to Common.unsavedPassword, which then goes through the same
        // decryption.
        if (TextUtils.isEmpty(password)) {
          password = Common.unsavedPassword;
        }
        // Stays null if decryption throws; the error is only logged and the password field is then
        // filled with null.
        String pass = null;
        if (!TextUtils.isEmpty(password)) {
          try {
            pass = StringCipher.getInstance(getActivity().getApplicationContext()).decrypt(
                password);
          } catch (Exception ex) {
            mLogger.error("FragementGalsarioAccount::initView ", ex);
          }
        }

        mEmail.setText(email);
        mPwd.setText(pass);
        // The fields are disabled and unfocusable, so the screen only displays credentials and
        // never edits them.
        mEmail.setEnabled(false);
        mPwd.setEnabled(false);
        mEmail.setFocusable(false);
        mPwd.setFocusable(false);

        // The row is shown only in SC mode, but its text is filled in every case.
        mSCUrlRow.setVisibility(useSC?View.VISIBLE:View.GONE);
        mSCUrlText.setText(Common.getCloudScAddress(mSettings));
        mSCUrlText.setEnabled(false);
        mSCUrlText.setFocusable(false);
        
        mLogButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The mode is read again at click time, so only the temporary password of the mode
            // active then is cleared before signing out to the portal.
            if (Common.isUseSc(getActivity()))
              Common.setScTempPassword(mSettings, null);
            else {
              Common.setCloudTempPassword(mSettings, null);
            }
            Common.signOutToPortal(getActivity(), true);

          }
        });
        // The text fields cannot take focus, so focus is given to the button.
        mLogButton.requestFocus();
      
	}
	
	/**
	 * Holds a snapshot of one login state so the UI update can run later on the UI thread.
	 */
	private class LoginStateUpdater implements Runnable {

    private STLoginState.State state;

    public LoginStateUpdater(STLoginState.State state ) {
      this.state= state;
    }

    @Override
    public void run() {
      // In-progress states and ST_LOGOUT all show the not-logged-in text. ST_UNKNOWN leaves the
      // text unchanged and triggers the sign-out button's click handler instead. Any state not
      // listed changes nothing, but the banner below is refreshed in every case.
      switch(state) {
        case ST_DOING_LOGIN:
        case ST_DOING_LOGOUT:
        case ST_DOING_CANCEL:
          mStat.setText(R.string.oobe_notloggedin_hit);
          break;
        case ST_LOGIN:
          mStat.setText(R.string.oobe_loggedin_hit);
          break;
        case ST_LOGOUT:
          mStat.setText(R.string.oobe_notloggedin_hit);
          break;
          
        case ST_UNKNOWN:
          mLogButton.performClick();
      }

      /**
       * also toggle on whether notification should be displayed on UI
       */
      showNotification();


    }
  }


  /**
   * Checked in priority order: a user notification shows its own text with the normal icon;
   * failing that, a required login shows the default settings text with the fatal icon; otherwise
   * the banner is hidden.
   */
  private void showNotification() {
    if (FulongUserHolder.hasNotification()) {
      String msg = FulongUserHolder.getUser().getNotification().getInfo().getText();
      View rootView = getActivity().findViewById(R.id.notification_hint);
      rootView.setVisibility(View.VISIBLE);
      TextView notificationView = (TextView) getActivity()
              .findViewById(R.id.notification_msg);
      notificationView.setText(msg);
      ((ImageView)getActivity().findViewById(R.id.notification_icon)).setImageResource(R.drawable.user_notification_hint);
    }
    else if (LoginManager.needsLogin()) {
      String info = getResources().getString(R.string.settings_notification_default);
      View rootView = getActivity().findViewById(R.id.notification_hint);
      rootView.setVisibility(View.VISIBLE);
      TextView notificationView = (TextView) getActivity()
              .findViewById(R.id.notification_msg);
      notificationView.setText(info);
      ((ImageView)getActivity().findViewById(R.id.notification_icon)).setImageResource(R.drawable.user_notification_hint_fatal);
    }
    else {
      getActivity().findViewById(R.id.notification_hint).setVisibility(View.GONE);
    }
  }
  
  
  
  @Override
  public void onStart() {
	  super.onStart();
	  // Registration here is paired with removal in onStop, so updates only arrive while the
	  // fragment is started.
	  mLoginAgent.addObserver(mLoginStateChangedListener);
  }
  
  @Override
	public void onStop() {
  	super.onStop();

  	mLoginAgent.removeObserver(mLoginStateChangedListener);
	}
  
  private LoginManager.LoginObserver mLoginStateChangedListener = new LoginManager.LoginObserver() {

    @Override
    protected void onLoginStateChanged(LoginManager.LoginState event, STLoginState.State newState) {
    	// The callback is not assumed to come on the UI thread, so the view update is posted to
    	// it.
    	getActivity().runOnUiThread(new LoginStateUpdater(newState));
    }
  };
}
