package com.galsario.remote.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galsario.remote.gesture.MultiGestureDetector.OnFingerPanListener;
import com.galsario.remote.gesture.MultiGestureDetector.OnFingerScrollListener;
import com.galsario.remote.gesture.MultiGestureDetector.OnFingerTapListener;
import com.galsario.remote.gesture.MultiGestureDetector.OnFingerZoomListener;

/**
 * Single-finger state machine for tap, drag, long-press confirm and double tap. Events with more
 * than one pointer are passed to MultiGestureDetector. For single-pointer events onTouch always
 * returns true.
 */
public class GestureDetector implements View.OnTouchListener {
    private static final String TAG = "IRISView";

    private static final boolean DEBUG = false;

    // State definition
    private static final int STATE_DEFAULT = 0x00000000;
    /**
     * States are used one at a time, never combined as bits. STATE_TAP_UP and STATE_DOUBLE_TAP_UP
     * are only named in stateName.
     */
    private static final int STATE_TAP_DOWN = 0x00000001;
    private static final int STATE_TAP_MOVE = 0x00000002;
    private static final int STATE_TAP_UP = 0x00000004;
    private static final int STATE_DOUBLE_TAP_DOWN = 0x00000008;
    private static final int STATE_DOUBLE_TAP_MOVE = 0x00000010;
    private static final int STATE_DOUBLE_TAP_UP = 0x00000020;

    // Handler message definition
    private static final int MSG_SINGLE_TAP_CONFIRM = 0;
    /**
     * MSG_SHOW_PRESS is posted DOUBLE_TAP_TIMEOUT after a down. If it is still pending at the next
     * down, that down is a double-tap candidate.
     */
    private static final int MSG_SHOW_PRESS = 1;

    // The longest duration for a key to be pressed down to be recognized as
    // long press. From ViewConfiguration.
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration
            .getLongPressTimeout();

    // The longest duration for a tap. From ViewConfiguration.
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();

    // The longest elapsed time of the consecutive taps, which counted as
    // double tap. From ViewConfiguration.
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration
            .getDoubleTapTimeout();

    // Square of the maximum distance between two taps of one double tap.
    private int doubleTapSlopSquare;
    // Square of the maximum distance a tap may move.
    private int touchSlopSquare;
    // Touches within this many pixels of the screen edge are flagged as edge
    // touches.
    private int edgeSlop;

    private GestureHandler handler;
    private OnTapListener tapListener;
    private OnTapListener tapMoveListener;
    private OnTapListener tapConfirmListener;
    private OnDoubleTapListener doubleTapListener;
    private OnDoubleTapListener doubleTapMoveListener;

    private MultiGestureDetector multiGestureDetector;

    private MotionEvent currentDownEvent;
    private MotionEvent previousUpEvent;
    
    private float lastX;
    private float lastY;

    private boolean longPressEnabled = true;
    private boolean edgeTapsEnabled = true;
    private boolean multiTouch = false;

    private boolean stillDown = false;
    private boolean ignoreNextUp = false;
    private boolean inEdge = false;

    private int currentState = STATE_DEFAULT;

    /**
     * The no-argument GestureHandler binds to the calling thread's Looper, so this constructor
     * must run on a thread that has one.
     */
    public GestureDetector(Context context) {
        multiGestureDetector = new MultiGestureDetector(context);
        handler = new GestureHandler();
        init(context);
    }

    public GestureDetector(Context context, Handler handler) {
        multiGestureDetector = new MultiGestureDetector(context);
        // Only the given handler's Looper is used; messages still go to this detector's own
        // handler.
        this.handler = new GestureHandler(handler);
        init(context);
    }

