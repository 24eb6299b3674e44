/*
 * A button that only hides the read-only toolbar, without the shared reset and tool switch.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WhiteboardContext;

public class SaveTool extends AbstractTool {
    public SaveTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        controller.hideReadonlyToolbar();
    }
}
