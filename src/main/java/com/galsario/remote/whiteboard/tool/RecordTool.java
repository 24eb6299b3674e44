/*
 * A recording button gated on server type and version. When allowed, a click runs the shared reset
 * and switch and then sends command 21, with an option taken from the view's activated flag.
 * Otherwise it posts a localized error string to the annotation handler as message 609.
 */
package com.galsario.remote.whiteboard.tool;

import android.os.Message;
import android.view.View;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardContext;

public class RecordTool extends AbstractTool {
    public RecordTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    /**
     * Type 3 needs version 33948928 or more, type 5 needs 33818624 or more, and any other type
     * passes whatever its version; for example, type 4 with version 0 returns true.
     */
    @Override
    public boolean isAvailable() {
        // minimum server version supporting recording depends on the server type
        return (serverInfo.getType() == 3)
                ? serverInfo.getVersion() >= 33948928
                : (serverInfo.getType() != 5)
                || (serverInfo.getVersion() >= 33818624);
    }

    @Override
    public void onClick(View v) {
        if (isAvailable()) {
            super.onClick(v);

            // An inactive view gives true and option 1, while an activated view gives false and
            // option 0; this method does not change the activated flag itself.
            boolean toggled = !v.isActivated();
            onToggled(toggled);
        } else {
            String extra = controller.getResources().getString(R.string.wb_err_recording_upgrade_title);
            Message msg = controller.getAnnotationHandler().obtainMessage(609, extra);
            controller.getAnnotationHandler().sendMessage(msg);
        }
    }

    @Override
    public void onToggled(boolean toggled) {
        WBConsts.RecordInfo m = new WBConsts.RecordInfo();
        controller.sendSessionCommand(21, m, toggled ? 1 : 0);
    }
}
