/*
 * App settings popup with three checkboxes and a help button. The checkbox values are read from
 * the shared preferences returned by Common.getPreferences, not from the controller's state
 * preferences. Each change is written back at once with commit. The gesture and auto-clear changes
 * are also pushed to the controller. Clicking a text label toggles its checkbox. The help button
 * only acts when a Handler has been supplied.
 */
package com.galsario.remote.whiteboard.menu;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galsario.classroom.R;
import com.galsario.remote.utils.Common;
import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;

public class SettingMenu extends ToolMenu {

	/**
	 * Preference keys; all three default to true when no value has been stored yet.
	 */
	public static final String GESTURE_ON_KEY = "ISGESTUREON";
    public static final String AUTO_CLEAR_KEY = "auto_clear_switch";
    public static final String AUTO_LOAD_KEY = "auto_load_switch";
	
	private Handler handler;
	private CheckBox gestureCheckBox;
	private CheckBox autoClearCheckBox;
	private CheckBox autoLoadCheckBox;
	private Button helpButton;
	
	/**
	 * Set in inflateMenu; the checkbox listeners use it, so they only work after inflation.
	 */
	private SharedPreferences prefs = null;
	
	public SettingMenu(WhiteboardContext controller) {
		super(controller);
	}
	
	/**
	 * The handler may also be supplied later through setHandler; it is read at click time.
	 */
	public SettingMenu(WhiteboardContext controller, Handler handler) {
		this(controller);
		this.handler = handler;
	}

	public void inflateMenu() {
		// Does not call super.inflateMenu, so this menu has no preview.
		menuContainer = (ViewGroup) controller.inflateLayout(R.layout.wb_menu_setting);

		prefs = Common.getPreferences(menuContainer.getContext().getApplicationContext());
		boolean gestureOn = prefs.getBoolean(GESTURE_ON_KEY, true);
        boolean autoClear = prefs.getBoolean(AUTO_CLEAR_KEY, true);
        boolean autoLoad = prefs.getBoolean(AUTO_LOAD_KEY, true);
		
		gestureCheckBox = (CheckBox)menuContainer.findViewById(R.id.wb_setting_gestrue_switch);
		autoClearCheckBox = (CheckBox)menuContainer.findViewById(R.id.wb_setting_autoclear_switch);
		autoLoadCheckBox = (CheckBox)menuContainer.findViewById(R.id.wb_setting_autoload_switch);
		
		gestureCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				// The controller flag is updated before the preference is saved; commit writes
				// synchronously on the calling thread.
				controller.setGestureEnabledFlag(isChecked);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(GESTURE_ON_KEY, isChecked);
				editor.commit();
			}
		});
		
		autoClearCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				// 2: auto clear session command
				controller.sendSessionCommand(2, (WBConsts.ToolParamsBase)null, isChecked?1:0);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(AUTO_CLEAR_KEY, isChecked);
				editor.commit();
			}
		});
		
		autoLoadCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(AUTO_LOAD_KEY, isChecked);
				editor.commit();
			}
		});
		
		menuContainer.findViewById(R.id.wb_setting_gesture_text).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// performClick toggles the checkbox, which fires the checkbox's own listener, so
				// the label and box behave the same.
				gestureCheckBox.performClick();
			}
		});
		
		menuContainer.findViewById(R.id.wb_setting_autoclear_text).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				autoClearCheckBox.performClick();
			}
		});
		
		menuContainer.findViewById(R.id.wb_setting_autoload_text).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				autoLoadCheckBox.performClick();
			}
		});
		
		helpButton = (Button)menuContainer.findViewById(R.id.wb_setting_help_button);
		helpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a handler the click does nothing and the popup stays open.
				if(handler != null) {
					// 603: show the help page
					handler.sendEmptyMessage(603);
					dismiss();
				}
			}
		});
		
		// Runs after the listeners are attached. A stored value that differs from the layout's
		// initial state fires the listener, which re-sends it to the controller and saves it
		// again. A matching value triggers nothing.
		gestureCheckBox.setChecked(gestureOn);
		autoClearCheckBox.setChecked(autoClear);
		autoLoadCheckBox.setChecked(autoLoad);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
