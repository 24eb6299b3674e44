/*
 * A highlighter button with a settings popup; closing the popup converts its paint state to draw
 * info and sends it as command 1 with option 1.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.HighlighterMenu;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

public class HighlighterTool extends AbstractTool {
    public HighlighterTool(WhiteboardContext controller, View v) {
        super(controller, v);

        // Creating the menu up front lets showMenu reuse it on the first click.
        selected = true;
        menu = createMenu();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // An open popup is closed by the click, and its dismiss listener then applies the state; a
        // closed popup is opened.
        if (isMenuExpanded()) {
            isMenuVisible();
        } else {
            showMenu(v);
        }
    }

    @Override
    protected ToolMenu createMenu() {
        return new HighlighterMenu(controller);
    }

    @Override
    public void applyState(AbstractPaintState state) {
        // Nothing is sent when there is no state.
        if (state == null) {
            return;
        }
        WBConsts.DrawInfo info = state.convertToDrawInfo();
        controller.sendSessionCommand(1, info, 1);
    }

}
