/*
 * Turns GestureDetector callbacks into remote mouse events, whiteboard tap notifications and
 * handler messages for a whiteboard view. registerListeners installs tap, double-tap, pinch,
 * scroll and three-finger pan listeners. Taps send mouse events, forward copies of the event to an
 * optional OnSimpleTapListener and update the hotkey cursor position, while drags track whether
 * the finger is over the video area. A pinch either reports a signed finger distance to the
 * handler in pinch mode or zooms zoomControl directly, and multi-finger scrolls become handler
 * messages or remote scroll events. setZoomControl must run before gestures arrive, as taps,
 * drags, pans and non-pinch-mode zooms use it.
 */
package com.galsario.remote.session.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.galsario.remote.gesture.GestureDetector;
import com.galsario.remote.gesture.MultiGestureDetector;
import com.galsario.remote.hotkey.CursorPositionNotifier;
import com.galsario.remote.utils.InputEventHelper;
import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhiteboardHdOnGestureListener {
    private static final Logger log = LoggerFactory.getLogger("ST-View");

    private Handler handler = null;
    private ZoomControl zoomControl;
    /**
     * Chooses how pinches are handled: true reports distances to the handler, false zooms
     * zoomControl locally.
     */
    private boolean pinchMode = false;
    /**
     * Positions of pointers 0 and 1 when a pinch-mode pinch began; onZoom measures each finger's
     * travel from them.
     */
    private PointF firstPoint;
    private PointF secondPoint;
    /**
     * Mirrors handler != null; set only by setHandler, and it lets the scroll listener choose
     * between messages and remote scroll events.
     */
    private boolean hasHandler = false;
    private boolean hoverEnabled = false;
    /**
     * Signed: positive when the last scale was above 1 and negative below it.
     */
    private int pinchDistance = 0;
    /**
     * Scale from the last pinch-mode onZoom; onZoomEnd sends PINCH_END only when it differs from
     * 1.
     */
    private double pinchScale = 1.0;

    private OnSimpleTapListener tapListener;

    private GestureDetector.OnTapListener onTapListener = new TapListener();
    private GestureDetector.OnDoubleTapListener doubleTapListener = new DoubleTapListener();
    private MultiGestureDetector.OnFingerZoomListener zoomListener = new ZoomListener();
    private MultiGestureDetector.OnFingerScrollListener scrollListener = new ScrollListener();
    private MultiGestureDetector.OnFingerPanListener panListener = new PanListener();

    public WhiteboardHdOnGestureListener(Context context) {
        super();
    }

    public void setTapListener(OnSimpleTapListener listener) {
        this.tapListener = listener;
    }

    /**
     * Forwards only ACTION_DOWN, ACTION_UP and ACTION_MOVE, returning false for other codes or
     * with no listener. The listener gets a copy whose action is replaced by eventCode, e.g. an up
     * event passed with ACTION_DOWN arrives as a down; the copy is recycled right afterwards, so
     * the listener must not keep it.
     */
    protected boolean dispatchTapEvent(int eventCode, MotionEvent e){
        boolean result = false;
        if(eventCode == MotionEvent.ACTION_DOWN ||
                eventCode == MotionEvent.ACTION_UP ||
                eventCode == MotionEvent.ACTION_MOVE){
            if(tapListener != null) {
                MotionEvent localEvent = MotionEvent.obtain(e);
                localEvent.setAction(eventCode);
                result = tapListener.onSimpleTap(eventCode, localEvent);
                localEvent.recycle();
            }

        }
        return result;
    }

    public void setZoomControl(ZoomControl zoomControl) {
        this.zoomControl = zoomControl;
    }

    /**
     * Passing null turns off every handler message and makes scrolls go to the remote as scroll
     * events.
     */
    public void setHandler(Handler handler) {
        hasHandler = (handler != null);
        this.handler = handler;
    }

    /**
     * With no handler the message is dropped, here and in the other send helpers.
     */
    private void sendZoomMessage(boolean zoomIn) {
        if (handler != null) {
            handler.sendEmptyMessage(zoomIn ? 4 : 5);
        }
    }

    private void sendEdgeMessage(boolean hover) {
        if (handler != null) {
            handler.sendEmptyMessage(hover ? 9 : 10);
        }
    }

    private void sendScrollMessage(boolean verticalScroll) {
        if (handler != null) {
            handler.sendEmptyMessage(verticalScroll ? 7 : 6);
        }
    }

    public void setHoverEnabled(boolean enabled) {
        hoverEnabled = enabled;

        // Disabling sends the edge message with false at once; enabling sends nothing until a tap
        // lands inside the video.
        if (!hoverEnabled) {
            sendEdgeMessage(false);
        }
    }

    public void setPinchMode(boolean isPadMode) {
        pinchMode = isPadMode;
    }

    private void sendPinchMessage(int pinchState, int pinchDist) {
        if ( handler != null ) {
            // Message 8 carries the PINCH_ENUM ordinal in arg1 and the signed distance in arg2.
            Message msg = handler.obtainMessage(8, pinchState, pinchDist);
            handler.sendMessage(msg);
        }
    }

    /**
     * Converts a screen point to video coordinates with the current ZoomState and updates the
     * shared cursor position only when the point lies inside the video.
     */
    public void dispatchHotkeyPoint(float x, float y) {

        ZoomState state = zoomControl.getState();
        PointF translatedPoint = state.screenToVideo(x, y);
        if (!state.isOutsideVideo(translatedPoint.x, translatedPoint.y)) {
            CursorPositionNotifier.getInstance().setPosition(translatedPoint);
        }
    }

    /**
     * Replaces whatever listeners the detector held for these five gesture kinds.
     */
    public void registerListeners(GestureDetector detector) {
        detector.setOnTapListener(onTapListener);
        detector.setOnDoubleTapListener(doubleTapListener);
        detector.setOnFingerZoomListener(zoomListener);
        detector.setOnFingerScrollListener(scrollListener);
        detector.setOnThreeFingerPanListener(panListener);
    }

    public interface OnSimpleTapListener {
        public boolean onSimpleTap(int eventCode, MotionEvent e);
    }

    private class ZoomListener implements MultiGestureDetector.OnFingerZoomListener {
        /**
         * Natural log of 2, used to turn the pinch scale into a base-2 zoom step.
         */
        private final double logBase2 = Math.log(2.0);

        private PointF pinchCenter = new PointF();
        private float startZoom;

        @Override
        public void onZoomBegin(MotionEvent e) {
            // Pinch mode records both fingers and opens the report at distance 0; otherwise the
            // two fingers' midpoint and the zoom at the start become the anchor for onZoom.
            if (pinchMode) {
                firstPoint = new PointF(e.getX(0), e.getY(0));
                secondPoint = new PointF(e.getX(1), e.getY(1));
                pinchDistance = 0;
                sendPinchMessage(WBConsts.PINCH_ENUM.PINCH_START.ordinal(), pinchDistance);
            }
            else {
                pinchCenter.x = (e.getX(0) + e.getX(1)) / 2.0f;
                pinchCenter.y = (e.getY(0) + e.getY(1)) / 2.0f;
                startZoom = zoomControl.getState().getZoom();
            }
        }

        @Override
        public void onZoom(MotionEvent e, float scale) {
            if (pinchMode) {
                // Takes the larger travel of the two fingers from their start points: finger 0
                // moving from (100,100) to (130,140) gives 50 and finger 1 moving 20 px gives 20,
                // so 50 is kept, and it is sent as -50 if the scale is 0.8.
                int pinchDist1 = (int) Math.sqrt(Math.pow(e.getX(0) - firstPoint.x, 2) + Math.pow(e.getY(0) - firstPoint.y, 2));
                int pinchDist2 = (int) Math.sqrt(Math.pow(e.getX(1) - secondPoint.x, 2) + Math.pow(e.getY(1) - secondPoint.y, 2));
                pinchDistance = pinchDist1 > pinchDist2 ? pinchDist1 : pinchDist2;
                pinchScale = scale;

                if (pinchScale < 1.0) {
                    pinchDistance *= -1;
                }

                // An exact scale of 1 sends no move message.
                if(pinchScale != 1.0)
                    sendPinchMessage(WBConsts.PINCH_ENUM.PINCH_MOVE.ordinal(), pinchDistance);
            }
            else {
                try {
                    // The step is 1.5 times log2(scale), added to the start zoom rather than the
                    // current one, so scale counts as the total since the pinch began: scale 2
                    // gives +1.5 and scale 0.5 gives -1.5.
                    float zoomIncrement = (float) (Math.log(scale) / logBase2 * 1.5);
                    // Steps of 0.001 or less, a scale within about 1.0005 of 1, are ignored; any
                    // failure while zooming is only logged.
                    if (Math.abs(zoomIncrement) > 0.001)
                        zoomControl.zoomAt(startZoom + zoomIncrement, pinchCenter.x, pinchCenter.y);
                } catch (Exception ex) {
                    log.error("HdOnZoomListener::onZooming ex:" + ex.toString());
                }
            }
        }

        @Override
        public void onZoomEnd(MotionEvent e) {
            // PINCH_END carries the last signed distance and is skipped when the last scale was
            // exactly 1, the same case in which no move was sent.
            if (pinchMode && pinchScale != 1.0) {
                sendPinchMessage(WBConsts.PINCH_ENUM.PINCH_END.ordinal(), pinchDistance);
            }
        }
    }

    private class ScrollListener implements MultiGestureDetector.OnFingerScrollListener {

        @Override
        public void onScroll(MotionEvent e, float v, float v1, int fingers) {

            // With a handler, the fingers value picks a message: 1 sendZoomMessage(false), 2
            // sendScrollMessage(true), 3 sendZoomMessage(true), 4 sendScrollMessage(false).
            // Without one, 1 and 3 send sendScroll(0, v1) and 2 and 4 send sendScroll(v, 0),
            // truncated to int so a distance below 1 sends 0. Other values do nothing.
            switch (fingers) {
                case 1:
                    if (hasHandler)
                        WhiteboardHdOnGestureListener.this.sendZoomMessage(false);
                    else
                        InputEventHelper.sendScroll(0, (int) v1);
                    break;
                case 2:
                    if (hasHandler)
                        WhiteboardHdOnGestureListener.this.sendScrollMessage(true);
                    else
                        InputEventHelper.sendScroll((int) v, 0);
                    break;
                case 3:
                    if (hasHandler)
                        WhiteboardHdOnGestureListener.this.sendZoomMessage(true);
                    else
                        InputEventHelper.sendScroll(0, (int) v1);
                    break;
                case 4:
                    if (hasHandler)
                        WhiteboardHdOnGestureListener.this.sendScrollMessage(false);
                    else
                        InputEventHelper.sendScroll((int) v, 0);
                    break;
            }
        }

        @Override
        public void onScrollEnd(MotionEvent event) {

        }

        @Override
        public void onScrollBegin(MotionEvent event) {

        }

    }

    public class TapListener extends GestureDetector.EmptyTapListener {
        /**
         * Holds the last result of isScreenPointOutsideVideo, so true means the previous point was
         * outside; onTapDragStart resets it to false.
         */
        private boolean insideArea;
        private float lastX;
        private float lastY;

        /**
         * Follows a drag across the video edge: leaving the video releases with code 6 at the last
         * point, entering again presses with code 5 at the new point, and code 10 is sent only for
         * points inside. E.g. points inside, outside, inside send 10, then 6, then 5 and 10.
         */
        public void updateHoverPosition(float x, float y) {
            boolean outside = zoomControl.getState().isScreenPointOutsideVideo(x, y);
            if (outside != insideArea) {
                if(outside) {
                    InputEventHelper.sendMouseEvent(6, (int) lastX, (int) lastY, 0);
                } else {
                    InputEventHelper.sendMouseEvent(5, (int) x, (int) y, 0);
                }

                insideArea = outside;
            }

            lastX = x;
            lastY = y;
            if (!outside)
                InputEventHelper.sendMouseEvent(10, (int) x, (int) y, 0);
        }


        @Override
        public boolean onTapConfirmed(MotionEvent event) {
            InputEventHelper.sendMouseEvent(8, (int) event.getX(), (int) event.getY(), 0);
            InputEventHelper.sendMouseEvent(9, (int) event.getX(), (int) event.getY(), 0);
            dispatchTapEvent(MotionEvent.ACTION_DOWN, event);
            dispatchTapEvent(MotionEvent.ACTION_UP, event);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Multi-finger downs return false so single-tap handling stays one-finger.
            if (event.getPointerCount() > 1) {
                log.debug("TouchSupport::onSingleTapDown MULTI");
                return false;
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (event.getPointerCount() > 1) {
                log.debug("TouchSupport::onSingleTapDownToUp MULTI");
                return false;
            }
            // A one-finger tap sends the code 5/6 pair, forwards a down and up, moves the hotkey
            // cursor, and sends the edge message with true only when hover is on and the tap is
            // inside the video.
            InputEventHelper.sendMouseEvent(5, (int) event.getX(), (int) event.getY(), 0);
            InputEventHelper.sendMouseEvent(6, (int) event.getX(), (int) event.getY(), 0);
            dispatchTapEvent(MotionEvent.ACTION_DOWN, event);
            dispatchTapEvent(MotionEvent.ACTION_UP, event);
            dispatchHotkeyPoint(event.getX(), event.getY());
            if (hoverEnabled && !zoomControl.getState().isScreenPointOutsideVideo(event.getX(), event.getY())) {
                sendEdgeMessage(true);
            }

            return true;
        }

        @Override
        public boolean onTapDragStart(MotionEvent event) {
            // Starts hover tracking as inside at the press point, so the first move outside
            // releases at this position.
            insideArea = false;
            lastX = event.getX();
            lastY = event.getY();
            InputEventHelper.sendMouseEvent(5, (int) event.getX(), (int) event.getY(), 0);
            dispatchTapEvent(MotionEvent.ACTION_DOWN, event);

            return true;
        }

        @Override
        public boolean onShowPress(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onTapMove(MotionEvent event, int v, int v1) {
            // Historical samples are replayed in order before the current one, so an edge crossing
            // between batched samples still releases or presses.
            for(int i = 0; i < event.getHistorySize(); i++) {
                updateHoverPosition(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            updateHoverPosition(event.getX(), event.getY());
            dispatchTapEvent(MotionEvent.ACTION_MOVE, event);
            return true;
        }

        @Override
        public boolean onTapUp(MotionEvent event) {
            // Closes the drag with code 6 wherever the finger lifts, outside the video included.
            InputEventHelper.sendMouseEvent(6, (int) event.getX(), (int) event.getY(), 0);
            dispatchTapEvent(MotionEvent.ACTION_UP, event);
            return true;
        }
    }

    public class DoubleTapListener extends GestureDetector.EmptyDoubleTapListener {
        @Override
        public boolean onDoubleTapDown(MotionEvent event) {
            InputEventHelper.sendMouseEvent(5, (int) event.getX(), (int) event.getY(), 0);
            InputEventHelper.sendMouseEvent(6, (int) event.getX(), (int) event.getY(), 0);
            dispatchTapEvent(MotionEvent.ACTION_DOWN, event);
            dispatchTapEvent(MotionEvent.ACTION_UP, event);
            dispatchHotkeyPoint(event.getX(), event.getY());

            if (hoverEnabled && !zoomControl.getState().isScreenPointOutsideVideo(event.getX(), event.getY()))
                sendEdgeMessage(true);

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
            // Three-finger pan deltas go to zoomControl unchanged.
            zoomControl.pan(dX, dY);
        }
    }
}
