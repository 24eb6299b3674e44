/*
 * Turns touch gestures on a local trackpad surface into a virtual cursor and remote mouse, scroll
 * and zoom input. registerListeners hands the inner listeners to a GestureDetector; the tap and
 * double-tap callbacks keep lastTouchPoint and the cursor accelerator up to date, and their move
 * callbacks call moveCursor. moveCursor turns the accelerated finger delta into a new cursor
 * position, keeps it inside both the remote video and the screen, pans the ZoomControl near edges
 * and reports the position to the trackpad. Taps send native mouse events at cursorX/cursorY,
 * multi-finger scrolls go to InputEventHelper, and pinches zoom around their midpoint and then
 * recenter the cursor.
 */
package com.galsario.remote.session.trackpad;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.gesture.GestureDetector;
import com.galsario.remote.gesture.GestureDetector.EmptyDoubleTapListener;
import com.galsario.remote.gesture.GestureDetector.EmptyTapListener;
import com.galsario.remote.gesture.GestureDetector.OnDoubleTapListener;
import com.galsario.remote.gesture.GestureDetector.OnTapListener;
import com.galsario.remote.gesture.MultiGestureDetector.OnFingerScrollListener;
import com.galsario.remote.gesture.MultiGestureDetector.OnFingerZoomListener;
import com.galsario.remote.utils.InputEventHelper;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackpadInputHandler {

    private final Logger        logger                   = LoggerFactory.getLogger("ST-Trackpad");

    private final DisplayMetrics displayMetrics;
    private float                cursorX                 = -1;
    private float                cursorY                 = -1;
    private ZoomControl          zoomControl;

    private Trackpad             trackpad;
    private int                  screenWidth;
    private int                  screenHeight;

    private final ServerInfoBean serverInfo;
    /**
     * Finger position of the previous event; moveCursor measures its delta from here, so every
     * down, drag-start, move and up callback refreshes it.
     */
    private PointF               lastTouchPoint          = new PointF(-1, -1);
    private Handler              handler;
    /**
     * Subtracted only from the downward edge distance in moveCursor, so vertical panning starts
     * that many pixels before the real bottom edge.
     */
    private int                  mBottomInset            = 0;

    private OnTapListener        primaryTapListener;
    private OnTapListener        secondaryTapListener;
    private OnDoubleTapListener  doubleTapListener;
    private OnDoubleTapListener  secondaryDoubleTapListener;
    private OnFingerZoomListener zoomListener;
    private OnFingerScrollListener scrollListener;

    private CursorAccelerator    cursorAccelerator;
    /**
     * Both factors are passed to computeAcceleration for either axis; the default of 1 is kept
     * until a setter changes it.
     */
    private float                mAccelerationX          = 1;
    private float                mAccelerationY          = 1;

    public void setAccelerationX(float acceleration) {
        this.mAccelerationX = acceleration;
    }

    public void setAccelerationY(float acceleration) {
        this.mAccelerationY = acceleration;
    }

    public float getCursorX() {
        return cursorX;
    }

    public float getCursorY() {
        return cursorY;
    }

    public void setBottomInset(int bottomInset) {
        this.mBottomInset = bottomInset;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so construction must happen on a Looper
     * thread. The cursor starts at the integer-divided screen centre, e.g. 1080 x 1920 gives (540,
     * 960).
     */
    public TrackpadInputHandler(Context context, ServerInfoBean serverInfo, Trackpad trackpad) {
        this.serverInfo = serverInfo;
        this.trackpad = trackpad;
        this.zoomControl = trackpad.getZoomControl();
        handler = new Handler();
        displayMetrics = context.getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        cursorX = screenWidth / 2;
        cursorY = screenHeight / 2;
        primaryTapListener = new TapListener();
        // The same instance serves plain taps and tap-moves, so both detector routes reach the one
        // onTapMove.
        secondaryTapListener = primaryTapListener;
        doubleTapListener = new DoubleTapListener();
        secondaryDoubleTapListener = doubleTapListener;
        zoomListener = new ZoomListener();
        scrollListener = new ScrollListener();

        cursorAccelerator = new CursorAccelerator(context);
    }

    /**
     * Reports the centred position through onTouchAt but leaves lastTouchPoint alone, so the next
     * move delta still uses the last finger position.
     */
    public void centerCursor() {
        cursorX = screenWidth / 2;
        cursorY = screenHeight / 2;
        trackpad.onTouchAt((int) cursorX, (int) cursorY);
    }

    // Moves the cursor by the accelerated finger delta, panning the view when the cursor nears a screen edge.
    private void moveCursor(MotionEvent e) {
        float accX, accY, maxX, maxY, distToEdgeX, distToEdgeY, remoteDistX, remoteDistY;
        float dx, dy;
        float accDX,accDY;
        dx = e.getX() - lastTouchPoint.x;
        dy = e.getY() - lastTouchPoint.y;
        // Edge zone is a third of the screen in each axis (integer division, 1080 gives 360);
        // panning is only considered inside it.
        maxX = screenWidth / 3;
        maxY = screenHeight / 3;

        accDX = cursorAccelerator.computeAcceleration(mAccelerationX, mAccelerationY, dx, true);
        accDY = cursorAccelerator.computeAcceleration(mAccelerationX, mAccelerationY, dy, false);
       
        accX = accDX;
        accY = accDY;
        ZoomState zoomState = zoomControl.getState();
        // Round trip through video coordinates clamps the proposed point to 0 to width-1 and 0 to
        // height-1 of the remote image (width 1920: x of -5 becomes 0, x of 1920 becomes 1919), so
        // the cursor cannot leave the remote area even when the video is smaller than the screen.
        PointF transPoint = zoomState.screenToVideo(cursorX + accX, cursorY + accY);

        if(transPoint.x<0) transPoint.x = 0;
        if(transPoint.x >= serverInfo.getWidth())  transPoint.x = serverInfo.getWidth() - 1;
        if(transPoint.y<0) transPoint.y = 0;
        if(transPoint.y >= serverInfo.getHeight())  transPoint.y = serverInfo.getHeight() - 1;

        PointF transPoint2 = zoomState.videoToScreen(transPoint.x, transPoint.y);

        accX = transPoint2.x - cursorX;
        accY = transPoint2.y - cursorY;

        // A second clamp keeps the cursor within 0 to screenWidth and 0 to screenHeight.
        if(cursorX + accX < 0)
            accX = -cursorX;
        if (cursorX + accX> screenWidth)
            accX = screenWidth - cursorX;
        if(cursorY + accY < 0)
            accY = -cursorY;
        if(cursorY + accY > screenHeight)
            accY = screenHeight - cursorY;
        
        // Distance left between the new position and the screen edge in the direction of motion;
        // zero movement counts as moving right or down.
        if (accX < 0) 
            distToEdgeX = cursorX + accX;
        else
            distToEdgeX = screenWidth - cursorX - accX;

        if(accY < 0)
            distToEdgeY = cursorY + accY;
        else
            distToEdgeY = screenHeight - mBottomInset - cursorY - accY;
        
        transPoint = zoomState.screenToVideo(cursorX + accX, cursorY + accY);
        // Remote content still beyond the cursor in that direction, converted from video units to
        // screen pixels by multiplying by the zoom.
        remoteDistX = (accX < 0) ? transPoint.x : (serverInfo.getWidth() - transPoint.x);
        remoteDistY = (accY < 0) ? transPoint.y : (serverInfo.getHeight() - transPoint.y);

        remoteDistX *= zoomState.getZoom();
        remoteDistY *= zoomState.getZoom();
         
        float panX = 0, panY = 0;
        // Pans only inside the edge zone and while more remote content lies beyond than screen
        // space remains; the pan takes at most the whole move. Example moving right: accX 20,
        // distToEdgeX 100, remoteDistX 150 gives panX min(20, 50) = 20, so the cursor stays and
        // the view pans; remoteDistX 110 gives panX 10 and the cursor moves 10.
        if ((distToEdgeX < maxX) && ((int) distToEdgeX < (int) remoteDistX)) {
            panX = (accX < 0) ? Math.max(accX, distToEdgeX - remoteDistX) : Math.min(accX, remoteDistX - distToEdgeX);
            accX -= panX;
        }
        if ((distToEdgeY < maxY) && ((int) distToEdgeY < (int) remoteDistY)) {
            panY = (accY < 0) ? Math.max(accY, distToEdgeY - remoteDistY) : Math.min(accY, remoteDistY - distToEdgeY);
            accY -= panY;
        }
        if (panX != 0 || panY != 0) {
            zoomControl.pan(panX, panY);
        }
       
        // The cursor gets only what panning did not consume.
        cursorX += accX;
        cursorY += accY;
        trackpad.onTouchAt((int) cursorX, (int) cursorY);
    }

    /**
     * Centring is posted rather than run directly, so it happens later on the handler's thread;
     * until then cursorX/cursorY may lie outside the new size.
     */
    public void setScreenSize(int widht, int height) {
        this.screenWidth = widht;
        this.screenHeight = height;
        handler.post(new Runnable() {
            @Override
            public void run() {
                centerCursor();
            }
        });
    }

    public OnDoubleTapListener getDoubleTapListener() {
        return doubleTapListener;
    }

    /**
     * Nothing reaches this handler until this is called; the tap and tap-move slots, and the two
     * double-tap slots, receive the same instances.
     */
    public void registerListeners(GestureDetector gestureDetector) {
        gestureDetector.setOnTapListener(primaryTapListener);
        gestureDetector.setTapMoveListener(secondaryTapListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);
        gestureDetector.setDoubleTapMoveListener(secondaryDoubleTapListener);
        gestureDetector.setOnFingerZoomListener(zoomListener);
        gestureDetector.setOnFingerScrollListener(scrollListener);
    }
    
    private class ScrollListener implements OnFingerScrollListener {

        @Override
        public void onScrollBegin(MotionEvent e) {
        }

        @Override
        public void onScroll(MotionEvent event, float scrollX, float scrollY, int fingerCount) {
            // Values are truncated to int. One or three fingers keep only the vertical part, two
            // or four only the horizontal part, any other count sends both; e.g. two fingers with
            // (12.7, 3) send (12, 0).
            int        x = (int) scrollX;
            int        y = (int) scrollY;
            switch(fingerCount) {
                case 1:
                    x = 0;
                    break;
                case 2:
                    y = 0;
                    break;
                case 3:
                    x = 0;
                    break;
                case 4:
                    y = 0;
                    break;
            }

            InputEventHelper.sendScroll(x, y);
        }

        @Override
        public void onScrollEnd(MotionEvent e) {
        }
    }

    private class TapListener extends EmptyTapListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Starting point for the first move delta; the accelerator gets the event with a null
            // view.
            lastTouchPoint.set(e.getX(), e.getY());
            cursorAccelerator.onTouch(null, e);
            return true;
        }

        @Override
        public boolean onShowPress(MotionEvent e) {
            // Sends mouse events 5 then 6 at the cursor plus the zoom state, skipped while the
            // trackpad reports the left button pressed.
            if (!trackpad.isLeftPressed()) {
                JNILib.nativeSendMouseEvent(5, (int) cursorX, (int) cursorY, 0);
                JNILib.nativeSendMouseEvent(6, (int) cursorX, (int) cursorY, 0);
                trackpad.sendZoomState((int) cursorX, (int) cursorY);
            }
            return true;
        }

        @Override
        public boolean onTapDragStart(MotionEvent e) {
            lastTouchPoint.set(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onTapMove(MotionEvent e, int tapCount, int fingerCount) {
            // The accelerator sees this event before moveCursor computes acceleration, and
            // lastTouchPoint is updated only afterwards, so the delta spans previous to current
            // finger position.
            cursorAccelerator.onTouch(null, e);
            moveCursor(e);
            // Sent on every tap-move, unlike onDoubleTapMove, which checks isLeftPressed first.
            JNILib.nativeSendMouseEvent(10, (int) cursorX, (int) cursorY, 0);
            lastTouchPoint.set(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onTapUp(MotionEvent e) {
            lastTouchPoint.set(e.getX(), e.getY());
            cursorAccelerator.onTouch(null, e);
            return true;
        }
    }

    private class DoubleTapListener extends EmptyDoubleTapListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            lastTouchPoint.set(e.getX(), e.getY());
            cursorAccelerator.onTouch(null, e);
            return true;
        }

        @Override
        public boolean onDoubleTapDragStart(MotionEvent e) {
            lastTouchPoint.set(e.getX(), e.getY());
            // Event 5 here and event 6 in onDoubleTapUp are each gated by isLeftPressed, read at
            // the moment of each call.
            if (!trackpad.isLeftPressed()) {
                JNILib.nativeSendMouseEvent(5, (int) cursorX, (int) cursorY, 0);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapMove(MotionEvent e, int tapCount, int fingerCount) {
            cursorAccelerator.onTouch(null, e);
            moveCursor(e);
            if (!trackpad.isLeftPressed()) {
                JNILib.nativeSendMouseEvent(10, (int) cursorX, (int) cursorY, 0);
            }
            lastTouchPoint.set(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTapUp(MotionEvent e) {
            cursorAccelerator.onTouch(null, e);
            if (!trackpad.isLeftPressed()) {
                JNILib.nativeSendMouseEvent(6, (int) cursorX, (int) cursorY, 0);
            }
            lastTouchPoint.set(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTapDown(MotionEvent e) {
            cursorAccelerator.onTouch(null, e);
            if (!trackpad.isLeftPressed()) {
                JNILib.nativeSendMouseEvent(5, (int) cursorX, (int) cursorY, 0);
                JNILib.nativeSendMouseEvent(6, (int) cursorX, (int) cursorY, 0);
                // Blocks the calling thread for 50 ms between the two 5/6 pairs; any exception
                // from the sleep is ignored.
                try {
                    Thread.sleep(50);
                } catch (Exception e1) {
                }
                JNILib.nativeSendMouseEvent(5, (int) cursorX, (int) cursorY, 0);
                JNILib.nativeSendMouseEvent(6, (int) cursorX, (int) cursorY, 0);
                // Servers whose type is 3 receive a third 5/6 pair.
                if (serverInfo.getType() == 3) {
                    JNILib.nativeSendMouseEvent(5, (int) cursorX, (int) cursorY, 0);
                    JNILib.nativeSendMouseEvent(6, (int) cursorX, (int) cursorY, 0);
                }
                trackpad.sendZoomState((int) cursorX, (int) cursorY);
            }
            return true;
        }
    }

    private class ZoomListener implements OnFingerZoomListener {
        /**
         * Divides a natural logarithm to get a base-2 logarithm in onZoom.
         */
        private final double log2 = Math.log(2);
        private PointF       zoomCenter;
        private float        startZoom;

        public ZoomListener() {
            zoomCenter = new PointF();
        }

        @Override
        public void onZoomBegin(MotionEvent e) {
            // Midpoint of the first two pointers, fixed for the whole pinch; the event must carry
            // at least two pointers.
            zoomCenter.x = (e.getX(0) + e.getX(1)) / 2;
            zoomCenter.y = (e.getY(0) + e.getY(1)) / 2;
            startZoom = zoomControl.getState().getZoom();
            trackpad.hideOverlay();
        }

        @Override
        public void onZoom(MotionEvent event, float scale) {
            try {
                // Target zoom is startZoom plus 1.5 x log2(scale), always from the starting zoom,
                // so scale acts as cumulative: scale 2 gives +1.5, 0.5 gives -1.5, and 1 gives 0,
                // which the threshold skips.
                float logScale = (float) (Math.log(scale) / log2 * 1.5d);
                if (Math.abs(logScale) > 0.001) {
                    zoomControl.zoomAt(startZoom + logScale, zoomCenter.x, zoomCenter.y);
                }
            } catch (final Exception ex) {
                // Exceptions are logged and swallowed, so the pinch continues with the next event.
                logger.error("TrackpadOnZoomListener::onZooming ex:" + ex.toString());
            }
        }

        @Override
        public void onZoomEnd(MotionEvent e) {
            // Zooming changes the screen-to-video mapping, so the cursor is put back at the screen
            // centre before the overlay reappears.
            centerCursor();
            trackpad.showOverlay();
        }
    }
    
}
