package com.galsario.remote.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Two- and three-pointer gestures: two-finger tap, scroll and zoom, three-finger tap and pan.
 * state holds one value at a time; ZOOM_MOVE (5) and SCROLL_MOVE (6) are not bit combinations.
 */
public class MultiGestureDetector {
    private static final String TAG = "IRISView";

    private static final boolean DEBUG = false;

    // State definition
    /**
     * Idle state
     */
    static final int STATE_DEFAULT = 0x00000000;
    /**
     * Two fingers down
     */
    static final int STATE_TWO_POINTERS_DOWN = 0x00000001;
    /**
     * Two fingers up
     */
    static final int STATE_TWO_POINTERS_UP = 0x00000002;
    /**
     * Two fingers move
     */
    static final int STATE_TWO_POINTERS_MOVE = 0x00000004;
    /**
     * Two fingers zoom move, Note that this is not the real combination of two
     * fingers states. This is designed for zoom operation.
     */
    static final int STATE_TWO_POINTERS_ZOOM_MOVE = 0x00000005;
    /**
     * Two fingers scroll move, Note that this is not the real combination of two
     * fingers states. This is designed for scroll operation.
     */
    static final int STATE_TWO_POINTERS_SCROLL_MOVE = 0x00000006;
    /**
     * Three fingers down
     */
    static final int STATE_THREE_POINTERS_DOWN = 0x00000008;
    /**
     * Three fingers up
     */
    static final int STATE_THREE_POINTERS_UP = 0x00000010;
    /**
     * Three fingers move
     */
    static final int STATE_THREE_POINTERS_MOVE = 0x00000020;

    private final int touchSlop;
    private final int touchSlopSquare;


    private int state = 0;

    private OnFingerTapListener fingerTapListener;
    private OnFingerPanListener fingerPanListener;
    private OnFingerScrollListener fingerScrollListener;
    private OnFingerZoomListener fingerZoomListener;
    private OnFingerTapListener threeFingerTapListener;
    private OnFingerPanListener threeFingerPanListener;

    private MotionEvent firstDownEvent;
    private MotionEvent threeFingerDownEvent;

    private float lastX0;
    private float lastY0;
    private float lastX1;
    private float lastY1;

    /**
     * Scroll direction for two finger scrolling. 0 means no direction, 1 means
     * down, 2 means right, 3 means up, 4 means left, 5 means zoom
     */
    private int scrollDirection;
    
    /**
     * Replaced at onZoomBegin, so the zoom scale is relative to the finger spacing when the zoom
     * began. For example, 200 px at the start and 300 px now gives 1.5.
     */
    private float lastZoomDistance = 100;
    
    /**
     * Set when two fingers lift without moving, and cleared once they move. GestureDetector runs
     * it and sets it to null on the final ACTION_UP.
     */
    Runnable pendingTap;
    
