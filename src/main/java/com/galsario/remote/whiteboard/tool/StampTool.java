/*
 * A stamp button with a settings popup. A click hides the keyboard and then opens or closes the
 * popup. Closing it sends the converted state as command 1 with option 5.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.StampMenu;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

public class StampTool extends AbstractTool {
    public StampTool(WhiteboardContext controller, View v) {
        super(controller, v);

        // Building the menu here lets showMenu reuse it instead of creating one on the first
        // click.
        this.selected = true;
        menu = createMenu();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The keyboard is hidden after the tool switch and before the popup is toggled.
        controller.requestKeyboardHide();

        if (isMenuExpanded()) {
            isMenuVisible();
        } else {
            showMenu(v);
        }
    }

    @Override
    protected ToolMenu createMenu() {
        return new StampMenu(controller);
    }

    @Override
    public void applyState(AbstractPaintState state) {
        // Nothing is sent when there is no state.
        if (state == null) {
            return;
        }
        WBConsts.DrawInfo info = state.convertToDrawInfo();
        controller.sendSessionCommand(1, info, 5);
    }
}
