package com.galsario.remote.whiteboard;

import android.content.res.Configuration;
import android.view.View;
import android.widget.RelativeLayout;

import com.galsario.classroom.R;

/**
 * Keeps the page navigation widget centred at the bottom of the whiteboard.
 */
public class WhiteboardNavigator {
	private final WhiteboardContext context;

	public WhiteboardNavigator(WhiteboardContext context) {
		this.context = context;
	}

	public void updateLayout(int rootWidth) {
		View widget = context.findChildView(R.id.wb_nav_widget);
		if (widget == null) {
			return;
		}
		widget.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) widget.getLayoutParams();
		params.leftMargin = Math.max(0, (rootWidth - widget.getMeasuredWidth()) / 2);
		widget.setLayoutParams(params);
	}

	/** The root has its new width only after the next layout pass. */
	public void applyConfiguration(Configuration newConfig) {
		final View root = context.getRootView();
		root.post(new Runnable() {
			@Override
			public void run() {
				updateLayout(root.getWidth());
			}
		});
	}
}
