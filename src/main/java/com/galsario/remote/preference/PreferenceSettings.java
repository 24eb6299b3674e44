/*
 * Hosts the Settings screen as a PreferenceActivity with headers from preference_headers_settings.
 * When it is started without a data string, with a true showNotification extra and in single-pane
 * mode, it jumps straight to the account fragment. isValidFragment admits that fragment by name
 * alongside any fragment a header names.
 */
package com.galsario.remote.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.galsario.classroom.R;
import com.galsario.remote.ActionBarHelper;
import com.galsario.remote.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceSettings extends PreferenceActivity {
	private final Logger logger = LoggerFactory.getLogger("ST-View");

	private boolean showNotification = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// add back arrow to the top of the ActionBar
		ActionBarHelper actionbar = new ActionBarHelper(this);
		actionbar.setTitle(R.string.menu_settings);
		actionbar.enableHomeUp();
		
		ViewUtil.setMultiPane(this.isMultiPane());
		
		// The showNotification extra is read only when the intent carries no data string;
		// otherwise the flag keeps its false default.
		String url = getIntent().getDataString();
		if (TextUtils.isEmpty(url)) {
			try {
				// getExtras returns null when the intent has no extras, and the resulting
				// exception is caught so that showNotification stays false.
				showNotification = getIntent().getExtras().getBoolean("showNotification");
				// Removing the extra keeps a later onCreate with this same intent, such as after
				// rotation, from opening the account panel again.
				getIntent().removeExtra("showNotification");
			} catch (Exception e) {
			}
		}
		
		if (showNotification && (!ViewUtil.isMultiPane())) { // single pane: open the account panel directly
			this.switchToHeader("com.galsario.remote.preference.FragmentGalsarioAccount", null);
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers_settings, target);
		ViewUtil.setupPreferenceActivity(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		
		return false;
	}

	/**
	 * The account fragment is allowed by name because onCreate opens it directly through
	 * switchToHeader.
	 */
	protected boolean isValidFragment(String fragmentName) {
		return "com.galsario.remote.preference.FragmentGalsarioAccount".equals(fragmentName)
				|| isHeaderFragment(fragmentName);
	}

	private boolean isHeaderFragment(String fragmentName) {
		if (fragmentName == null) {
			return false;
		}
		List<Header> headers = new ArrayList<Header>();
		loadHeadersFromResource(R.xml.preference_headers_settings, headers);
		for (Header header : headers) {
			if (fragmentName.equals(header.fragment)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
