/*
 * Converts mouse-source touch events into native button and movement calls. On API 14 and later it
 * compares the current button state with the state saved from the previous event and sends one
 * press or release. When nothing changed, or on older platforms, it falls back to the action,
 * sending down, up, cancel and movement for non-stylus sources. Unhandled events go to the
 * delegate.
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

public class TouchMouseSupport extends DelegatingTouchListener {

    private final Logger log = LoggerFactory.getLogger("ST-View");
    /**
     * Button bits from the previous mouse event on this instance; they start at 0, so the first
     * event with a button held counts as a press.
     */
    private int lastButtonState;

    public TouchMouseSupport(View.OnTouchListener delegate) {
        super(delegate);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        if (Build.VERSION.SDK_INT >= 9) {
            if (InputEventHelper.isFromSource(event.getSource(), InputDevice.SOURCE_MOUSE)) {
                if (Build.VERSION.SDK_INT >= 14) {
                    int button = -1;

                    // buttons currently down
                    int buttons = event.getButtonState();

                    // a button was pressed (since last time)
                    int buttonsDown = buttons & ~lastButtonState;
                    // a button is released (since last time)
                    int buttonsUp = lastButtonState & ~buttons;

                    // Saved before mapping, so the next event compares against this one even when
                    // no code is sent.
                    lastButtonState = buttons;

                    // Later checks overwrite earlier ones, so only one code is sent per event. If
                    // primary is released while secondary is pressed, buttonsDown gives 8, then
                    // buttonsUp gives 6, and 6 is sent. Releases win over presses, and secondary
                    // wins over tertiary, which wins over primary.
                    if ((buttonsDown & MotionEvent.BUTTON_PRIMARY) != 0) button = 5;
                    if ((buttonsDown & MotionEvent.BUTTON_TERTIARY) != 0) button = 14;
                    if ((buttonsDown & MotionEvent.BUTTON_SECONDARY) != 0) button = 8;

                    if ((buttonsUp & MotionEvent.BUTTON_PRIMARY) != 0) button = 6;
                    if ((buttonsUp & MotionEvent.BUTTON_TERTIARY) != 0) button = 15;
                    if ((buttonsUp & MotionEvent.BUTTON_SECONDARY) != 0) button = 9;

                    if (button != -1) {
                        // The current position is sent, truncated to int.
                        JNILib.nativeSendMouseEvent(button, (int) event.getX(), (int) event.getY(), 0);
                        handled = true;
                    }
                }

                // no button change was sent, fall back to the action
                if ( !handled) {
                    // Stylus sources get nothing from this fallback and pass to the delegate
                    // unless a button change was sent above.
                    if (!InputEventHelper.isFromSource(event.getSource(), InputDevice.SOURCE_STYLUS)) {
                        switch (event.getActionMasked()) {
                            // Without button state, down and up stand for the primary button,
                            // codes 5 and 6, matching the bit mapping above.
                            case MotionEvent.ACTION_DOWN:
                                JNILib.nativeSendMouseEvent(5, (int) event.getX(), (int) event.getY(), 0);
                                handled = true;
                                break;
                            case MotionEvent.ACTION_UP:
                                JNILib.nativeSendMouseEvent(6, (int) event.getX(), (int) event.getY(), 0);
                                handled = true;
                                break;
                            case MotionEvent.ACTION_MOVE:
                            case MotionEvent.ACTION_HOVER_MOVE:
                                // History samples go out oldest first, then the current point,
                                // each with code 10.
                                for (int i = 0; i < event.getHistorySize(); i++) {
                                    JNILib.nativeSendMouseEvent(10, (int) event.getHistoricalX(i), (int) event.getHistoricalY(i), 0);
                                }
                                JNILib.nativeSendMouseEvent(10, (int) event.getX(), (int) event.getY(), 0);
                                handled = true;
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                // Cancel sends the same release code 6 as ACTION_UP.
                                JNILib.nativeSendMouseEvent(6, (int) event.getX(), (int) event.getY(), 0);
                                handled = true;
                                break;
                            default:
                                break;
                        }
                    }
                }

            }
        }
        return handled || super.onTouch(view, event);
    }
}
