package com.galsario.remote.whiteboard;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.classroom.R;

/**
 * The line over the desktop that names who else is annotating it.
 */
public class WhiteboardDrawer implements WBNotifyViewInterface {
	private TextView nameView;

	public void attach(RelativeLayout surfaceView) {
		nameView = new TextView(surfaceView.getContext());
		nameView.setTextColor(Color.WHITE);
		nameView.setBackgroundResource(R.color.screen_dark_transparent);
		nameView.setGravity(Gravity.CENTER);
		nameView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		surfaceView.addView(nameView, params);
	}

	@Override
	public void refresh() {
		nameView.setVisibility(View.GONE);
	}

	/** The name comes NUL-padded in the streamer's command; it ends at the first NUL. */
	@Override
	public void showNotification(String who) {
		if (who != null && who.indexOf('\0') >= 0) {
			who = who.substring(0, who.indexOf('\0'));
		}
		nameView.setText(nameView.getResources().getString(R.string.wb_annotating, who));
		nameView.setVisibility(View.VISIBLE);
	}
}
