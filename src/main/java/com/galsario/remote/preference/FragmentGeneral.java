/*
 * Builds the general-preferences screen from XML and fills in defaults for checkbox entries that
 * have never been stored. It also attaches change listeners: one sends a broadcast, one forwards a
 * flag to native code, and one accepts the change with no other effect. onCreate does all the
 * setup; onActivityCreated only sets the title in single-pane mode, and onCreateView chooses the
 * root layout by pane mode.
 */
package com.galsario.remote.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsario.classroom.R;
import com.galsario.remote.JNILib;
import com.galsario.remote.policy.ProductPolicy;
import com.galsario.remote.utils.ViewUtil;

import java.util.HashMap;
import java.util.Iterator;

public class FragmentGeneral extends PreferenceFragment {
	/**
	 * Maps each preference key to its default Boolean; the map is cleared and refilled every time
	 * the screen is set up.
	 */
	private HashMap<String, Object> mGeneralPrefValueMaps;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_general);
		initGeneralCheckBoxPref(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!ViewUtil.isMultiPane())
			getActivity().getActionBar().setTitle(R.string.settings_header_general_preferences);

	}
	private void initGeneralCheckBoxPref(final Context context) {
		if(mGeneralPrefValueMaps != null ){
			mGeneralPrefValueMaps.clear();
		}else{
			mGeneralPrefValueMaps = new HashMap<String, Object>(); 
		}
		
		mGeneralPrefValueMaps.put("HINTCHECK", true);
		mGeneralPrefValueMaps.put("AUTOLOCK", false);
		mGeneralPrefValueMaps.put("SP_KEY_RUN_BACKGROUND", true);
		mGeneralPrefValueMaps.put("SP_KEY_AUTO_CONNECT", false);
		// This default is not fixed: it comes from the product policy's restricted flag.
		mGeneralPrefValueMaps.put("SP_KEY_SHOW_OFFLINE", ProductPolicy.ProductPolicyHolder.getPolicy().isRestricted());
		mGeneralPrefValueMaps.put("SP_KEY_COMPATIBLE_MODE", false);
		mGeneralPrefValueMaps.put("SP_KEY_NETWORK_DEGRADATION", true);
		mGeneralPrefValueMaps.put("SP_KEY_2FINGER_SWITCH_TRACKPAD", true);
		mGeneralPrefValueMaps.put("USRTRACK", true);
		
		// For each key that has a checkbox on the screen but no stored value, the box is set to
		// the map's default. Because contains() was false, getBoolean simply returns that default.
		// For example, an unset AUTOLOCK ends up unchecked. setChecked also writes the value when
		// the preference persists.
		Iterator<String> iterator = mGeneralPrefValueMaps.keySet().iterator();
		while(iterator.hasNext()){
			String pref = iterator.next();
			CheckBoxPreference checkPref = (CheckBoxPreference) getPreferenceScreen().findPreference(pref);
			if(checkPref != null){
				if(!checkPref.getSharedPreferences().contains(pref)){
					checkPref.setChecked(checkPref.getSharedPreferences()
							.getBoolean(
									pref,
									((Boolean)mGeneralPrefValueMaps.get(pref)).booleanValue()));
				}
			}
		}
		
		// This lookup and the two that follow are not null-checked, so the XML must define these
		// three keys as checkboxes.
		CheckBoxPreference checkPref = (CheckBoxPreference) getPreferenceScreen().findPreference("SP_KEY_SHOW_OFFLINE");
		checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				// The broadcast carries only the key as its action and no extras.
				Intent intent = new Intent("SP_KEY_SHOW_OFFLINE");
				context.sendBroadcast(intent);
				
				return true;
			}
		});
		
		CheckBoxPreference checkPref1 = (CheckBoxPreference) getPreferenceScreen().findPreference("SP_KEY_NETWORK_DEGRADATION");
		
		checkPref1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean isNetworkDegradationOn = (Boolean)newValue;
				
				// Maps true to 1 and false to 0 for native option 12.
				int networkDegradationFlag = isNetworkDegradationOn ? 1 : 0;
				 		
				JNILib.nativeSetOption(12, networkDegradationFlag);
				
				return true;
			}
		});
		CheckBoxPreference cpf = (CheckBoxPreference) getPreferenceScreen().findPreference("USRTRACK");
		cpf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Returning true lets the new value be stored; the listener has no other effect.
				return true;
			}
		});
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View mRoot =  null;
		
		// Same pane-mode choice as the other preference fragments: the default view in multi-pane,
		// the custom list layout otherwise.
		if(ViewUtil.isMultiPane()){
			mRoot = super.onCreateView(inflater, container, savedInstanceState);
		}else{
			mRoot = inflater.inflate(R.layout.settings_customize_list, container, false);
		}
		ViewUtil.setupView(mRoot, getActivity());
		
		return mRoot;
	}
}
