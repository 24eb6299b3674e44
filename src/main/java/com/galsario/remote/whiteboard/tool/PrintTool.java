/*
 * A button that only shows the read-only toolbar; it skips super.onClick, so the paint state and
 * current tool are left as they are.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WhiteboardContext;

public class PrintTool extends AbstractTool {
    public PrintTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        controller.showReadonlyToolbar();
    }
}
