/*
 * A toolbar button that, after the shared reset and tool switch, sends formatting command 0 with
 * option 2.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;

public class ToggleLockTool extends AbstractTool {
    public ToggleLockTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Fixed to true, so enabled goes out as 1; background is not set here.
        boolean toggled = true;
        onToggled(toggled);
    }

    @Override
    protected void onToggled(boolean toggled) {
        WBConsts.FormattingInfo m = new WBConsts.FormattingInfo();
        m.enabled = (byte) (toggled ? 1 : 0);

        controller.sendSessionCommand(0, (WBConsts.AnnotationData) m, 2);
    }
}
