/*
 * Turns detector gestures into remote mouse events for the trackpad-style layout used when
 * TouchGestureHandler is not. onGestureStart installs a tap listener whose one-finger move pans
 * the zoomed view, a double-tap listener that clicks and drags, and pinch and scroll listeners.
 * onGestureEnd swaps the tap listener for TapDragListener and clears double-tap and scroll, which
 * leaves panning, pinch zoom and touch-point reports. The double-tap listener keeps a copy of its
 * last double-tap event for a following drag.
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
 * <code>TrackpadGestureHandler</code> handles the gestures when
 * {@link TouchGestureHandler} is not used.
 * <br />
 * <p>
 * A single-finger move pans the remote display; while input is disabled,
 * taps only report the touch point.
 * </p>
 */
public class TrackpadGestureHandler extends GestureHandler {
    private static final Logger logger = LoggerFactory.getLogger("ST-View");

    private GestureDetector.OnTapListener singleTapListener = new BaseTapListener();
    private GestureDetector.OnTapListener singleTapUpListener = singleTapListener;
    /**
     * Installed only by onGestureEnd, for use while input is disabled.
     */
    private GestureDetector.OnTapListener pressListener = new TapDragListener();
    private GestureDetector.OnDoubleTapListener doubleTapListener = new DoubleTapListener();
    private GestureDetector.OnDoubleTapListener doubleTapUpListener = doubleTapListener;
    private MultiGestureDetector.OnFingerZoomListener pinchListener = new ZoomGestureListener();
    private MultiGestureDetector.OnFingerScrollListener scrollListener = new ScrollGestureListener();

    public TrackpadGestureHandler(Context context, ServerInfoBean serverInfo) {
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
    }

    @Override
    public void onGestureEnd(GestureDetector gestureDetector) {
        // One TapDragListener handles both taps and tap moves, so a one-finger drag still pans.
        gestureDetector.setOnTapListener(pressListener);
        gestureDetector.setTapMoveListener(pressListener);
        gestureDetector.setOnDoubleTapListener(null);
        gestureDetector.setDoubleTapMoveListener(null);
        gestureDetector.setOnFingerZoomListener(pinchListener);
        gestureDetector.setOnFingerScrollListener(null);
    }

    private class DoubleTapListener extends GestureDetector.EmptyDoubleTapListener {

        private MotionEvent lastEvent;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Keeps a copy of the double-tap event, recycling the previous copy, so
            // onDoubleTapDragStart can press where the double tap happened.
            if (null != lastEvent) {
                lastEvent.recycle();
            }
            lastEvent = MotionEvent.obtain(e);
            return true;
        }

        @Override
        public boolean onDoubleTapDown(MotionEvent e) {
            // Sends two code 5/6 pairs 50 ms apart, a third pair for servers of type 3, then
            // reports the touch point.
            InputEventHelper.sendMouseEvent(5, (int) e.getX(), (int) e.getY(), 0);
            InputEventHelper.sendMouseEvent(6, (int) e.getX(), (int) e.getY(), 0);

            try {
                // Blocks the calling thread for 50 ms; an interruption is ignored and the sequence
                // continues.
                Thread.sleep(50);
            } catch (Exception localException) {
            }

            InputEventHelper.sendMouseEvent(5, (int) e.getX(), (int) e.getY(), 0);
            InputEventHelper.sendMouseEvent(6, (int) e.getX(), (int) e.getY(), 0);

            if (serverInfo.getType() == 3) {
                InputEventHelper.sendMouseEvent(5, (int) e.getX(), (int) e.getY(), 0);
                InputEventHelper.sendMouseEvent(6, (int) e.getX(), (int) e.getY(), 0);
            }

            sendTouchPoint(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTapMove(MotionEvent e, int v, int v1) {
            // Each move during a double-tap drag sends code 10 at the current position.
            InputEventHelper.sendMouseEvent(10, (int) e.getX(), (int) e.getY(), 0);
            return true;
        }

        @Override
        public boolean onDoubleTapDragStart(MotionEvent e) {
            // Needs onDoubleTap to have stored lastEvent first; the drag opens with code 5 at that
            // point and closes with code 6 in onDoubleTapUp.
            InputEventHelper.sendMouseEvent(5, (int) lastEvent.getX(), (int) lastEvent.getY(), 0);
            return true;
        }

        @Override
        public boolean onDoubleTapUp(MotionEvent e) {
            InputEventHelper.sendMouseEvent(6, (int) e.getX(), (int) e.getY(), 0);
            return true;
        }
    }

    private class BaseTapListener extends GestureDetector.EmptyTapListener {
        @Override
        public boolean onTapConfirmed(MotionEvent e) {
            // A confirmed tap sends code 8 then code 9 at the tap position.
            InputEventHelper.sendMouseEvent(8, (int) e.getX(), (int) e.getY(), 0);
            InputEventHelper.sendMouseEvent(9, (int) e.getX(), (int) e.getY(), 0);
            return true;
        }

        @Override
        public boolean onShowPress(MotionEvent event) {
            InputEventHelper.sendMouseEvent(5, (int) event.getX(), (int) event.getY(), 0);
            InputEventHelper.sendMouseEvent(6, (int) event.getX(), (int) event.getY(), 0);
            sendTouchPoint(event.getX(), event.getY());
            return true;
        }

        @Override
        public boolean onTapMove(MotionEvent e, int v, int v1) {
            // Distances are negated before panning: reported distances (12, -4) pan the view by
            // (-12, 4).
            zoomControl.pan(-v, -v1);
            return true;
        }
    }

    private class TapDragListener extends BaseTapListener {
        @Override
        public boolean onTapConfirmed(MotionEvent event) {
            // Consumes the tap without sending anything to the remote.
            return true;
        }

        @Override
        public boolean onShowPress(MotionEvent event) {
            // Only the touch point is reported; no mouse events are sent.
            sendTouchPoint(event.getX(), event.getY());
            return true;
        }

        @Override
        public boolean onTapMove(MotionEvent event, int distanceX, int distanceY) {
            // Keeps BaseTapListener's panning so the view can still be moved while input is off.
            return super.onTapMove(event, distanceX, distanceY);
        }
    }


}
