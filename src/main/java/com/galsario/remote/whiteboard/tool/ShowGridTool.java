/*
 * A toolbar button that, after the shared reset and tool switch, sends formatting command 0 with
 * option 1, where both enabled and background follow the toggle flag.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;

public class ShowGridTool extends AbstractTool {
    public ShowGridTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Passes true, so enabled and background both go out as 1.
        onToggled(true);
    }

    @Override
    protected void onToggled(boolean toggled) {
        WBConsts.FormattingInfo m = new WBConsts.FormattingInfo();
        m.enabled = (byte) (toggled ? 1 : 0);
        m.background = (byte) (toggled ? 1 : 0); //show background

        controller.sendSessionCommand(0, (WBConsts.AnnotationData) m, 1);
    }
}
