/*
 * Records where a single-finger touch lands, converted from screen to video coordinates, in the
 * shared cursor position notifier when the point falls inside the video. It never consumes the
 * event, so every touch still reaches the delegate.
 */
package com.galsario.remote.session.support;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.galsario.remote.hotkey.CursorPositionNotifier;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

public class ZoomTouchSupport extends DelegatingTouchListener {

    private ZoomControl zoomControl;

    public ZoomTouchSupport(View.OnTouchListener delegate, ZoomControl zoomControl) {
        super(delegate);
        this.zoomControl = zoomControl;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only single-pointer presses are recorded; moves, releases and multi-finger gestures pass
        // through unchanged.
        if (event.getPointerCount() == 1) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                ZoomState state = zoomControl.getState();
                PointF point = state.screenToVideo(event.getX(), event.getY());
                // A point outside the video area leaves the previously recorded position
                // unchanged.
                if (!state.isOutsideVideo(point.x, point.y)) {
                    CursorPositionNotifier.getInstance().setPosition(point);
                }
            }
        }
        return super.onTouch(view, event);
    }
}
