/*
 * Translates trackball events into native mouse calls, but only on legacy devices; elsewhere it
 * returns false so the caller can handle the event. On legacy devices every action reports true,
 * including unsupported ones that are only logged.
 */
package com.galsario.remote.session.support;

import android.view.MotionEvent;

import com.galsario.remote.JNILib;
import com.galsario.remote.utils.Common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackballSupport {
    private final Logger log = LoggerFactory.getLogger("ST-View");

    private static final int SCROLL_FACTOR = 8;

    public boolean handleTrackballEvent(MotionEvent event){
        if(!Common.isLegacyDevice()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Press and release carry zero coordinates, since trackball events report relative
                // motion rather than a position.
                JNILib.nativeSendMouseEvent(5, 0, 0, 0);
                break;
            case MotionEvent.ACTION_UP:
                JNILib.nativeSendMouseEvent(6, 0, 0, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each precision is multiplied by 8 and applied to each relative sample: with
                // xPrecision 1.0 and a sample x of 0.5, the sent x is round(0.5 * 8) = 4.
                float dx = event.getXPrecision() * SCROLL_FACTOR;
                float dy = event.getYPrecision() * SCROLL_FACTOR;

                // Historical samples go first, each with code 138, then the current one.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    JNILib.nativeSendMouseEvent(138, Math.round(event.getHistoricalX(i) * dx), Math.round(event.getHistoricalY(i) * dy), 0);
                }

                JNILib.nativeSendMouseEvent(138, Math.round(event.getX() * dx), Math.round(event.getY() * dy), 0);
                break;
            default:
                log.warn("TrackballSupport::onTrackballEvent unsupported action:"+event.getAction());
                break;
        }
        return true;
    }
}
