/*
 * A toolbar button that runs the shared reset and tool switch and then toggles the flipchart list;
 * its toggle hook sends a formatting command with background 0.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;

public class ClearPageTool extends AbstractTool {
    public ClearPageTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        controller.toggleFlipchartList();
    }

    @Override
    protected void onToggled(boolean toggled) {
        // enabled becomes 1 for true and 0 for false, and it goes out as command 0 with option 1.
        WBConsts.FormattingInfo m = new WBConsts.FormattingInfo();
        m.enabled = (byte) (toggled ? 1 : 0);
        m.background = 0;

        controller.sendSessionCommand(0, (WBConsts.AnnotationData) m, 1);
    }
}
