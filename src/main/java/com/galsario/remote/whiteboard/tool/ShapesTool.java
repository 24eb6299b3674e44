/*
 * A shapes button whose popup holds a ShapePaintState. Closing the popup converts that state to
 * draw info, sets the dash flag and chooses a draw mode and sub type from the shape type. It then
 * sends command 1 with that mode.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.menu.ShapesMenu;
import com.galsario.remote.whiteboard.menu.ToolMenu;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;
import com.galsario.remote.whiteboard.paintstate.ShapePaintState;

public class ShapesTool extends AbstractTool {
    public ShapesTool(WhiteboardContext controller, View v) {
        super(controller, v);

        selected = true;
        menu = createMenu();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (isMenuExpanded()) {
            isMenuVisible();
        } else {
            showMenu(v);
        }
    }

    @Override
    protected ToolMenu createMenu() {
        return new ShapesMenu(controller);
    }

    @Override
    public void applyState(AbstractPaintState state) {
        if (state == null) {
            return;
        }
        // The menu's state must be a ShapePaintState, or this cast throws ClassCastException.
        ShapePaintState shapeInfo = (ShapePaintState) state;
        WBConsts.DrawInfo info = state.convertToDrawInfo();
        // The dash flag is 1 or 0, and the icon case overrides it to 0 below.
        info.dash = (short) (state.isDash() ? 1 : 0);

        // line and arrow share one mode and are told apart by the sub type
        int mode = 0;
        // A type outside these cases leaves mode 0 and keeps subType as convertToDrawInfo set it.
        // For example, a RECT sends mode 3 with the converted subType unchanged.
        switch (shapeInfo.getType()) {
            case LINE:
                mode = 7;
                info.subType = 1;
                break;
            case RECT:
                mode = 3;
                break;
            case OVAL:
                mode = 4;
                break;
            case ARROW:
                mode = 7;
                info.subType = 2;
                break;
            case ICON:
                mode = 6;
                // For example, an icon whose index is 3 sends mode 6 with subType 3 and dash 0;
                // the short cast keeps only the low 16 bits of the index.
                info.subType = (short) shapeInfo.getType().getIconIndex();
                info.dash = 0;
                break;
        }

        controller.sendSessionCommand(1, info, mode);
    }
}
