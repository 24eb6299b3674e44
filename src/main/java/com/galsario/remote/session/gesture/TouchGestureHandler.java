/*
 * Turns detector gestures into remote mouse events for direct touch on tablets. onGestureStart
 * installs tap, double-tap, pinch, scroll and three-finger pan listeners on the GestureDetector.
 * onGestureEnd removes the tap, double-tap and scroll ones but reinstalls pinch and pan, so the
 * view can still be zoomed and moved while input is off. The tap listener keeps a copy of the
 * latest down event between callbacks, and the listeners use the inherited zoomControl and
 * serverInfo.
 */
package com.galsario.remote.session.gesture;

import android.content.Context;
import android.view.MotionEvent;

import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.gesture.GestureDetector;
import com.galsario.remote.gesture.MultiGestureDetector;
import com.galsario.remote.utils.InputEventHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>TouchGestureHandler</code> handles the gestures on tablets running
 * API level 11 or later.
 * <br />
 * <p>
 * Single and double taps are sent as button events, a drag after a tap sends
 * button-down, move and button-up events, and a three-finger pan moves the
 * remote display.
 * </p>
 */
public class TouchGestureHandler extends GestureHandler {
    private static final Logger logger = LoggerFactory.getLogger("ST-View");

    private GestureDetector.OnTapListener singleTapListener = new PressTapListener();
    /**
     * Same object as singleTapListener, so tap and tap-move callbacks share its stored down event.
     */
    private GestureDetector.OnTapListener singleTapUpListener = singleTapListener;
    private GestureDetector.OnDoubleTapListener doubleTapListener = new DoubleTapListener();
    /**
     * Same object as doubleTapListener, so double taps and double-tap moves reach one listener.
     */
    private GestureDetector.OnDoubleTapListener doubleTapUpListener = doubleTapListener;
    private MultiGestureDetector.OnFingerZoomListener pinchListener = new ZoomGestureListener();
    private MultiGestureDetector.OnFingerScrollListener scrollListener = new ScrollGestureListener();
    private MultiGestureDetector.OnFingerPanListener panListener = new PanListener();

    public TouchGestureHandler(Context context, ServerInfoBean serverInfo) {
        super(context, serverInfo);
    }

    @Override
    public void onGestureStart(GestureDetector gestureDetector) {
        gestureDetector.setOnTapListener(singleTapListener);
        gestureDetector.setTapMoveListener(singleTapUpListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);
        gestureDetector.setDoubleTapMoveListener(doubleTapUpListener);
        gestureDetector.setOnFingerZoomListener(pinchListener);
        gestureDetector.setOnFingerScrollListener(scrollListener);
        gestureDetector.setOnThreeFingerPanListener(panListener);
    }

    @Override
    public void onGestureEnd(GestureDetector gestureDetector) {
        gestureDetector.setOnTapListener(null);
        gestureDetector.setTapMoveListener(null);
        gestureDetector.setOnDoubleTapListener(null);
        gestureDetector.setDoubleTapMoveListener(null);
        // Pinch and three-finger pan are set again rather than cleared so zoom and pan keep
        // working without control rights.
        gestureDetector.setOnFingerZoomListener(pinchListener);
        gestureDetector.setOnFingerScrollListener(null);
        gestureDetector.setOnThreeFingerPanListener(panListener);
    }

    private class PressTapListener extends GestureDetector.EmptyTapListener {
        private MotionEvent lastEvent;

        @Override
        public boolean onTapConfirmed(MotionEvent e) {
            // A confirmed tap sends code 8 then code 9 at the tap position, with coordinates
            // truncated to int.
            InputEventHelper.sendMouseEvent(8, (int) e.getX(), (int) e.getY(), 0);
            InputEventHelper.sendMouseEvent(9, (int) e.getX(), (int) e.getY(), 0);
            return true;
        }

        @Override
        public boolean onShowPress(MotionEvent event) {
            // A show-press sends the code 5 and code 6 pair at once, then reports the touch point
            // through the inherited sendTouchPoint.
            InputEventHelper.sendMouseEvent(5, (int) event.getX(), (int) event.getY(), 0);
            InputEventHelper.sendMouseEvent(6, (int) event.getX(), (int) event.getY(), 0);
            sendTouchPoint(event.getX(), event.getY());
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Recycles the previous copy before storing a new one; the copy stays valid after the
            // incoming event is recycled.
            if (null != lastEvent) {
                lastEvent.recycle();
            }
            lastEvent = MotionEvent.obtain(event);
            return true;
        }

        @Override
        public boolean onTapDragStart(MotionEvent e) {
            // Presses with code 5 at the position saved by onDown rather than at the drag-start
            // event, so onDown must have run for this gesture; onTapMove then sends code 10 per
            // move and onTapUp closes with code 6.
            InputEventHelper.sendMouseEvent(5, (int) lastEvent.getX(), (int) lastEvent.getY(), 0);
            return true;
        }

        @Override
        public boolean onTapMove(MotionEvent event, int distanceX, int distanceY) {
            InputEventHelper.sendMouseEvent(10, (int) event.getX(), (int) event.getY(), 0);
            return true;
        }

        @Override
        public boolean onTapUp(MotionEvent event) {
            InputEventHelper.sendMouseEvent(6, (int) event.getX(), (int) event.getY(), 0);
            return true;
        }
    }

    private class DoubleTapListener extends GestureDetector.EmptyDoubleTapListener {
        @Override
        public boolean onDoubleTapDown(MotionEvent e) {
            // A double tap sends two code 5/6 pairs 50 ms apart at the tap position.
            InputEventHelper.sendMouseEvent(5, (int) e.getX(), (int) e.getY(), 0);
            InputEventHelper.sendMouseEvent(6, (int) e.getX(), (int) e.getY(), 0);

            try {
                // Blocks the calling thread for 50 ms; an interruption is swallowed and the second
                // pair is sent anyway.
                Thread.sleep(50);
            } catch (Exception localException) {
            }

            InputEventHelper.sendMouseEvent(5, (int) e.getX(), (int) e.getY(), 0);
            InputEventHelper.sendMouseEvent(6, (int) e.getX(), (int) e.getY(), 0);

            // Servers whose getType() returns 3 get a third pair.
            if (serverInfo.getType() == 3) {
                InputEventHelper.sendMouseEvent(5, (int) e.getX(), (int) e.getY(), 0);
                InputEventHelper.sendMouseEvent(6, (int) e.getX(), (int) e.getY(), 0);
            }

            sendTouchPoint(e.getX(), e.getY());
            return true;
        }

    }

    private class PanListener implements MultiGestureDetector.OnFingerPanListener {

        @Override
        public void onPanStart(MotionEvent e) {
        }

        @Override
        public void onPanEnd(MotionEvent e) {
        }

        @Override
        public void onPan(MotionEvent e, float dX, float dY) {
            // Three-finger pan deltas are passed to zoomControl unchanged.
            zoomControl.pan(dX, dY);
        }
    }
}
