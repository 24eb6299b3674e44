/*
 * Base for the whiteboard's popup tool menus. The first call to show inflates the content through
 * inflateMenu and wraps it in a single PopupWindow reused afterwards. onShow runs before the popup
 * appears, and onHide runs only when dismiss closes a showing popup. Subclasses override these
 * hooks, supply the paint state and report the toolbar icon.
 */
package com.galsario.remote.whiteboard.menu;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WBMenuPreview;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ToolMenu {
	protected static final Logger logger = LoggerFactory
			.getLogger("ST-WB");
	
	/**
	 * Created once, on the first show, and never replaced; menuContainer must not change after
	 * that.
	 */
	protected PopupWindow popupWindow;

	protected ViewGroup menuContainer;
	protected View menuView;
	protected ImageView toolIcon;
	/**
	 * Set only by this class's inflateMenu; subclasses that build their own container leave it
	 * null.
	 */
	protected WBMenuPreview preview;

	protected AbstractPaintState paintState;
	protected WhiteboardContext controller;
	protected PopupWindow.OnDismissListener dismissListener;

	public ToolMenu(WhiteboardContext controller) {
		this.controller = controller;
	}

	public void initState() {}

	public void show(int x, int y) {
		// Inflation happens once; later shows reuse the same views and keep whatever the user last
		// set.
		if (menuContainer == null) {
			inflateMenu();
		}

		if (popupWindow == null) {
			popupWindow = new PopupWindow(menuContainer,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Runs before showAtLocation, so subclasses can refresh bindings before the popup becomes
		// visible.
		onShow();

		// Re-applied on every show so a listener set before the popup existed still takes effect.
		popupWindow.setOnDismissListener(dismissListener);
		// x and y are offsets from the root view's top left corner.
		popupWindow.showAtLocation(controller.getRootView(), Gravity.TOP
				| Gravity.LEFT, x, y);
	}

	public boolean isShowing() {
	    if(null != popupWindow) {
	    	return popupWindow.isShowing();
	    }
	    return false;
	}

	public boolean dismiss() {
		boolean ret = false;

		if (isShowing()) {
			popupWindow.dismiss();
			// onHide runs only here, after a showing popup is closed; false means nothing was
			// shown and no hook ran.
			onHide();
			ret = true;
		}
		return ret;
	}

	public void inflateMenu() {
		menuContainer = (ViewGroup) controller
				.inflateLayout(R.layout.wb_base_menu);
		preview = (WBMenuPreview) menuContainer.findViewById(R.id.wb_menu_preview);
	}

	protected void onShow() {}

	protected void onHide() {}

	public void onIconSelected(int res) {}

	public int getIconRes() {
		return 0;
	}

	/**
	 * Safe to call before the first show; the listener is stored and applied when the popup is
	 * created.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		dismissListener = listener;
		if (null != popupWindow) {
			popupWindow.setOnDismissListener(dismissListener);
		}
	}

	public AbstractPaintState getPaintState() {
		return this.paintState;
	}
}
