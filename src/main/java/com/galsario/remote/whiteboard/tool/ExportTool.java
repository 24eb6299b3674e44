/*
 * A toolbar button that runs the shared reset and tool switch and then toggles page navigation on
 * the controller.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WhiteboardContext;

public class ExportTool extends AbstractTool {
    public ExportTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        controller.togglePageNavigation();
    }
}
