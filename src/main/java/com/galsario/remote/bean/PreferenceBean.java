package com.galsario.remote.bean;

/**
 * A checkbox row of PreferenceListAdapter: its texts, preference key and current value.
 */
public class PreferenceBean {
	public String mTitle;
	public String mSummary;
	public String mPrefKey;
	public Object mDefValue;

	public void toggleChecked() {
		mDefValue = !((Boolean) mDefValue);
	}
}