    public MultiGestureDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        touchSlopSquare = touchSlop * touchSlop;        
    }

    public void setOnFingerTapListener(OnFingerTapListener listener) {
        fingerTapListener = listener;
    }
    
    public void setOnThreeFingerTapListener(OnFingerTapListener listener) {
        threeFingerTapListener = listener;
    }

    public void setOnFingerZoomListener(OnFingerZoomListener listener) {
        fingerZoomListener = listener;
    }

    public void setOnFingerScrollListener(OnFingerScrollListener listener) {
        fingerScrollListener = listener;
    }
    
    public void setOnFingerPanListener(OnFingerPanListener listener) {
        fingerPanListener = listener;
    }
    
    public void setOnThreeFingerPanListener(OnFingerPanListener listener) {
        threeFingerPanListener = listener;
    }

    /**
     * Handles events with two or three pointers down.
     * 
     * @return true if the event had two or three pointers
     */
    public boolean onTouchEvent(MotionEvent iEvent) {
        int nPointers = iEvent.getPointerCount();
        final int action = iEvent.getActionMasked();
        float x1;
        float y1;
        boolean handled = true;
        // Despite the name, deltaX0 and deltaY0 hold pointer 0's current position.
        float deltaX0 = iEvent.getX(0);
        float deltaY0 = iEvent.getY(0);

        switch (nPointers) {
        // nPointers == 1 is filtered out in GestureDetector.onTouch
        case 2:
            x1 = iEvent.getX(1);
            y1 = iEvent.getY(1);
            switch (action) {
            // The copied event is the reference for the slop test and the direction classification
            // until the next second-finger down.
            case MotionEvent.ACTION_POINTER_DOWN:
                state = STATE_TWO_POINTERS_DOWN;
                lastX0 = deltaX0;
                lastY0 = deltaY0;
                lastX1 = x1;
                lastY1 = y1;
                if (firstDownEvent != null)
                    firstDownEvent.recycle();
                firstDownEvent = MotionEvent.obtain(iEvent);
                break;
            // Any pointer lifting out of two ends the two-finger gesture. A scroll end goes to the
            // scroll listener, or to the pan listener's onPanEnd if no scroll listener is set.
            case MotionEvent.ACTION_POINTER_UP:
                switch (state) {
                case STATE_TWO_POINTERS_SCROLL_MOVE:
                    if (fingerScrollListener != null) 
                        fingerScrollListener.onScrollEnd(iEvent);
                    else if (fingerPanListener != null)
                        fingerPanListener.onPanEnd(iEvent);
                    break;
                case STATE_TWO_POINTERS_ZOOM_MOVE:
                    if (fingerZoomListener != null)
                        fingerZoomListener.onZoomEnd(iEvent);
                    break;
                case STATE_TWO_POINTERS_DOWN:
                {
                    // Defer the two-finger tap: it runs when the last finger
                    // lifts, unless the fingers move first.
                    if (fingerTapListener != null) {
                        final MotionEvent tapEvent = MotionEvent.obtain(iEvent);
                        pendingTap = new Runnable() {

                            @Override
                            public void run() {
                                fingerTapListener.onFingerTap(tapEvent);
                            }
                        };
                    }
                }
                    break;
                case STATE_TWO_POINTERS_MOVE:
                    break;
                default:
                    break;
                }
                // state always returns to the default after a pointer lifts, whatever gesture was
                // in progress.
                state = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstDownEvent != null) {
                    float downX0 = lastX0;
                    float downX1 = lastX1;
                    float downY0 = lastY0;
                    float downY1 = lastY1;
                    // Movement is cumulative from the second-finger down. The gesture starts
                    // moving once either pointer passes the slop.
                    float moveX0 = iEvent.getX(0)
                            - firstDownEvent.getX(0);
                    float moveY0 = iEvent.getY(0)
                            - firstDownEvent.getY(0);
                    float moveX1 = iEvent.getX(1)
                            - firstDownEvent.getX(1);
                    float moveY1 = iEvent.getY(1)
                            - firstDownEvent.getY(1);
                    float distanceSquare0 = moveX0 * moveX0 + moveY0 * moveY0;
                    float distanceSquare1 = moveX1 * moveX1 + moveY1 * moveY1;
                    boolean move = false;
                    if (distanceSquare0 > touchSlopSquare
                            || distanceSquare1 > touchSlopSquare) {
                        move = true;
                    }
                    if (state == STATE_TWO_POINTERS_DOWN && move) { 
                        state = STATE_TWO_POINTERS_MOVE;
                        pendingTap = null; // the two fingers are moving so dont run the pending tap
                    }
                    // dist is the current spacing between the two pointers.
                    float deltaX = x1 - deltaX0;
                    float deltaY = y1 - deltaY0;
                    float dist = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);                   
                    // The direction is re-evaluated on each move while in STATE_TWO_POINTERS_MOVE.
                    // A NONE result, or a zoom with no zoom listener, keeps the gesture in this
                    // state.
                    if (state == STATE_TWO_POINTERS_MOVE) {
                        scrollDirection = getScrollDirection(firstDownEvent, iEvent);
                        switch (scrollDirection) {               
                        case ScrollDirection.DIRECTION_ZOOM:
                            if (fingerZoomListener != null) {
                                state = STATE_TWO_POINTERS_ZOOM_MOVE;
                                fingerZoomListener.onZoomBegin(iEvent);
                                // Because the distance is reset here, the same event then reports
                                // onZoom with a scale of 1.
                                lastZoomDistance = dist; // start zooming from this
                            }
                            break;
                        case ScrollDirection.DIRECTION_NONE:
                            break;
                        default:
                            // The state becomes scroll even with no scroll listener.
                            // scrollDirection is not recomputed afterwards, so onScroll always
                            // receives the DOWN, RIGHT, UP or LEFT value fixed at scroll start.
                            state = STATE_TWO_POINTERS_SCROLL_MOVE;
                            if (fingerScrollListener != null) {
                                fingerScrollListener.onScrollBegin(iEvent);
                            }
                        }
                    }
                    if (state == STATE_TWO_POINTERS_ZOOM_MOVE) {
                        if (fingerZoomListener != null) {
                            fingerZoomListener.onZoom(iEvent, dist
                                    / lastZoomDistance);
                        }
                    } else if (state == STATE_TWO_POINTERS_SCROLL_MOVE) {
                        if (fingerScrollListener != null) {
                            // The scroll delta is the previous pointer-0 position minus the
                            // current one. For example, y moving from 300 to 320 gives deltaY -20.
                            fingerScrollListener.onScroll(iEvent, lastX0 - deltaX0,
                                    lastY0 - deltaY0, scrollDirection);
                        }
                    }
                }
                break;
            }
            // The last positions are updated after every two-pointer event, including the pointer
            // down and up.
            lastX0 = deltaX0;
            lastY0 = deltaY0;
            lastX1 = x1;
            lastY1 = y1;
            break;
        case 3:
            switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Without a recorded three-finger down, the first three-pointer move becomes the
                // reference.
                if (threeFingerDownEvent == null) 
                    threeFingerDownEvent = MotionEvent.obtain(iEvent);
                float moveX0 = iEvent.getX(0) - threeFingerDownEvent.getX(0);
                float moveY0 = iEvent.getY(0) - threeFingerDownEvent.getY(0);
                float moveX1 = iEvent.getX(1) - threeFingerDownEvent.getX(1);
                float moveY1 = iEvent.getY(1) - threeFingerDownEvent.getY(1);
                float moveX2 = iEvent.getX(2) - threeFingerDownEvent.getX(2);
                float moveY2 = iEvent.getY(2) - threeFingerDownEvent.getY(2);
                float distanceSquare0 = moveX0 * moveX0 + moveY0 * moveY0;
                float distanceSquare1 = moveX1 * moveX1 + moveY1 * moveY1;
                float distanceSquare2 = moveX2 * moveX2 + moveY2 * moveY2;
                // Panning only starts from STATE_THREE_POINTERS_DOWN. That state needs the third
                // finger to join an unmoved two-finger down.
                if (state == STATE_THREE_POINTERS_DOWN
                        && (distanceSquare0 > touchSlopSquare
                        || distanceSquare1 > touchSlopSquare 
                        || distanceSquare2 > touchSlopSquare)) {                     
                        state = STATE_THREE_POINTERS_MOVE;
                        if (threeFingerPanListener != null)
                            threeFingerPanListener.onPanStart(iEvent);
                }
                if (state == STATE_THREE_POINTERS_MOVE) {
                    if (threeFingerPanListener != null)
                        threeFingerPanListener.onPan(iEvent, lastX0 - deltaX0, lastY0 - deltaY0);
                }                
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (threeFingerDownEvent != null)
                    threeFingerDownEvent.recycle();
                threeFingerDownEvent = MotionEvent.obtain(iEvent);
                if (state == STATE_TWO_POINTERS_DOWN) {
                    // third finger joined a two-finger down
                    state = STATE_THREE_POINTERS_DOWN;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Unlike the deferred two-finger tap, the three-finger tap fires as soon as the
                // first of the three fingers lifts.
                if (state == STATE_THREE_POINTERS_DOWN) {
                    if (threeFingerTapListener != null) {
                        threeFingerTapListener.onFingerTap(iEvent);
                    }
                } 
                if (state == STATE_THREE_POINTERS_MOVE && threeFingerPanListener != null) {
                    threeFingerPanListener.onPanEnd(iEvent);
                }
                if (state == STATE_THREE_POINTERS_DOWN
                        || state == STATE_THREE_POINTERS_MOVE) {
                    state = STATE_DEFAULT;
                }
                break;
            }
            lastX0 = deltaX0;
            lastY0 = deltaY0;
            break;
        // Four pointers cancel any gesture and report the event as unhandled.
        case 4:
            if (state == STATE_TWO_POINTERS_SCROLL_MOVE) {
                if (fingerScrollListener != null)
                    fingerScrollListener.onScrollEnd(iEvent);
                else if (fingerPanListener != null)
                    fingerPanListener.onPanEnd(iEvent);
            } else if (state == STATE_TWO_POINTERS_ZOOM_MOVE && fingerZoomListener != null) {
                fingerZoomListener.onZoomEnd(iEvent);
            }
            state = STATE_DEFAULT;
            handled = false;
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }

    /**
     * Both pointers must have moved, or the result is DIRECTION_NONE. Zoom requires the pointer
     * spacing to change by more than touchSlop and the two movement vectors to have a dot product
     * of at most 0. For example, a spacing of 100 that becomes 130, with moves (-15,0) and (15,0),
     * gives a dot of -225 and so ZOOM. A dot of exactly 0 can still fall through to a scroll
     * direction. A negative dot with a small spacing change gives NONE.
     */
    private int getScrollDirection(MotionEvent downEvent, MotionEvent currentEvent) {
        int direction = ScrollDirection.DIRECTION_NONE;
        float downX0 = downEvent.getX(0);
        float downY0 = downEvent.getY(0);
        float downX1 = downEvent.getX(1);
        float downY1 = downEvent.getY(1);
        float vD = downX1 - downX0;
        float vD1 = downY1 - downY0;
        float dist = (float) Math.sqrt(vD * vD + vD1 * vD1);
        float moveX0 = currentEvent.getX(0);
        float moveY0 = currentEvent.getY(0);
        float moveX1 = currentEvent.getX(1);
        float moveY1 = currentEvent.getY(1);
        float vM0 = moveX0 - downX0;
        float vM1 = moveY0 - downY0;
        float vM2 = moveX1 - downX1;
        float vM3 = moveY1 - downY1;
        if (hasMovement(vM0, vM1) && hasMovement(vM2, vM3)) {
            float vM6 = moveX1 - moveX0;
            float vM7 = moveY1 - moveY0;
            float dist1 = (float) Math.sqrt(vM6 * vM6 + vM7 * vM7);
            if (Math.abs(dist1 - dist) > touchSlop && vM0 * vM2 + vM1 * vM3 <= 0)
                return ScrollDirection.DIRECTION_ZOOM;
            if (vM0 * vM2 + vM1 * vM3 >= 0) {
                // The axis is taken from pointer 1's movement, and a tie goes to the vertical
                // axis.
                if (Math.abs(vM3) >= Math.abs(vM2)) {
                    if (moveY1 >= downY1)
                        direction = ScrollDirection.DIRECTION_DOWN;
                    else
                        direction = ScrollDirection.DIRECTION_UP;
                } else {
                    if (moveX1 >= downX1)
                        direction = ScrollDirection.DIRECTION_RIGHT;
                    else
                        direction = ScrollDirection.DIRECTION_LEFT;
                }
            }
        }
        return direction;
    }

    private static String stateName (int aState) {
        switch (aState) {
        case STATE_DEFAULT:
            return "STATE_DEFAULT";
        case STATE_TWO_POINTERS_DOWN:
            return "STATE_TWO_POINTERS_DOWN";
        case STATE_TWO_POINTERS_MOVE:
            return "STATE_TWO_POINTERS_MOVE";
        case STATE_TWO_POINTERS_ZOOM_MOVE:
            return "STATE_TWO_POINTERS_ZOOM_MOVE";
        case STATE_TWO_POINTERS_SCROLL_MOVE:
            return "STATE_TWO_POINTERS_SCROLL_MOVE";
        case STATE_TWO_POINTERS_UP:
            return "STATE_TWO_POINTERS_UP";
        case STATE_THREE_POINTERS_DOWN:
            return "STATE_THREE_POINTERS_DOWN";
        case STATE_THREE_POINTERS_UP:
            return "STATE_THREE_POINTERS_UP";
        case STATE_THREE_POINTERS_MOVE:
            return "STATE_THREE_POINTERS_MOVE";
        default:
            return "UNKNOWN";
        }
    }

    private boolean hasMovement(float deltaX, float deltaY) {
        // This is an exact float comparison, so any change at all counts as movement.
        return (deltaX != 0 || deltaY != 0);
    }
 
    
    public interface OnFingerTapListener {
        /**
         * This is the finger tap event listener.
         * @param iEvent
         */
        void onFingerTap(MotionEvent iEvent);
    }

    public interface OnFingerZoomListener {
        /**
         * This event is triggered at the end of zoom operation.
         * @param iEvent MotionEvent of this zoom end.
         */
        void onZoomEnd(MotionEvent iEvent);

        /**
         * This is the finger zoom event listener.
         * @param iEvent MotionEvent of this zoom.
         * @param scale scale of the zooming operation
         */
        void onZoom(MotionEvent iEvent, float scale);
        
        /**
         * This event is triggered at the beginning of zoom operation.
         * @param iEvent MotionEvent of this zoom start.
         */
        void onZoomBegin(MotionEvent iEvent);
    }
    
    public interface OnFingerScrollListener {
        /**
         * This event is triggered at the end of the scroll operation.
         * @param iEvent MotionEvent of scroll end.
         */
        void onScrollEnd(MotionEvent iEvent);

        /**
         * This is the finger scrolling event listener.
         * @param iEvent MotionEvent of this scrolling operation
         * @param deltaX relative scrolling position of x
         * @param deltaY relative scrolling position of y
         * @param direction scrolling direction
         */
        void onScroll(MotionEvent iEvent, float deltaX, float deltaY, int direction);
        
        /**
         * This event is triggered at the begin of the scroll operation.
         * @param iEvent MotionEvent of scroll begin.
         */
        void onScrollBegin(MotionEvent iEvent);
    }
    
    public interface OnFingerPanListener {
        void onPanStart(MotionEvent iEvent);

        /**
         * This is the finger panning event listener.
         * @param iEvent MotionEvent of this panning operation
         * @param deltaX relative scrolling position of x
         * @param deltaY relative scrolling position of y
         */
        void onPan(MotionEvent iEvent, float deltaX, float deltaY);
        
        void onPanEnd(MotionEvent iEvent);
    }

    /**
     * The values match the scrollDirection field's 0 to 5 encoding.
     */
    public interface ScrollDirection {
        /**
         * Scroll direction of no direction
         */
        int DIRECTION_NONE = 0x0000;        
        /**
         * Scroll direction of down
         */
        int DIRECTION_DOWN = 0x0001;     
        /**
         * Scroll direction of right
         */
        int DIRECTION_RIGHT = 0x0002;
        /**
         * Scroll direction of up
         */
        int DIRECTION_UP = 0x0003;
        /**
         * Scroll direction of left
         */
        int DIRECTION_LEFT = 0x0004;
        /**
         * Indicating two fingers moving opposite directions.
         */
        int DIRECTION_ZOOM = 0x0005;
    }
}
