/*
 * Eraser tool menu that keeps one eraser size, read from and saved to the controller's state
 * preferences. The slider is created and the size restored at construction. The popup view is
 * built on first show. The size is saved when the menu is dismissed.
 */
package com.galsario.remote.whiteboard.menu;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.component.SizeSeekBarHelper;
import com.galsario.remote.whiteboard.paintstate.EraserPaintState;

public class EraserMenu extends ToolMenu {

	/**
	 * Slider range for the eraser size, handed to SizeSeekBarHelper with the preference key below.
	 */
	private static final int ERASER_SIZE_MIN = 10;
	private static final int ERASER_SIZE_MAX = 20;
	
	private static final String ERASER_SIZE_PREF = "wb_eraser_size";
	
	private SizeSeekBarHelper sizeSlider;
	private View allButton;
	
	public EraserMenu(WhiteboardContext controller) {
		super(controller);

		// initControls must run first because initState restores the size into the slider it
		// creates.
		initControls();
		initState();
	}
	
	private void initControls() {
		sizeSlider = new SizeSeekBarHelper(ERASER_SIZE_PREF, ERASER_SIZE_MIN, ERASER_SIZE_MAX);
		toolIcon = (ImageView) controller.findChildView(R.id.wb_toolbar_eraser);
	}
	
	public void initState() {
		this.paintState = new EraserPaintState();

		SharedPreferences prefs = controller.getStatePrefs();
		sizeSlider.restore(prefs, paintState);
		// The override below is empty, so this call leaves the toolbar icon unchanged.
		onIconSelected(0);
	}

	public void inflateMenu() {
		super.inflateMenu();
		
		menuView = controller.inflateLayout(R.layout.wb_menu_eraser);
		// Index 0 puts the eraser controls ahead of the base layout's existing children.
		menuContainer.addView(menuView, 0);
		
		final SeekBar sizeBar = (SeekBar)menuView.findViewById(R.id.wb_menu_eraser_sizeBar);
		// preview is only set by super.inflateMenu, so this attach must come after it.
		sizeSlider.attach(sizeBar, paintState, preview, this);
		
		allButton = menuView.findViewById(R.id.wb_menu_eraser_all);
		allButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The all button sends no paint state; it only asks the controller to refresh.
				controller.sendRefresh();
			}
		});
	}
	
	protected void onHide() {
		SharedPreferences prefs = controller.getStatePrefs();
		sizeSlider.save(prefs);
	}
	
	protected void onShow() {
		sizeSlider.bindMenu(this);
		// The last picked image is set on every show, always to the eraser drawable.
		controller.setLastPickedImage(R.drawable.wb_eraser_d);
	}
	
	@SuppressWarnings("unused")
	public void onIconSelected(int res) {
	}

	@Override
	public int getIconRes() {
		return R.drawable.wb_eraser_d;
	}
	
}