    /**
     * Sets all three tap roles at once. Call setTapMoveListener or setTapConfirmListener after
     * this, or this call overwrites them.
     */
    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
        tapMoveListener = listener;
        tapConfirmListener = listener;
    }
    
    public void setTapMoveListener(OnTapListener listener) {
        tapMoveListener = listener;
    }
    
    public void setTapConfirmListener(OnTapListener listener) {
        tapConfirmListener = listener;
    }
    
    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }
    
    public void setDoubleTapMoveListener(OnDoubleTapListener listener) {
        doubleTapMoveListener = listener;
    }

    public void setOnFingerZoomListener(OnFingerZoomListener listener) {
        multiGestureDetector.setOnFingerZoomListener(listener);
    }
    
    public void setOnThreeFingerTapListener(OnFingerTapListener listener) {
        multiGestureDetector.setOnThreeFingerTapListener(listener);
    }

    public void setOnFingerTapListener(OnFingerTapListener listener) {
        multiGestureDetector.setOnFingerTapListener(listener);
    }

    public void setOnFingerScrollListener(OnFingerScrollListener listener) {
        multiGestureDetector.setOnFingerScrollListener(listener);
    }
    
    public void setOnFingerPanListener(OnFingerPanListener listener) {
        multiGestureDetector.setOnFingerPanListener(listener);
    }
    
    public void setOnThreeFingerPanListener(OnFingerPanListener listener) {
        multiGestureDetector.setOnThreeFingerPanListener(listener);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        int doubleTapSlop = configuration.getScaledDoubleTapSlop();

        // Slops are squared so distance checks need no square root. For example, with touchSlop 8
        // the limit is 64, and a move of (6,6) gives 72, which counts as moved.
        touchSlopSquare = touchSlop * touchSlop;
        doubleTapSlopSquare = doubleTapSlop * doubleTapSlop;

        edgeSlop = configuration.getScaledEdgeSlop();
    }

    @Override
    public boolean onTouch(View iView, MotionEvent iEvent) {
        // True if onTouch of this view has concluded with one of the listener's
        // state handlers
        final int action = iEvent.getActionMasked();
        boolean handled = false;
        int nPointers = iEvent.getPointerCount();

        // Any multi-pointer event drops the single-finger state and its pending messages. Here the
        // return value comes from MultiGestureDetector rather than always being true.
        if (nPointers > 1) {
            multiTouch = true;
            resetState();
            if (multiGestureDetector != null) {
                handled |= multiGestureDetector.onTouchEvent(iEvent);
            }
            return handled;
        }
        
        // Clean up multiTouch once all the fingers are up
        if (multiTouch) {
            // multiTouch is cleared only on UP or CANCEL. The last single-pointer events of a
            // multi-finger gesture still run through the switch below.
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                multiTouch = false;
            }
        }

        switch (action) {
        case MotionEvent.ACTION_CANCEL:
            resetState();
            break;
        case MotionEvent.ACTION_DOWN:
        {
            multiTouch = false;
            // Remove existing pending MSG_SHOW_PRESS message
            boolean hadTapMessage = handler.hasMessages(MSG_SHOW_PRESS);
            if (hadTapMessage) {
                handler.removeMessages(MSG_SHOW_PRESS);
            }
            currentState = STATE_TAP_DOWN;
            int edgeFlags = 0;
            // Edge flags use view-local coordinates. With a null view, only the top and left edges
            // can be flagged.
            if (iEvent.getY() < edgeSlop) {
                edgeFlags = MotionEvent.EDGE_TOP;
            }
            if (iEvent.getX() < edgeSlop) {
                edgeFlags |= MotionEvent.EDGE_LEFT;
            }
            if (iView != null) {
                if (iView.getHeight() - iEvent.getY() < edgeSlop) {
                    edgeFlags |= MotionEvent.EDGE_BOTTOM;
                }
                if (iView.getWidth() - iEvent.getX() < edgeSlop) {
                    edgeFlags |= MotionEvent.EDGE_RIGHT;
                }
            }
            iEvent.setEdgeFlags(edgeFlags);
            // If the double-tap check passes but no doubleTapListener is set, the state stays
            // STATE_TAP_DOWN and no new MSG_SHOW_PRESS is posted.
            if (hadTapMessage && currentDownEvent != null && previousUpEvent != null
                    && isDoubleTap(currentDownEvent, previousUpEvent, iEvent)) {
                if (doubleTapListener != null) {
                    currentState = STATE_DOUBLE_TAP_DOWN;
                    doubleTapListener.onDoubleTap(iEvent);
                }
            } else {
                handler.sendEmptyMessageDelayed(MSG_SHOW_PRESS,
                        DOUBLE_TAP_TIMEOUT);
            }
            // The stored down event is a private copy made with obtain, so the old copy is
            // recycled before it is replaced.
            if (currentDownEvent != null) {
                currentDownEvent.recycle();
            }
            lastX = iEvent.getX();
            lastY = iEvent.getY();
            stillDown = true;
            ignoreNextUp = false;
            currentDownEvent = MotionEvent.obtain(iEvent);
            // Only the top and bottom edges count as inEdge; touches near the left or right edge
            // still drag normally.
            inEdge = (edgeFlags & MotionEvent.EDGE_TOP) > 0 || (edgeFlags & MotionEvent.EDGE_BOTTOM) > 0;
            // Remove existing pending MSG_SINGLE_TAP_CONFIRM message, if long
            // press is enabled
            if (longPressEnabled) {
                handler.removeMessages(MSG_SINGLE_TAP_CONFIRM);
                // Event times and sendEmptyMessageAtTime both use the uptime clock. With a tap
                // timeout of 100 ms and a long-press timeout of 500 ms, the confirm fires 600 ms
                // after the down unless the finger moves past slop or lifts first.
                handler.sendEmptyMessageAtTime(MSG_SINGLE_TAP_CONFIRM,
                        currentDownEvent.getEventTime() + TAP_TIMEOUT
                                + LONG_PRESS_TIMEOUT);
            }

            // onDown is reported only for a plain tap down, not for the second down of a double
            // tap.
            if (currentState == STATE_TAP_DOWN && tapListener != null) {
                handled |= tapListener.onDown(iEvent);
            }
            break;
            }
        case MotionEvent.ACTION_MOVE:
            // After a long-press confirm, ignoreNextUp drops all moves until the next down.
            if (!ignoreNextUp && currentDownEvent != null) {
                // The delta is measured from the previous event and truncated to int. The slop
                // test uses the total distance from the down.
                int deltaX = (int) (iEvent.getX() - lastX);
                int deltaY = (int) (iEvent.getY() - lastY);
                lastX = iEvent.getX();
                lastY = iEvent.getY();
                int moveX = (int) (iEvent.getX() - currentDownEvent.getX());
                int moveY = (int) (iEvent.getY() - currentDownEvent.getY());
                int distanceSquare = moveX * moveX + moveY * moveY;
                // Cancelling MSG_SHOW_PRESS here also means the next down cannot be taken as a
                // double tap.
                if (distanceSquare > touchSlopSquare) {
                    handler.removeMessages(MSG_SHOW_PRESS);
                    handler.removeMessages(MSG_SINGLE_TAP_CONFIRM);
                }
                switch (currentState) {
                case STATE_TAP_DOWN:
                    if (distanceSquare > touchSlopSquare) {
                        currentState = STATE_TAP_MOVE;
                        // With edge taps disabled, an edge drag still enters STATE_TAP_MOVE but
                        // its callbacks are suppressed.
                        if (!inEdge || edgeTapsEnabled) {
                            if (tapMoveListener != null) {
                                handled |= tapMoveListener.onTapDragStart(iEvent);
                            }
                        }
                    }
                    break;
                case STATE_TAP_MOVE:
                    if (!inEdge || edgeTapsEnabled) {
                        if (tapMoveListener != null) {
                            handled |= tapMoveListener.onTapMove(iEvent, deltaX, deltaY);
                        }
                    }
                    break;
                case STATE_DOUBLE_TAP_DOWN:
                    if (distanceSquare > touchSlopSquare) {
                        currentState = STATE_DOUBLE_TAP_MOVE;
                        if (doubleTapMoveListener != null) {
                            handled |= doubleTapMoveListener
                                    .onDoubleTapDragStart(iEvent);
                        }
                    }
                    break;
                case STATE_DOUBLE_TAP_MOVE:
                    if (doubleTapMoveListener != null) {
                        handled |= doubleTapMoveListener.onDoubleTapMove(iEvent, deltaX, deltaY);
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            // A two-finger tap deferred by MultiGestureDetector runs on the final UP. The reset
            // state stops a single-tap callback from firing for the same lift.
            if (multiGestureDetector.pendingTap != null) { 
                multiGestureDetector.pendingTap.run();
                multiGestureDetector.pendingTap = null;
                currentState = STATE_DEFAULT;
            }
            // After a long-press confirm, lifting the finger reports nothing.
            if (!ignoreNextUp) {
                switch (currentState) {
                case STATE_TAP_DOWN:
                    if (tapListener != null) {
                        handled |= tapListener.onSingleTapUp(iEvent);
                    }
                    break;
                case STATE_TAP_MOVE:
                    if (!inEdge || edgeTapsEnabled) {
                        if (tapMoveListener != null) {
                            handled |= tapMoveListener.onTapUp(iEvent);
                        }
                    }
                    break;
                case STATE_DOUBLE_TAP_DOWN:
                    if (doubleTapListener != null) {
                        handled |= doubleTapListener.onDoubleTapDown(iEvent);
                    }
                    break;
                case STATE_DOUBLE_TAP_MOVE:
                    if (doubleTapMoveListener != null) {
                        handled |= doubleTapMoveListener.onDoubleTapUp(iEvent);
                    }
                    break;
                default:
                    break;
                }
            }
            // The next down's double-tap check runs only when previousUpEvent is non-null.
            if (previousUpEvent != null) {
                previousUpEvent.recycle();
            }
            previousUpEvent = MotionEvent.obtain(iEvent);
            currentState = STATE_DEFAULT;
            ignoreNextUp = false;
            stillDown = false;
            // MSG_SHOW_PRESS is deliberately left pending. It marks the double-tap window for the
            // next down.
            handler.removeMessages(MSG_SINGLE_TAP_CONFIRM);
            break;
        }

        // We assume the caller handles any event
        return true;
    }

    private void resetState() {
        // The stored down and up events are kept, so the double-tap history survives a reset.
        handler.removeMessages(MSG_SHOW_PRESS);
        handler.removeMessages(MSG_SINGLE_TAP_CONFIRM);
        stillDown = false;
        currentState = STATE_DEFAULT;
        ignoreNextUp = false;
    }

    /*
     * Checks whether the new down event follows the previous down closely
     * enough in time and position to form a double tap.
     */
    private boolean isDoubleTap(MotionEvent prevDownEvent,
            MotionEvent prevUpEvent, MotionEvent iEvent) {
        // Time is measured from the previous down to the new down, not from the up, and
        // prevUpEvent is not consulted. The distance test uses truncated coordinates and a strict
        // less-than.
        boolean isTap = iEvent.getEventTime() - prevDownEvent.getEventTime() <= DOUBLE_TAP_TIMEOUT;
        int deltaX = ((int) prevDownEvent.getX()) - ((int) iEvent.getX());
        int deltaY = ((int) prevDownEvent.getY()) - ((int) iEvent.getY());
        return (isTap && deltaX * deltaX + deltaY * deltaY < doubleTapSlopSquare);
    }

    /*
     * Confirms a single tap.
     */
    private void confirmSingleTap() {
        // ignoreNextUp drops the rest of this touch. Removing MSG_SHOW_PRESS keeps the next down
        // from being treated as a double tap.
        ignoreNextUp = true;
        handler.removeMessages(MSG_SHOW_PRESS);
        if (tapConfirmListener != null) {
            // Passes the stored copy of the down event, not a live event.
            tapConfirmListener.onTapConfirmed(currentDownEvent);
        }
    }

    private static String stateName(int aState) {
        switch (aState) {
        case STATE_DEFAULT:
            return "STATE_DEFAULT";
        case STATE_TAP_DOWN:
            return "STATE_TAP_DOWN";
        case STATE_TAP_MOVE:
            return "STATE_TAP_MOVE";
        case STATE_TAP_UP:
            return "STATE_TAP_UP";
        case STATE_DOUBLE_TAP_DOWN:
            return "STATE_DOUBLE_TAP_DOWN";
        case STATE_DOUBLE_TAP_MOVE:
            return "STATE_DOUBLE_TAP_MOVE";
        case STATE_DOUBLE_TAP_UP:
            return "STATE_DOUBLE_TAP_UP";
        default:
            return "UNKNOWN";
        }
    }

    /**
     * Sets if long press is enabled.
     * 
     * @param enable
     */
    public void setLongPressEnabled(boolean enable) {
        longPressEnabled = enable;
    }

    /**
     * Sets if edge taps are enabled.
     * 
     * @param enable
     */
    public void setEdgeTapsEnabled(boolean enable) {
        edgeTapsEnabled = enable;
    }

    /**
     * Clears all listeners set for this view and any multi touch listeners.
     */
    public void clearListeners() {
        doubleTapListener = null;
        doubleTapMoveListener = null;
        tapListener = null;
        tapConfirmListener = null;
        tapMoveListener = null;
        multiGestureDetector.setOnFingerZoomListener((OnFingerZoomListener) null);
        multiGestureDetector.setOnThreeFingerPanListener((OnFingerPanListener) null);
        multiGestureDetector.setOnThreeFingerTapListener((OnFingerTapListener) null);
        multiGestureDetector.setOnFingerPanListener((OnFingerPanListener) null);
        multiGestureDetector.setOnFingerTapListener((OnFingerTapListener) null);
        multiGestureDetector.setOnFingerScrollListener((OnFingerScrollListener) null);
    }

    /**
     * Messages are handled on the Looper the handler was built with, so listener callbacks from
     * here run on that thread.
     */
    private class GestureHandler extends Handler {
        GestureHandler() {
            super();
        }

        GestureHandler(Handler handler) {
            super(handler.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_PRESS:
                if (tapListener != null) {
                    // onShowPress fires only if the finger has already lifted, that is, after a
                    // quick tap with no second down within DOUBLE_TAP_TIMEOUT.
                    if (!stillDown) {
                        tapListener.onShowPress(currentDownEvent);
                    }
                }
                break;

            case MSG_SINGLE_TAP_CONFIRM:
                confirmSingleTap();
                break;

            default:
                // Only MSG_SHOW_PRESS and MSG_SINGLE_TAP_CONFIRM are ever posted.
                throw new RuntimeException("Unknown message " + msg);
            }
        }
    }

    /**
     * The listener interface for receiving single tap event. The class that is
     * interested in processing the tap event implements this interface, and the
     * object created with that class is registered with a component using the
     * component's <code>setOnTapListener<code> method. When the tap event
     * occurs, that object's appropriate method is invoked.
     */
    public interface OnTapListener {

        /**
         * Default handler for tap confirmed event.
         */
        public boolean onTapConfirmed(MotionEvent iEvent);

        /**
         * Default handler for tap move event.
         */
        public boolean onTapMove(MotionEvent iEvent, int deltaX, int deltaY);

        /**
         * Default handler for show press event.
         */
        public boolean onShowPress(MotionEvent iEvent);

        /**
         * Default handler for down event.
         */
        public boolean onDown(MotionEvent iEvent);

        /**
         * Default handler for single tap event.
         */
        public boolean onSingleTapUp(MotionEvent iEvent);

        /**
         * Default handler for tap move start event.
         */
        public boolean onTapDragStart(MotionEvent iEvent);
        
        /**
         * Default handler for tap up event after a tap move.
         */
        public boolean onTapUp(MotionEvent iEvent);
    }

    /**
     * The listener class that implements the OnTapListener interface and method
     * with empty body for all the event interfaces methods.
     */
    public static class EmptyTapListener implements OnTapListener {

        /**
         * Every method returns false, so a subclass can override just the callbacks it needs.
         */
        @Override
        public boolean onTapConfirmed(MotionEvent iEvent) {
            return false;
        }

        @Override
        public boolean onTapMove(MotionEvent iEvent, int deltaX, int deltaY) {
            return false;
        }

        @Override
        public boolean onShowPress(MotionEvent iEvent) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent iEvent) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent iEvent) {
            return false;
        }

        @Override
        public boolean onTapDragStart(MotionEvent iEvent) {
            return false;
        }
        
        @Override
        public boolean onTapUp(MotionEvent iEvent) {
            return false;
        }
    }
    


    /**
     * The listener interface for receiving double tap event. The class that is
     * interested in processing the double tap event implements this interface,
     * and the object created with that class is registered with a component
     * using the component's <code>setOnDoubleTapListener<code> method. 
     * When the double tap event occurs, that object's appropriate method is invoked.
     */
    public interface OnDoubleTapListener {

        /**
         * Default handler for double tap event.
         */
        public boolean onDoubleTap(MotionEvent iEvent);
        
        /**
         * Default handler for double tap move event.
         */
        public boolean onDoubleTapMove(MotionEvent iEvent, int deltaX, int deltaY);
        
        /**
         * Default handler for double tap move start event.
         */
        public boolean onDoubleTapDragStart(MotionEvent iEvent);
        
        /**
         * Default handler for double tap down event.
         */
        public boolean onDoubleTapDown(MotionEvent iEvent);
        
        /**
         * Default handler for double tap up event.
         */
        public boolean onDoubleTapUp(MotionEvent iEvent);
    }

    /**
     * The listener class that implements the OnDoubleTapListener interface and
     * method with empty body for all the event interfaces methods.
     */
    public static class EmptyDoubleTapListener implements OnDoubleTapListener {

        @Override
        public boolean onDoubleTap(MotionEvent iEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapMove(MotionEvent iEvent, int deltaX, int deltaY) {
            return false;
        }

        @Override
        public boolean onDoubleTapDragStart(MotionEvent iEvent) {
            return false;
        }
        
        @Override
        public boolean onDoubleTapDown(MotionEvent iEvent) {
            return false;
        }
        
        @Override
        public boolean onDoubleTapUp(MotionEvent iEvent) {
            return false;
        }
    }

}
