/*
 * A button whose popup is a SettingMenu tied to a handler set from outside; a click hides the
 * keyboard and opens or closes that popup.
 */
package com.galsario.remote.whiteboard.tool;

import android.os.Handler;
import android.view.View;

import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.SettingMenu;
import com.galsario.remote.whiteboard.menu.ToolMenu;

public class TextInputTool extends AbstractTool {
    private Handler handler;

    public TextInputTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        controller.requestKeyboardHide();

        if (isMenuExpanded()) {
            isMenuVisible();
        } else {
            showMenu(v);
        }
    }

    /**
     * Must be called before the popup is first shown, because createMenu reads the handler once
     * and the built menu is kept, so a later handler never reaches it.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected ToolMenu createMenu() {
        // No applyState override here, so dismissing only hands the state to the controller.
        return new SettingMenu(controller,handler);
    }
}
