/*
 * Shows the experimental-features preference screen and wires its send-log-by-email entry to
 * SupportMailer. onCreate loads the preferences from XML, and onCreateView picks the root view
 * according to pane mode. onActivityCreated runs after both, so it is where the title is set and
 * the entry is looked up.
 */
package com.galsario.remote.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsario.classroom.R;
import com.galsario.remote.SupportMailer;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.ViewUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentExperimental extends PreferenceFragment {
	private static final Logger mLogger = LoggerFactory
			.getLogger("ST-Main");
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference_experimental);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View mRoot =  null;
		
		// In multi-pane mode the framework's default preference view is used; otherwise the custom
		// settings list layout is inflated in its place, and both go through ViewUtil.setupView.
		if(ViewUtil.isMultiPane()){
			mRoot = super.onCreateView(inflater, container, savedInstanceState);
		}else{
			mRoot = inflater.inflate(R.layout.settings_customize_list, container, false);
		}
		ViewUtil.setupView(mRoot, getActivity());
		
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(!ViewUtil.isMultiPane()) getActivity().getActionBar().setTitle(R.string.settings_header_experimental_features);
		
		Preference defaultPref = findPreference("SEND_LOG_BY_EMAIL");
		  if (defaultPref != null) {
		    // With cloud enabled and the debug flag unset, the entry is taken off the screen; in
		    // every other combination it stays visible.
		    if (Common.isCloudEnabled() && !Common.isDebugFlagSet()) {
		      getPreferenceScreen().removePreference(defaultPref);
		    }
		    defaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		      @Override
		      public boolean onPreferenceClick(Preference preference1) {
		        // Passes true and null straight through to SupportMailer, with the hosting
		        // activity as the context.
		        SupportMailer.sendEmail(getActivity(), true, null);
		        // Returning false does not mark the click as handled, so the framework's default
		        // click handling still follows the mail call.
		        return false;
		      }
		    });
		  }
	}
}
