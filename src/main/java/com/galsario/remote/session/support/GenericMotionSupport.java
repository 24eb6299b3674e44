/*
 * Turns mouse hover movement and wheel scrolling into native input calls. Non-mouse sources, and
 * any event this class does not mark handled, go to the delegate.
 */
package com.galsario.remote.session.support;

import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.galsario.remote.JNILib;
import com.galsario.remote.utils.InputEventHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericMotionSupport extends DelegatingMotionListener {
    private final Logger log = LoggerFactory.getLogger("ST-View");

    public GenericMotionSupport() {
    }

    public GenericMotionSupport(View.OnGenericMotionListener delegate) {
        super(delegate);
    }

    @Override
    public boolean onGenericMotion(View view, MotionEvent event) {
        boolean handled = false;
        if (InputEventHelper.isFromSource(event.getSource(), InputDevice.SOURCE_MOUSE)) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_HOVER_MOVE:
                    // Hover from a stylus source is excluded so it is not sent as pointer
                    // movement; it falls through to the delegate.
                    boolean fromStylus = false;
                    if (Build.VERSION.SDK_INT >= 14) {
                        if (InputEventHelper.isFromSource(event.getSource(), InputDevice.SOURCE_STYLUS)) {
                            fromStylus = true;
                        }
                    }
                    if (!fromStylus) {
                        // Batched samples are replayed oldest first before the current position,
                        // so the remote pointer follows the whole path; coordinates are truncated
                        // to int.
                        for (int i = 0; i < event.getHistorySize(); i++) {
                            JNILib.nativeSendMouseEvent(10, (int) event.getHistoricalX(i), (int) event.getHistoricalY(i), 0);
                        }
                        JNILib.nativeSendMouseEvent(10, (int) event.getX(), (int) event.getY(), 0);
                        handled = true;
                    }
                    break;
                case MotionEvent.ACTION_SCROLL:
                    // Axis values are scaled by -20 and rounded: a wheel notch of VSCROLL 1.0
                    // becomes -20, and 0.03 becomes -0.6, which rounds to -1.
                    float dx = event.getAxisValue(MotionEvent.AXIS_HSCROLL) * -20.0F;
                    float dy = event.getAxisValue(MotionEvent.AXIS_VSCROLL) * -20.0F;
                    int round_x = Math.round(dx);
                    int round_y = Math.round(dy);
                    // handled stays false after a scroll, so the delegate also receives this
                    // event.
                    InputEventHelper.sendScroll(round_x, round_y);
                    break;
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_HOVER_EXIT:
                    break;
                default:
                    log.warn("GenericMotionSupport::onGenericMotion unsupported action:"+event.getAction());
                    handled = false;
                    break;
            }
        }
        // The delegate is consulted only when this class did not handle the event.
        return handled || super.onGenericMotion(view, event);
    }
}
