/*
 * A hints dialog that shows only the page for one touch mode, building a TouchModeHints pager
 * that, like the base dialog, resets the content view after each orientation change.
 */
package com.galsario.remote.session.hints;

import android.content.Context;

public class TouchModeHintDialog extends HintsDialog {

	public TouchModeHintDialog(Context context, boolean win8Enabled) {
		super(context, win8Enabled, null);
	}
	
	@Override
	protected void createPager(boolean win8Enabled) {
		pager = new TouchModeHints(getContext(), win8Enabled) {
			@Override
			protected void onOrientationChanged() {
		        super.onOrientationChanged();
				TouchModeHintDialog.this.setContentView(TouchModeHintDialog.this.pager.createView());
			}
		};
		pager.setDialog(this);
	}
}
