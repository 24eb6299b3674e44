/*
 * A toolbar button that, after the shared reset and tool switch, sends command 17 and then hides
 * the keyboard.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;

public class DisplayTool extends AbstractTool {
    public DisplayTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Passes false, so onToggled picks option 2; passing true would pick 1.
        onToggled(false);
    }

    @Override
    protected void onToggled(boolean toggled) {
        int command = toggled ? 1 : 2;

        controller.sendSessionCommand(17, (WBConsts.AnnotationData) null, command);
        controller.requestKeyboardHide();
    }
}
