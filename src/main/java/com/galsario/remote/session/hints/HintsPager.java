/*
 * Builds the pages of a help dialog, plus its shared header and footer, picking pages from the
 * session's control capability and the win8Enabled flag. getItems fills the page list once and
 * records where the gesture, trackpad and win8 pages sit. restoreState uses those positions to
 * open the page for a saved touch mode. The footer checkbox edits hintChecked, which the close
 * button saves to preferences before dismissing the dialog set through setDialog.
 */
package com.galsario.remote.session.hints;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.session.SessionRolesFactory.SessionRolesControlCap;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.ViewUtil;
import com.galsario.remote.viewpager.BaseViewPager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HintsPager extends BaseViewPager  {

    private final static Logger logger = LoggerFactory.getLogger("ST-View");

	public static final String CHECKBOX_SHOW_KEY = "CHKBOX_SHOW";
	public static final String PAGE_INDEX_KEY = "GESTURE_PAGE_INDEX";
	private static final String TAG2 = "ST-View";

	private Dialog dialog;
	/**
	 * Mirrors the footer checkbox; it is only written to preferences when the close button is
	 * pressed.
	 */
	private boolean hintChecked = true;
	private boolean checkboxVisible = true;
	private boolean win8Enabled = false;
	/**
	 * Page positions are filled in by getItems; each stays 0 for any page the chosen list does not
	 * contain.
	 */
	private int win8PageIndex = 0;
	private int trackpadPageIndex = 0;
	private int gesturePageIndex = 0;
	private SessionRolesControlCap rolesCap;
	
	public HintsPager(Context context, boolean win8Enabled, SessionRolesControlCap cap) {
        super(context);
		this.win8Enabled = win8Enabled;
		this.rolesCap = cap;
    }
	
	public HintsPager(Context context) {
		this(context, false, SessionRolesControlCap.DEFAULT_HOST_MODE);
    }

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * Built lazily by getItems and kept until destroy, so the page set is fixed by the capability
	 * seen on first use.
	 */
	protected List<Object> hints = null;
	@Override
	protected List<Object> getItems() {
		if (hints == null) {
			hints = new ArrayList<Object>();
            // The capability must not be null here, since switching on a null enum throws
            // NullPointerException.
            switch (rolesCap) {
                // Viewer-only roles get two pages, the gesture hint and the tools page, so the
                // trackpad and win8 positions stay 0.
                case HOST_SHARING_WO_CONTROL:
                case AUDIOENCE_WO_CONTROL:
                        // Tablets on API 11 or later get the tablet gesture layout; everything
                        // else gets the handset one.
                        if (ViewUtil.isTablet(context) && Build.VERSION.SDK_INT >= 11) {
                            hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_desktop_gesture_viewer_only_tablet_pager, R.string.gesture_mode_viewer_only));
                        } else {
                            hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_desktop_gesture_viewer_only_handset_pager, R.string.gesture_mode_viewer_only));
                        }
                    gesturePageIndex = 0;
                    if (SessionRolesControlCap.AUDIOENCE_WO_CONTROL == rolesCap) {
                        hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_controlbar_tools_participant_pager, R.string.session_controlbar_tools));
                    } else {
                        hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_controlbar_tools_host_pager, R.string.session_controlbar_tools));
                    }
                    break;
                // For a host with win8Enabled the list is gesture 0, trackpad 1, win8 2, gesture
                // switch 3, tools 4; without win8 it is gesture, trackpad, tools, and
                // win8PageIndex stays 0.
                default:
                    if (ViewUtil.isTablet(context) && Build.VERSION.SDK_INT >= 11) {
                        hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_desktop_gesture_tablet_pager, R.string.gesture_mode));
                    } else {
                        hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_desktop_gesture_handset_pager, R.string.gesture_mode));
                    }
                    gesturePageIndex = 0;
                    hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_trackpad_gesture_pager, R.string.trackpad_mode));
                    trackpadPageIndex = hints.size() - 1;
                    if (win8Enabled) {
                        hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_win8_gesture_pager, R.string.win8_mode));
                        win8PageIndex = hints.size() - 1;
                        // The switch page reuses the win8 title.
                        hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_gesture_switch_pager, R.string.win8_mode));
                    }
                    if (SessionRolesControlCap.AUDIENCE_W_CONTROL == rolesCap) {
                        hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_controlbar_tools_participant_pager, R.string.session_controlbar_tools));
                    } else {
                        hints.add(new HintItem(R.layout.session_hints_frame_item, R.layout.session_hints_controlbar_tools_host_pager, R.string.session_controlbar_tools));
                    }
                    break;
            }
		}

		return hints;
	}
	
	@Override
	protected void onViewCreated(View view, Context context) {
		super.onViewCreated(view, context);

    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	ViewGroup headerContainer = (ViewGroup) view.findViewById(R.id.viewpagerHeader);
    	// Header and footer are inflated without a parent and then added, so their root layout
    	// parameters are not taken from the container.
    	View header = inflater.inflate(R.layout.session_hints_frame_header, null);
		headerContainer.addView(header);
    	ViewGroup footerContainer = (ViewGroup) view.findViewById(R.id.viewpagerFooter);
    	View footer = inflater.inflate(R.layout.session_hints_frame_footer, null);
		footerContainer.addView(footer);
		Button closeBtn = (Button) footer.findViewById(R.id.hint_button);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// commit writes the preference synchronously before the dialog closes; the dialog
				// must have been set through setDialog and not cleared by destroy.
				Common.getPreferences(context).edit().putBoolean("HINTCHECK", hintChecked).commit(); 
				dialog.dismiss();
			}
		});
		
		// A custom check drawable is applied only when the lookup gives a positive id.
		int id = ViewUtil.getDrawableId("btn_check");
		if (id > 0) {
			CheckBox checkBox = ((CheckBox) footer.findViewById(R.id.hint_checkbox));
			checkBox.setButtonDrawable(id);
		}
		
		final CheckBox checkBox = (CheckBox) footer.findViewById(R.id.hint_checkbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hintChecked = isChecked;
			}
		});
	}

	@Override
	public View createItemView(int pagePosition) {
		// Reads hints directly, so getItems must already have built the list; an index past its
		// end throws.
		HintItem item = (HintItem) hints.get(pagePosition);
		return item != null ? HintItem.inflateHint(inflater, item) : null;
	}
	
	@Override
	public void destroyItemView(View view, int pagePosition) {
		((ViewGroup)view).removeAllViews();
	}

	@Override
	protected void destroy() {
		// Dropping the list lets the next getItems rebuild it and record the page indexes again.
		dialog = null;
		if (hints != null) {
			hints.clear();
			hints = null;
		}
		super.destroy();
	}
	
	@Override
	protected int getIndicatorIconResId() {
		return R.drawable.indicator_white_selector;
	}
	
	@Override
	protected void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
        if (savedInstanceState != null) {
	    	// A missing key gives false, which hides the checkbox.
	    	checkboxVisible = savedInstanceState.getBoolean(CHECKBOX_SHOW_KEY);
        	// The saved touch mode is mapped to a page position recorded by getItems; an unlisted
        	// mode, or a page the list lacks, opens page 0.
        	SessionEventHandler.TouchMode mode = (SessionEventHandler.TouchMode) savedInstanceState.getSerializable(PAGE_INDEX_KEY);
        	if (mode != null) {
				int pageIndex = 0;
				switch (mode) {
					case GESTURE_MODE:
						pageIndex = gesturePageIndex;
						break;
					case TRACKPAD_MODE:
						pageIndex = trackpadPageIndex;
						break;
					case WIN8_MODE:
						pageIndex = win8PageIndex;
						break;
					default:
						pageIndex = 0;
						break;
				}
				selectPage(pageIndex);
        	}
        }
        // The stored preference overrides whatever the checkbox held before, and it defaults to
        // true when never saved.
        hintChecked = isHintChecked(context);
		CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.hint_checkbox);
		checkBox.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
		checkBox.setChecked(hintChecked);
		Button closeBtn = (Button) rootView.findViewById(R.id.hint_button);
		// With the checkbox shown the button reads continue, otherwise close.
		closeBtn.setText(checkboxVisible ? R.string.continue_button : R.string.close_button);
	}

	public static boolean isHintChecked(Context context) {
		// Defaults to true, so hints count as checked until the close button first stores a value.
		return Common.getPreferences(context).getBoolean("HINTCHECK", true);
	}
	
	/**
	 * One hint page: a frame layout holding a title, plus an inner pager layout placed into the
	 * frame's container.
	 */
	protected static class HintItem {
        public int frameLayout;
        public int pagerLayout;
        public int titleRes;

        public HintItem(int frame, int pager, int title) {
        	this.frameLayout = frame;
        	this.pagerLayout = pager;
        	this.titleRes	 = title;
        }

        public static int getContainerId() {
            return R.id.frame_item_container;
        }

        public static int getTitleId() {
            return R.id.frame_item_title;
        }

        public static View inflateHint(LayoutInflater inflater, HintItem item) {
            // A null inflater or item gives null; a frame without a title view is still used, but
            // the container view is required.
            if (inflater != null && item != null) {
                View view = inflater.inflate(item.frameLayout, null);

                TextView titleView = (TextView) view.findViewById(HintItem.getTitleId());
                if (titleView != null) {
                	titleView.setText(item.titleRes);
                }

                ViewGroup container = (ViewGroup) view.findViewById(HintItem.getContainerId());
                container.addView(inflater.inflate(item.pagerLayout, null));

                return view;
            } else {
                return null;
            }
        }
    }
}
