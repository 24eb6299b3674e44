/*
 * A toolbar button that, after the shared reset and tool switch, sends command 18 with option 2
 * and then hides the keyboard.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;

public class ResetTool extends AbstractTool {
    public ResetTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Passes true, but onToggled sends the same command whatever the flag is.
        onToggled(true);
    }

    @Override
    protected void onToggled(boolean toggled) {
        controller.sendSessionCommand(18, (WBConsts.AnnotationData) null, 2);
        controller.requestKeyboardHide();
    }
}
