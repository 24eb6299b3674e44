package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;

public class ResetAllTool extends AbstractTool {
    public ResetAllTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        onToggled(true);
    }

    @Override
    protected void onToggled(boolean toggled) {
        // The canvas flashes first. Then command 18 goes out with option 1, and finally the
        // keyboard is hidden.
        controller.flashCanvas();
        controller.sendSessionCommand(18, (WBConsts.AnnotationData) null, 1);
        controller.requestKeyboardHide();
    }
}
