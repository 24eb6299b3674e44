/*
 * Hosts the About settings as a header-based PreferenceActivity and reports back to its caller
 * whether a setting changed. onCreate sets up the action bar and records pane mode in ViewUtil for
 * the fragments to read. PrefsFragment fills in checkbox defaults and raises the shared
 * settingsChanged flag when the SC mode toggles. finish then turns that flag into result code 101.
 * isValidFragment only accepts fragment classes named in the header XML.
 */
package com.galsario.remote.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galsario.classroom.R;
import com.galsario.remote.ActionBarHelper;
import com.galsario.remote.JNILib;
import com.galsario.remote.progress.LoginManager;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PreferenceAbout extends PreferenceActivity {
  /**
   * Shared by the activity and PrefsFragment. It is reset when the activity is first created, set
   * by the SC listener, and read in finish().
   */
  private static boolean settingsChanged;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The flag is reset only on a fresh start; when the activity is recreated from saved state, an
    // earlier change is still reported.
    if (savedInstanceState == null) {
      settingsChanged = false;
    }

    ActionBarHelper mHelper = new ActionBarHelper(this);
  	
	mHelper.setTitle(R.string.settings_header_about);
	mHelper.enableHomeUp();
	
	// Records the activity's pane mode so the fragments' onCreateView and title logic can branch
	// on it.
	ViewUtil.setMultiPane(isMultiPane());
  }

  @Override
  public void onBuildHeaders(List<Header> target) {
    loadHeadersFromResource(R.xml.preference_headers_about, target);
    
    ViewUtil.setupPreferenceActivity(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Respond to the action bar's Up/Home button
    case android.R.id.home:
      // Up goes through finish(), so the result code is still set.
      finish();
      return true;
    }
    return false;
  }

  @Override
  public void finish() {
    if (settingsChanged) {
      // The result code is set only when a change was recorded; otherwise the activity's default
      // result is left as it is.
      setResult(101);
    }

    super.finish();
  }

  @Override
  protected boolean isValidFragment(String fragmentName) {
    if (fragmentName == null) {
      return false;
    }
    List<Header> headers = new ArrayList<Header>();
    loadHeadersFromResource(R.xml.preference_headers_about, headers);
    for (Header header : headers) {
      if (fragmentName.equals(header.fragment)) {
        return true;
      }
    }
    return false;
  }

  public static class PrefsFragment extends PreferenceFragment {
    /**
     * Maps each key to its default Boolean; it is rebuilt on every setup.
     */
    private HashMap<String, Object> mDefaultValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      addPreferencesFromResource(R.xml.preference_global_general);
      initPreferences(getActivity());
    }

    private void initPreferences(final Context context) {
      if (mDefaultValues != null) {
        mDefaultValues.clear();
      } else {
        mDefaultValues = new HashMap<String, Object>();
      }

      mDefaultValues.put("SP_KEY_USE_SC", false);
      mDefaultValues.put("HINTCHECK", true);
      mDefaultValues.put("AUTOLOCK", false);
      mDefaultValues.put("SP_KEY_RUN_BACKGROUND", true);
      mDefaultValues.put("SP_KEY_COMPATIBLE_MODE", false);
      mDefaultValues.put("SP_KEY_NETWORK_DEGRADATION", true);
      mDefaultValues.put("USRTRACK", true);

      Iterator<String> iterator = mDefaultValues.keySet().iterator();
      while (iterator.hasNext()) {
        String pref = iterator.next();
        CheckBoxPreference checkPref = (CheckBoxPreference) getPreferenceScreen().findPreference(
                pref);
        if (checkPref != null) {
          // Only keys with no stored value get their default. Since contains() was false,
          // getBoolean returns that default.
          if (!checkPref.getSharedPreferences().contains(pref)) {
            checkPref.setChecked(checkPref.getSharedPreferences().getBoolean(pref,
                    ((Boolean) mDefaultValues.get(pref)).booleanValue()));
          }
        }
      }

      // Not null-checked, so preference_global_general must define SP_KEY_USE_SC as a checkbox;
      // the same holds for the two lookups below.
      CheckBoxPreference checkPref = (CheckBoxPreference) findPreference("SP_KEY_USE_SC");
      
      checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          SharedPreferences settings = Common.getPreferences(getActivity());
          // Checking the box (true) clears the stored and temporary SC passwords; unchecking
          // clears the cloud ones. In either case the user is logged out and the flag is set, so
          // leaving the screen returns 101.
          if (((Boolean) newValue).booleanValue()) {
            Common.setScPassword(settings, null);
            Common.setScTempPassword(settings, null);
          }
          else {
            Common.setCloudPassword(settings, null);
            Common.setCloudTempPassword(settings, null);
          }
          LoginManager.getInstance(getActivity()).logout();
          
          settingsChanged = true;
          return true;
        }
      });

      CheckBoxPreference checkPref1 = (CheckBoxPreference) findPreference("SP_KEY_NETWORK_DEGRADATION");
      
      checkPref1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          boolean isNetworkDegradationOn = (Boolean) newValue;

          // true becomes 1 and false becomes 0 for native option 12, just as in FragmentGeneral.
          int networkDegradationFlag = isNetworkDegradationOn ? 1
                  : 0;

          JNILib.nativeSetOption(12, networkDegradationFlag);

          return true;
        }
      });
      CheckBoxPreference cpf = (CheckBoxPreference) findPreference("USRTRACK");
      cpf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          
          
          // Accepting the change lets the value be stored; the listener does nothing else.
          return true;
        }
      });
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// In multi-pane mode the header list shows the title, so it is only set here in
		// single-pane mode.
		if(!ViewUtil.isMultiPane()) getActivity().getActionBar().setTitle(R.string.settings_header_general_preferences);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View mRoot = null;
		
		// The default view is used in multi-pane mode; otherwise the custom list layout replaces
		// it.
		if(ViewUtil.isMultiPane()){
			mRoot = super.onCreateView(inflater, container, savedInstanceState);
		}else{
			mRoot = inflater.inflate(R.layout.settings_customize_list, container, false);
		}
		        
        ViewUtil.setupView(mRoot, getActivity());
        
        return mRoot;
	}
  }
}
