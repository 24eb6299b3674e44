/*
 * Reuses the pen menu with text-specific controls. initControls builds a 0 to 20 size slider and
 * the default colour table under the text pref keys, and picks the text toolbar button.
 * onIconSelected always passes the fixed text icon to the pen menu's handler, so the colour
 * table's own icons are never passed on.
 */
package com.galsario.remote.whiteboard.menu;

import android.widget.ImageView;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.component.ColorTable;
import com.galsario.remote.whiteboard.menu.component.SizeSeekBarHelper;

/**
 * Text menu: colour and size of the typed text, on the pen menu's layout. The toolbar icon stays
 * the text icon.
 */
public class StampMenu extends PenMenu {

	private static final int MIN_SIZE = 0;
	private static final int MAX_SIZE = 20;

	private static final String TEXT_SIZE_PREF = "wb_text_size";
	private static final String TEXT_COLOR_PREF = "wb_text_color";

	public StampMenu(WhiteboardContext controller) {
		super(controller);
	}

	@Override
	protected void initControls() {
		sizeSlider = new SizeSeekBarHelper(TEXT_SIZE_PREF, MIN_SIZE, MAX_SIZE);
		colorGroup = new ColorTable(controller.getResources(), TEXT_COLOR_PREF, 0);
		toolIcon = (ImageView) controller.findChildView(R.id.wb_toolbar_text);
	}

	@Override
	public void onIconSelected(int res) {
		super.onIconSelected(getIconRes());
	}

	@Override
	public int getIconRes() {
		return R.drawable.wb_toolbar_text_d;
	}
}
