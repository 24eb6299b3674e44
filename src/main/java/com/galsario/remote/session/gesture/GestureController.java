/*
 * Routes touch input for a remote session through a full-size overlay view. attach builds the
 * overlay, a GestureDetector and a ZoomTouchSupport-wrapped PointerTouchListener, then picks a
 * GestureHandler that installs its listeners on the detector. Touches reach the overlay directly
 * or through the listener returned by getTouchListener. The overlay's listener is swapped between
 * the detector and the pointer listener, with or without a TouchMouseSupport wrapper, as trackpad
 * mode and control rights change. update reacts to session role changes by enabling or disabling
 * input.
 */
package com.galsario.remote.session.gesture;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.gesture.GestureDetector;
import com.galsario.remote.gesture.MultiGestureDetector;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.session.SessionRolesFactory;
import com.galsario.remote.session.support.TouchMouseSupport;
import com.galsario.remote.session.support.ZoomTouchSupport;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.ViewUtil;
import com.galsario.remote.zoom.ZoomControl;

import java.util.Observable;

/**
 * <code>GestureController</code> places an overlay view that receives the touch input and
 * routes it either to a {@link GestureDetector}, whose gestures are handled by a
 * {@link GestureHandler}, or to the trackpad touch listener when trackpad mode is on.
 */
public class GestureController implements SessionRolesFactory.InputChangeObserver {

    /**
     * Only a flag; the matching listener is installed by setTrackpadMode, which returns early when
     * the flag already matches.
     */
    private boolean trackpadMode = false;
    /**
     * Whether this device may currently send input; starts true and is changed only by update.
     */
    private boolean inputEnabled = true;
    private ZoomControl zoomControl;
    private GestureHandler gestureHandler;

    private View overlayView;
    private TouchMouseSupport inputWrapper;
    private GestureDetector gestureDetector;
    private View.OnTouchListener touchListener;
    /**
     * Session handler taken in attach; the two-finger tap listener posts to it.
     */
    private Handler eventHandler;

    private MultiGestureDetector.OnFingerTapListener twoFingerTapListener = new MultiGestureDetector.OnFingerTapListener() {
        @Override
        public void onFingerTap(MotionEvent e) {
            // Posts message 101 with arg1 1 and the TRACKPAD_MODE touch mode; attach sets
            // eventHandler before it registers this listener, so the handler is present whenever a
            // tap can fire.
            eventHandler.obtainMessage(101, 1, 0, SessionEventHandler.TouchMode.TRACKPAD_MODE).sendToTarget();
        }
    };

