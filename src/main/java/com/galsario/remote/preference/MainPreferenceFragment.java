package com.galsario.remote.preference;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.galsario.classroom.R;

/**
 * The general options of the computer list, over the keys of FragmentGeneral.
 */
public class MainPreferenceFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_general, rootKey);
    }
}
