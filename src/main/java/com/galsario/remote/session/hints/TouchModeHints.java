/*
 * Narrows the help pages to the single page of one touch mode, read from the saved state, instead
 * of the role-based list. Until a mode is known it shows whatever list it already has.
 */
package com.galsario.remote.session.hints;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.galsario.classroom.R;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class TouchModeHints extends HintsPager {
	public static final String TOUCH_MODE_KEY = "ToastTouchMode";

	private SessionEventHandler.TouchMode touchMode = null;

	public TouchModeHints(Context context) {
		super(context);
	}

	public TouchModeHints(Context context, boolean win8Enabled) {
		super(context, win8Enabled, null);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
        // The mode is read and the pager rebuilt before super.restoreState, so page selection and
        // checkbox setup run against the new one-page list.
        if (savedInstanceState != null) {
        	touchMode = (SessionEventHandler.TouchMode) savedInstanceState.getSerializable(TOUCH_MODE_KEY);
	
	    	if (touchMode != null) {
	    		initPager();
	    	}
        }
        super.restoreState(savedInstanceState);
	}
	
	@Override
	protected List<Object> getItems() {
		// Returning the existing list keeps the base role switch from running with the null
		// capability this pager is given.
		if (touchMode == null) {
			return hints;
		} else {
	    	if (hints == null) {
	    		hints = new ArrayList<Object>();
	    	} else {
	    		// Each mode yields one page at position 0, and the base page indexes are never set
	    		// here, so the base restore always selects page 0; an unlisted mode leaves the
	    		// list empty.
	    		hints.clear();
	    	}
			switch (touchMode) {
				case GESTURE_MODE:
				    if (ViewUtil.isTablet(context) && Build.VERSION.SDK_INT >= 11) {
				    	hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_desktop_gesture_tablet_pager, R.string.gesture_mode));
				    } else {
				    	hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_desktop_gesture_handset_pager, R.string.gesture_mode));
				    }
					break;
				case TRACKPAD_MODE:
					hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_trackpad_gesture_pager, R.string.trackpad_mode));
					break;
				case WIN8_MODE:
					hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_win8_gesture_pager, R.string.win8_mode));
					break;
				default:
					break;
			}
		}
		
		return hints;
	}
}
