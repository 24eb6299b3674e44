/*
 * Highlighter menu that reuses the pen menu's whole flow and swaps in its own pieces. It supplies
 * its own paint state, size range, preference keys, colour table and layout. PenMenu's constructor
 * calls the overridden initControls and createPaintState before this class's constructor body
 * runs. That is workable here because they read only static constants and the controller set by
 * the base class.
 */
package com.galsario.remote.whiteboard.menu;

import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.component.BaseTableRadioGroup;
import com.galsario.remote.whiteboard.menu.component.ColorTable;
import com.galsario.remote.whiteboard.menu.component.SizeSeekBarHelper;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;
import com.galsario.remote.whiteboard.paintstate.HighlighterPaintState;

import java.util.Arrays;
import java.util.List;

public class HighlighterMenu extends PenMenu {
	
	/**
	 * Highlighter size range; the pen uses 0 to 20, so a highlighter stroke is never thinner than
	 * 10.
	 */
	private static final int MIN_SIZE = 10;
	private static final int MAX_SIZE = 20;
	
	/**
	 * Passed to ColorTable as its default index; the pen passes 0.
	 */
	private static final int DEFAULT_COLOR_INDEX = 1;
	
	/**
	 * Separate keys from the pen's, so each tool restores its own size and colour.
	 */
	private static final String HIGHLIGHTER_SIZE_PREF = "wb_highlighter_size";
	private static final String HIGHLIGHTER_COLOR_PREF = "wb_highlighter_color";
	
	@Override
	protected AbstractPaintState createPaintState() {
		// PenMenu.initState calls this, so highlighter menus restore into a HighlighterPaintState.
		return new HighlighterPaintState();
	}

	public HighlighterMenu(WhiteboardContext controller) {
		super(controller);
	}
	
	@Override
	protected void initControls() {
		sizeSlider = new SizeSeekBarHelper(HIGHLIGHTER_SIZE_PREF, MIN_SIZE, MAX_SIZE);
		// Anonymous ColorTable whose three lists come from highlighter data instead of the
		// defaults; resources and toIntList come from the ColorTable hierarchy.
		colorGroup = new ColorTable(controller.getResources(), HIGHLIGHTER_COLOR_PREF, DEFAULT_COLOR_INDEX) {

			@Override
			protected List<Integer> getValues() {
				return toIntList(resources.getIntArray(R.array.wb_hpen_color_value_table));
			}

			@Override
			protected List<String> getNames() {
				String[] names = resources.getStringArray(R.array.wb_hpen_color_name_table);
				return new BaseTableRadioGroup.catchArrayList<String>(Arrays.asList(names));
			}

			@Override
			protected List<Integer> getIcons() {
				// Five selector drawables in fixed order; the selected icon is what initState and
				// getIconRes pass on to the toolbar.
				return toIntList(new int[]{
					R.drawable.wb_toolbar_hpen_red_selector,
					R.drawable.wb_toolbar_hpen_yellow_selector,
					R.drawable.wb_toolbar_hpen_blue_selector,
					R.drawable.wb_toolbar_hpen_green_selector,
					R.drawable.wb_toolbar_hpen_purple_selector
				});
			}
		
		};
		toolIcon = (ImageView) controller.findChildView(R.id.wb_toolbar_highlighter);
	}
	
	@Override
	protected void inflateMenuView() {
		// Replaces the pen layout but looks up the same colour radio group id, so the layout must
		// contain wb_menu_color_radio_group.
		menuView = controller.inflateLayout(R.layout.wb_menu_highlighter);
		menuContainer.addView(menuView, 0);
		
		RadioGroup colorRadioGroup = (RadioGroup)menuView.findViewById(R.id.wb_menu_color_radio_group);
		colorGroup.attach(colorRadioGroup, paintState, preview, this);

		final SeekBar sizeBar = (SeekBar)menuView.findViewById(R.id.wb_menu_highlighter_sizeBar);
		sizeSlider.attach(sizeBar, paintState, preview, this);
	}
}
