/*
 * A toolbar button that runs the shared reset and tool switch and then posts message 110 to a
 * handler supplied through setHandler.
 */
package com.galsario.remote.whiteboard.tool;

import android.os.Handler;
import android.view.View;

import com.galsario.remote.whiteboard.WhiteboardContext;

public class HandlerTool extends AbstractTool {
    private Handler handler;

    public HandlerTool(WhiteboardContext controller, View v) {
        super(controller, v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Until a handler is set, a click does only the reset and switch.
        if (handler != null) {
            handler.sendEmptyMessage(110);
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
