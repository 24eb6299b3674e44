/*
 * Turns a MotionEvent action code into a short readable label. Masking with ACTION_MASK drops the
 * pointer-index bits, so a second finger's down event still maps to POINTER_DOWN.
 */
package com.galsario.remote.gesture;

import android.view.MotionEvent;

public class MotionActionNames {
    public static String actionName(int aAction) {
        switch (aAction & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_CANCEL:
            return "CANCEL";
        case MotionEvent.ACTION_DOWN:
            return "DOWN";
        case MotionEvent.ACTION_HOVER_MOVE:
            return "HOVER_MOVE";
        case MotionEvent.ACTION_MOVE:
            return "MOVE";
        case MotionEvent.ACTION_POINTER_DOWN:
            return "POINTER_DOWN";
        case MotionEvent.ACTION_POINTER_UP:
            return "POINTER_UP";
        case MotionEvent.ACTION_SCROLL:
            return "SCROLL";
        case MotionEvent.ACTION_UP:
            return "UP";
        // Codes not listed here, such as hover enter or exit, map to UNKNOWN.
        default:
            return "UNKNOWN";
        }
    }

}