    /**
     * setZoomControl must come first, because zoomControl is handed to ZoomTouchSupport and
     * the gesture handler here. The overlay is inserted at index 0, below the container's other
     * children.
     */
    public void attach(RelativeLayout viewContainer, Handler eventHandler, ServerInfoBean serverBean) {
        final Context context = viewContainer.getContext();
        overlayView = new View(context);
        viewContainer.addView(overlayView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.eventHandler = eventHandler;
        // Pointer listener for trackpad mode; ZoomTouchSupport receives whatever zoomControl holds
        // at this moment, which is why setZoomControl must come earlier.
        touchListener = new ZoomTouchSupport(new PointerTouchListener(), zoomControl);

        gestureDetector = new GestureDetector(context);
        gestureDetector.setLongPressEnabled(true);
        gestureDetector.setEdgeTapsEnabled(false);
        // The two-finger switch defaults to on when the preference has never been stored.
        if (Common.getPreferences(context).getBoolean("SP_KEY_2FINGER_SWITCH_TRACKPAD", true)) {
            gestureDetector.setOnFingerTapListener(twoFingerTapListener);
        }
        // Starts in gesture mode: trackpadMode is false here, so the detector receives the
        // overlay's events.
        applyTouchListener(gestureDetector, inputEnabled);

        // Tablets on API 11 or later get direct touch gestures and every other device gets the
        // trackpad-style handler; both branches set zoomControl before onGestureStart so the
        // installed listeners can use it.
        if (ViewUtil.isTablet(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            gestureHandler = new TouchGestureHandler(context, serverBean);
            gestureHandler.setZoomControl(zoomControl);
            gestureHandler.onGestureStart(gestureDetector);
        } else {
            gestureHandler = new TrackpadGestureHandler(context, serverBean);
            gestureHandler.setZoomControl(zoomControl);
            gestureHandler.onGestureStart(gestureDetector);
        }

    }

    /**
     * With input enabled the listener is wrapped in a new TouchMouseSupport kept in inputWrapper;
     * with input disabled it is set bare. Each call replaces the overlay's previous listener.
     */
    private void applyTouchListener(View.OnTouchListener listener, boolean enabled) {
        if (enabled) {
            inputWrapper = new TouchMouseSupport(listener);
            overlayView.setOnTouchListener(inputWrapper);

        } else {
            overlayView.setOnTouchListener(listener);
        }
    }

    public void setTrackpadMode(boolean trackpad) {
        if (trackpadMode == trackpad) return;

        trackpadMode = trackpad;
        // The cast requires the zoom control's policy factory to be a PolicySelector; the
        // preferred pad policy follows trackpad mode and is applied at once.
        ZoomControl.PolicySelector policySelector = (ZoomControl.PolicySelector) zoomControl.getPolicyFactory();
        policySelector.setPreferPadPolicy(trackpad);
        zoomControl.applyPolicy();
        // The pointer listener is used only when trackpad mode is on and input is enabled; e.g.
        // setTrackpadMode(true) while input is disabled still installs the detector.
        applyTouchListener(trackpad && inputEnabled ? touchListener : gestureDetector, inputEnabled);
    }

    public boolean isTrackpadMode() {
        return trackpadMode;
    }

    public void setZoomControl(ZoomControl zoomControl) {
        this.zoomControl = zoomControl;
    }

    /**
     * Forwards another view's touch events to the overlay, so they follow the same route as
     * touches on the overlay itself.
     */
    public View.OnTouchListener getTouchListener() {
        return touchDispatchListener;
    }

    @Override
    public void update(Observable observable, Object o) {
        // The observed argument must be a SessionRolesControlCap; any other object makes this cast
        // throw.
        SessionRolesFactory.SessionRolesControlCap e = (SessionRolesFactory.SessionRolesControlCap) o;
        boolean deviceEventEnabled = inputEnabled;

        switch (e) {
            case DEFAULT_HOST_MODE:
            case HOST_SHARING_W_CONTROL:
            case AUDIENCE_W_CONTROL:
                deviceEventEnabled = true;
                // Acts only on a change, so repeated notifications of the same state do nothing.
                if (deviceEventEnabled != inputEnabled) {
                    inputEnabled = deviceEventEnabled;
                    gestureHandler.onGestureStart(gestureDetector);
                    if (isTrackpadMode()) {
                        // Clearing the flag first defeats setTrackpadMode's early return, so the
                        // pad policy and the pointer listener are installed again now that input
                        // is enabled.
                        trackpadMode = false;
                        setTrackpadMode(true);
                    } else {
                        applyTouchListener(gestureDetector, inputEnabled);
                    }
                }
                break;
            case HOST_SHARING_WO_CONTROL:
            case AUDIOENCE_WO_CONTROL:
                deviceEventEnabled = false;
                if (deviceEventEnabled != inputEnabled) {
                    inputEnabled = deviceEventEnabled;
                    // The bare detector is installed even in trackpad mode; trackpadMode stays set
                    // so re-enabling restores the pointer listener.
                    gestureHandler.onGestureEnd(gestureDetector);
                    applyTouchListener(gestureDetector, inputEnabled);
                }
                break;
            // Any other capability leaves the input state unchanged.
            default:
                break;
        }
    }

    private final View.OnTouchListener touchDispatchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes every event; the overlay's own listener decides what the event does.
            overlayView.dispatchTouchEvent(event);
            return true;
        }
    };
}
