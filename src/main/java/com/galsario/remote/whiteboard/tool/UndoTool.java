/*
 * A button that only restores the toolbar, skipping the shared reset and tool switch.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WhiteboardContext;

public class UndoTool extends AbstractTool {
    public UndoTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        controller.restoreToolbar();
    }
}
