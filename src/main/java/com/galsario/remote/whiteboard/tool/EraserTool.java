/*
 * An eraser button with a settings popup; closing the popup converts its paint state to draw info
 * and sends it as command 1 with option 0.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.EraserMenu;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

public class EraserTool extends AbstractTool {
    public EraserTool(WhiteboardContext controller, View v) {
        super(controller, v);

        // The menu is built here, so showMenu finds it non-null and reuses it instead of creating
        // one.
        selected = true;
        menu = createMenu();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // A click while the popup is open closes it, which fires the dismiss listener and applies
        // the state; a click while it is closed opens it.
        if (isMenuExpanded()) {
            isMenuVisible();
        } else {
            showMenu(v);
        }
    }

    @Override
    protected ToolMenu createMenu() {
        return new EraserMenu(controller);
    }

    @Override
    public void applyState(AbstractPaintState state) {
        // Nothing is sent when there is no state.
        if (state == null) {
            return;
        }
        WBConsts.DrawInfo info = state.convertToDrawInfo();
        controller.sendSessionCommand(1, info, 0);
    }
}
