/*
 * Splash screen that gates entry to the portal classroom screen. onCreate checks the application's
 * readiness: when not ready it shows a dialog that either opens this package's store listing or
 * just quits, and no splash layout is set; when ready it loads the splash layout and a scale
 * animation. onStart, again only when ready, records display info, migrates preferences when
 * Common reports that build flavour, then posts this Runnable after delayMillis. run starts the
 * animation, and its end callback opens the portal and finishes the splash. onStop removes the
 * pending post, so leaving before the delay cancels that jump.
 */
package com.galsario.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galsario.classroom.R;
import com.galsario.remote.crypto.EncryptedPreferences;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.ViewUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstActivity extends Activity implements Runnable {
	private final Logger logger = LoggerFactory.getLogger("ST-View");
	private Dialog dialog;
	/**
	 * Delay in milliseconds (1600 = 1.6 s) between onStart and the start of the animation.
	 */
	private final int delayMillis = 1600;
	/**
	 * Created while the activity is constructed on the main thread, so the posted run executes on
	 * the UI thread and may touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set only on the ready path in onCreate; run relies on it being loaded before it is posted.
	 */
	private Animation animation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RemoteApp app=(RemoteApp)getApplication();
		if(!app.isContextReady()){//double check
			
			String msg= getString(R.string.cracked_warn_desc,"Google Play");
			dialog = new AlertDialog.Builder(this)
								   .setTitle(R.string.cracked_warn_header)
					               .setMessage(msg)
					               .setPositiveButton(R.string.cracked_warn_ok,
					            		   new DialogInterface.OnClickListener() {
					            			   @Override
					            			   public void onClick(DialogInterface dialog,int which) {
					            				   Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName()));
					            				   intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					            				   FirstActivity.this.startActivity(intent);
					            				   FirstActivity.this.finish();
					            			   }
					            		   })
					            			.setNegativeButton(R.string.cracked_warn_cancel,new DialogInterface.OnClickListener() {
											
					            				@Override
					            				public void onClick(DialogInterface dialog, int which) {
					            					// The click parameter shadows the field name, so the
					            					// field is reached through FirstActivity.this; both
					            					// refer to the same dialog.
					            					FirstActivity.this.dialog.dismiss();
					            					FirstActivity.this.finish();;
					            				}
					            			})
					            		.create();
			dialog.show();
		}else{
			setContentView(R.layout.splash_screen);
			animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale);
			animation.setAnimationListener(animationListener);
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		RemoteApp app=(RemoteApp)getApplication();
		if(!app.isContextReady())//double check
			return;
		
		// Display info is recorded on every start, before the delayed jump, so later screens can
		// use it.
		ViewUtil.initDisplayInfo(getWindowManager().getDefaultDisplay(), this.getApplicationContext());

		if (Common.isAmazonBuild())
			migratePreferences();

		// Each onStart posts afresh, so after a stop and restart the full 1600 ms delay runs
		// again.
		handler.postDelayed(this, delayMillis);
	}

	// Moves the plain default preferences into the encrypted preferences
	private void migratePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		Map<String, ?> prefsData = prefs.getAll();
		// Nothing to move when the plain store is empty; after a successful migration the store is
		// cleared, so later starts return here.
		if (prefsData.isEmpty())
			return;

		EncryptedPreferences encryptedPrefs = EncryptedPreferences.getInstance(getApplicationContext());

		for (String key : prefsData.keySet()) {
			// Every value is stored as its toString text, so a boolean true becomes "true" and an
			// int 42 becomes "42"; each key is committed separately.
			encryptedPrefs.newEditor().putEncryptedString(key, prefsData.get(key).toString()).commit();
		}
		// Clearing the plain store only after the loop keeps every key until all have been copied.
		prefs.edit().clear().commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Without this removal the posted run could start the animation and open the portal after
		// the activity has stopped.
		handler.removeCallbacks(this);		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void startMainPage() {
		try {
			// Wrapped in try because findViewById returns null when the splash layout was never
			// set, and the resulting exception is only logged.
			findViewById(R.id.imageView).setVisibility(View.GONE);
		} catch (Exception e) {
			logger.error("FirstActivity::startMainPage failed to find view", e);
		}

		Intent it=new Intent(this, PortalClassroomActivity.class);
		// clear an existing instance of PortalClassroomActivity from the task
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		// Finishing keeps the splash out of the back stack, so Back from the portal does not
		// return here.
		finish();
	}
	
	/**
	 * Only onAnimationEnd acts: the end of the scale animation is what triggers the move to the
	 * portal.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// empty
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// empty
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			startMainPage();
		}
	};

	@Override
	public void run() {
		try{
			// A null view or null animation throws here, and the catch then skips the animation
			// and goes straight to the portal.
			findViewById(R.id.imageView).startAnimation(animation);
		}catch(Exception e){
			// go straight to the main page if the animation can't start
			logger.warn("FirstActivity::run can not start animation jump directly ex:",e);
			startMainPage();
		}
	}
	
}
