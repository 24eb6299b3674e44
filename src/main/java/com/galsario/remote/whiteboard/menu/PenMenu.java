/*
 * Pen tool menu that owns a size slider and a colour table. Both are restored into a fresh paint
 * state from the controller's state preferences. The constructor runs initControls, then
 * initState. On first show, ToolMenu builds the base popup with its preview, and inflateMenuView
 * adds the tool controls. Size and colour are saved on dismiss, and each colour pick updates the
 * toolbar icon. Subclasses change behaviour by overriding initControls, createPaintState and
 * inflateMenuView.
 */
package com.galsario.remote.whiteboard.menu;

import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.component.BaseTableRadioGroup;
import com.galsario.remote.whiteboard.menu.component.ColorTable;
import com.galsario.remote.whiteboard.menu.component.SizeSeekBarHelper;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;
import com.galsario.remote.whiteboard.paintstate.PenPaintState;

public class PenMenu extends ToolMenu {
	
	/**
	 * Protected so subclasses can create their own slider and colour table in initControls.
	 */
	protected SizeSeekBarHelper sizeSlider;
	protected BaseTableRadioGroup colorGroup;
	
	private static final int MIN_SIZE = 0;
	private static final int MAX_SIZE = 20;
	
	private static final int DEFAULT_COLOR_INDEX = 0;
	
	private static final String PEN_SIZE_PREF = "wb_pen_size";
	private static final String PEN_COLOR_PREF = "wb_pen_color";
	
	public PenMenu(WhiteboardContext controller) {
		super(controller);
		
		// The order matters: initState reads sizeSlider, colorGroup and toolIcon, which
		// initControls creates.
		initControls();
		initState();
	}
	
	protected void initControls() {
		sizeSlider = new SizeSeekBarHelper(PEN_SIZE_PREF, MIN_SIZE, MAX_SIZE);
		colorGroup = new ColorTable(controller.getResources(), PEN_COLOR_PREF, DEFAULT_COLOR_INDEX);
		toolIcon = (ImageView) controller.findChildView(R.id.wb_toolbar_pen);
	}

	protected AbstractPaintState createPaintState() {
		return new PenPaintState();
	}

	public void initState() {
		// A new state replaces any earlier one, so calling initState again discards unsaved
		// changes and reloads the saved preferences.
		this.paintState = createPaintState();
		SharedPreferences prefs = controller.getStatePrefs();
		
		sizeSlider.restore(prefs, paintState);
		colorGroup.restore(prefs, paintState);

		// Shows the restored colour's icon on the toolbar straight away, before the menu has ever
		// been opened.
		onIconSelected(colorGroup.getSelectedIconRes());
	}

	protected void inflateMenuView() {
		menuView = controller.inflateLayout(R.layout.wb_menu_pen);
		menuContainer.addView(menuView, 0);
		
		RadioGroup colorRadioGroup = (RadioGroup)menuView.findViewById(R.id.wb_menu_color_radio_group);
		colorGroup.attach(colorRadioGroup, paintState, preview, this);

		final SeekBar sizeBar = (SeekBar)menuView.findViewById(R.id.wb_menu_pen_sizeBar);
		sizeSlider.attach(sizeBar, paintState, preview, this);
	}

	public void inflateMenu() {
		// Must come first: it creates menuContainer and preview, which inflateMenuView adds to and
		// attaches to.
		super.inflateMenu();

		inflateMenuView();
	}
	
	protected void onHide() {
		SharedPreferences prefs = controller.getStatePrefs();
		
		sizeSlider.save(prefs);
		// Saved only through dismiss, so changes made while the popup is open reach preferences
		// when it closes via ToolMenu.dismiss.
		colorGroup.save(prefs);
	}
	
	protected void onShow() {
		sizeSlider.bindMenu(this);
		colorGroup.bindMenu(this);
	}
	
	public void onIconSelected(int res) {
		toolIcon.setImageResource(res);
		// Records the same resource as the controller's last picked image, so the toolbar and
		// controller agree.
		controller.setLastPickedImage(res);
	}
	
	@Override
	public int getIconRes() {
		// Returns 0 when called before initControls has created the colour table.
		return colorGroup != null ? colorGroup.getSelectedIconRes() : 0;
	}
	
}
