/*
 * A button that only opens the minimized toolbar, skipping the shared reset and tool switch.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WhiteboardContext;

public class RedoTool extends AbstractTool {
    public RedoTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        controller.openMinimizedToolbar();
    }
}
