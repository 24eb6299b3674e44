package com.galsario.remote.preference;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.galsario.classroom.R;

/**
 * The portal's global options, over the keys of PreferenceAbout.PrefsFragment.
 */
public class PortalPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_global_general, rootKey);
    }
}
