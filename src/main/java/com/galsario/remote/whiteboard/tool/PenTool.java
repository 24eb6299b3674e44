/*
 * A pen button with a settings popup; closing the popup converts its paint state to draw info and
 * sends it as command 1 with option 2.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.PenMenu;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

public class PenTool extends AbstractTool {
    public PenTool(WhiteboardContext controller, View v) {
        super(controller, v);

        // Creating the menu here means showMenu reuses it rather than building a new one.
        selected = true;
        menu = createMenu();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // A click while the popup is open closes it and triggers applyState through the dismiss
        // listener; a click while it is closed opens it.
        if (isMenuExpanded()) {
            isMenuVisible();
        } else {
            showMenu(v);
        }
    }

    @Override
    protected ToolMenu createMenu() {
        return new PenMenu(controller);
    }

    @Override
    public void applyState(AbstractPaintState state) {
        // state must be non-null here, because it is dereferenced at once.
        WBConsts.DrawInfo info = state.convertToDrawInfo();
        controller.sendSessionCommand(1, info, 2);
    }
}
