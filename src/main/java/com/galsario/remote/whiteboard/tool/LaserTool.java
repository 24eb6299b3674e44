/*
 * A laser button gated on server version. When allowed, a click runs the shared reset and switch,
 * records the laser toolbar image and sends an empty draw info as command 1 with option 9.
 * Otherwise it posts message 607 to the annotation handler.
 */
package com.galsario.remote.whiteboard.tool;

import android.view.View;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;
import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

public class LaserTool extends AbstractTool {
    public LaserTool(WhiteboardContext controller, View v) {
        super(controller, v);

        selected = true;
    }

    /**
     * serverInfo must have been set before this runs, because it is read directly.
     */
    @Override
    public boolean isAvailable() {
        // minimum server version supporting the laser tool
        return serverInfo.getVersion() >= 33816576;
    }

    @Override
    public void onClick(View v) {
        if (isAvailable()) {
            super.onClick(v);

            controller.setLastPickedImage(R.drawable.wb_toolbar_laser_d);
            // The argument is ignored, since applyState always sends a freshly created DrawInfo.
            applyState((AbstractPaintState) null);
        } else {
            // Below the required version, no paint-state reset or tool switch takes place.
            controller.getAnnotationHandler().sendEmptyMessage(607);
        }
    }

    @Override
    public void applyState(AbstractPaintState state) {
        WBConsts.DrawInfo info = new WBConsts.DrawInfo();
        controller.sendSessionCommand(1, info, 9);
    }
}
