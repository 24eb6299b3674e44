/*
 * A toolbar button that, after the shared reset and tool switch, sends formatting command 0 with
 * option 2 and background fixed at 1.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;

public class HideGridTool extends AbstractTool {
    public HideGridTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Passes false, so enabled goes out as 0 while background stays 1.
        onToggled(false);
    }

    @Override
    protected void onToggled(boolean toggled) {
        WBConsts.FormattingInfo m = new WBConsts.FormattingInfo();
        m.enabled = (byte) (toggled ? 1 : 0);
        m.background = 1; //show background

        controller.sendSessionCommand(0, (WBConsts.AnnotationData) m, 2);
    }
}
