/*
 * A button whose popup is a ScreenEffectsMenu built on the first click; later clicks open or close
 * it.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.ScreenEffectsMenu;
import com.galsario.remote.whiteboard.menu.ToolMenu;

public class TextTool extends AbstractTool {
    public TextTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // An open popup closes and its state reaches only the controller, since this class keeps
        // the base no-op applyState.
        if (isMenuExpanded()) {
            isMenuVisible();
        } else {
            showMenu(v);
        }
    }

    @Override
    protected ToolMenu createMenu() {
        return new ScreenEffectsMenu(controller);
    }
}
