/*
 * Hosts the More screen as a PreferenceActivity whose headers come from preference_headers_more,
 * with About and Acknowledgements pages as nested fragments. onCreate stores the multi-pane flag
 * in ViewUtil, and both fragments read it back to decide whether to retitle the action bar
 * themselves. isValidFragment admits only those two fragments or one named by a header in the same
 * resource. On resume the activity signs out when no network is available and otherwise hands off
 * to Common.handleResume.
 */
package com.galsario.remote.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.ActionBarHelper;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.NetworkHelper;
import com.galsario.remote.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class PreferenceMore extends PreferenceActivity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// add back arrow to the top of the ActionBar
		ActionBarHelper actionbar = new ActionBarHelper(this);
		actionbar.setTitle(R.string.menu_more);
		actionbar.enableHomeUp();
		
		// The fragments below read this flag through ViewUtil.isMultiPane to decide whether to set
		// the action bar title.
		ViewUtil.setMultiPane(this.isMultiPane());
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers_more, target);
		ViewUtil.setupPreferenceActivity(this);
	}
	
	@Override 
	protected void onUserLeaveHint() {
		Common.setBackgroundState(true);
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
	 * PreferenceActivity asks this before it creates a fragment by class name, and a name not
	 * matched here is rejected.
	 */
	protected boolean isValidFragment(String fragmentName) {
		return AboutFragment.class.getName().equals(fragmentName)
				|| AcknowledgementFragment.class.getName().equals(fragmentName)
				|| isHeaderFragment(fragmentName);
	}

	private boolean isHeaderFragment(String fragmentName) {
		if (fragmentName == null) {
			return false;
		}
		// Each call reloads the headers into a scratch list, so the check follows the resource and
		// leaves the displayed headers untouched.
		List<Header> headers = new ArrayList<Header>();
		loadHeadersFromResource(R.xml.preference_headers_more, headers);
		for (Header header : headers) {
			if (fragmentName.equals(header.fragment)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// set pending state in single pane.
		if (!isMultiPane()) {
			// Only single pane marks a pending state, because there the click opens the fragment
			// as a separate screen, while in multi-pane it opens beside the list.
			Common.setPendingState(true);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onResume() {
		// With no network the activity signs out instead of resuming normally, and super.onResume
		// still runs last in both cases.
		if (!NetworkHelper.isNetworkAvailable(this)) {
			Common.signOutToPortal(this, false);
		} else {
			Common.handleResume(this);
		}
		super.onResume();
	}
	
	
	// About fragment
	
	public static class AboutFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_settings_about, container, false);
			ViewUtil.setupView(v, this.getActivity());

			// Fills the version_info format string with a fixed version name and number.
			String versionInfo = String.format(this.getResources().getString(R.string.version_info), "2.6.6.4", Integer.valueOf(86650));
			((TextView)v.findViewById(R.id.version_info)).setText(versionInfo);
			
			if (!ViewUtil.isMultiPane()) {
				// Set title for the fragment
				this.getActivity().getActionBar().setTitle(R.string.settings_header_about);
			}
			
			return v;
		}
		
	}

	// Acknowledge fragment
	
	public static class AcknowledgementFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_settings_acknowledgement, container, false);
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			ViewUtil.setupView(v, this.getActivity());

			WebView webView = (WebView)v.findViewById(R.id.acknowledgement);
			webView.getSettings().setDefaultFontSize(12);
			webView.setBackgroundColor(0);
			webView.loadUrl("file:///android_asset/AcknowledgementsPersonal.htm");
			
			if (!ViewUtil.isMultiPane()) {
				// Set title for the fragment
				this.getActivity().getActionBar().setTitle(R.string.settings_header_acknowledge);
			}
			
			return v;
		}
		
	}
}
