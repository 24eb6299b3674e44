/*
 * Popup holding two image buttons, each calling one controller action and then closing the popup.
 */
package com.galsario.remote.whiteboard.menu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WhiteboardContext;

public class ScreenEffectsMenu extends ToolMenu {

	private ImageView maskButton;
	private ImageView spotlightButton;
	
	public ScreenEffectsMenu(WhiteboardContext controller) {
		super(controller);
	}
	
	public void inflateMenu() {
		// Replaces the base layout entirely, so preview stays null and no tool controls or paint
		// state are used.
		menuContainer = (ViewGroup) controller.inflateLayout(R.layout.wb_menu_screen_effects);
		maskButton = (ImageView)menuContainer.findViewById(R.id.wb_tool_se_mask);
		maskButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				controller.startRecord();
				// Closing right after the action; no onHide override, so dismiss does nothing
				// further.
				dismiss();
			}
		});
		
		spotlightButton = (ImageView)menuContainer.findViewById(R.id.wb_tool_se_spotlight);
		spotlightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				controller.stopRecord();
				dismiss();
			}
		});
	}
}
