/*
 * Coordinates the trackpad input mode. init inflates the trackpad layout into the session's top
 * layout and wires the pad's gesture detector, TrackpadInputHandler, TrackpadOverlay, MousePanel
 * and TrackpadSettings together. show and setVisible switch the mode on and off: they update a
 * native option, the zoom pointer padding, the input handler's bottom inset, the overlay and a
 * state listener, and they store whether the mode is shown. Button transparency, acceleration,
 * sensitivity and panel layout are kept in SharedPreferences and pushed to the panel or input
 * handler when they change. Offsets registered by type are summed into the panel's bottom margin
 * and the input inset. Apart from the constructor's handler, every field is set in init, so init
 * must run before any other method.
 */
package com.galsario.remote.session.trackpad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Region;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galsario.classroom.R;
import com.galsario.remote.JNILib;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.gesture.GestureDetector;
import com.galsario.remote.gesture.MultiGestureDetector;
import com.galsario.remote.hotkey.CursorPositionNotifier;
import com.galsario.remote.player.SessionEventHandler;
import com.galsario.remote.session.SessionRolesFactory;
import com.galsario.remote.session.receiver.DataMessageReceiver;
import com.galsario.remote.session.support.TouchMouseSupport;
import com.galsario.remote.utils.Common;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Trackpad input mode: a touch pad with a mouse button panel that drives the remote cursor.
 */
public class Trackpad implements SessionRolesFactory.InputChangeObserver, TrackpadSettings.ITrackpadSettingsChanger {
    private final static Logger logger = LoggerFactory.getLogger("ST-Trackpad");

    private View padView;

    private MousePanel mousePanel;
    private TrackpadOverlay overlay;
    private TrackpadInputHandler inputController;
    private ZoomControl zoomControl;

    /**
     * Bottom offsets keyed by type; all of them add to the panel margin, and the type 1 entry is
     * subtracted from the input inset.
     */
    private final SparseIntArray offsets = new SparseIntArray();

    private RelativeLayout layout;

    private SharedPreferences prefs;

    private static final String trackpadEnabledKey = "TRACKPAD_ENABLED";

    public interface TrackpadStateChangeListener {
        void onStateChanged(boolean show, MousePanel.Layout layout);
    }

    private TrackpadSettings settings;

    private TrackpadStateChangeListener stateListener;

    /**
     * When set, transparency changes are applied after a 50 ms delay, so rapid updates collapse
     * into one.
     */
    private boolean delayTransparency = false;
    private Runnable transparencyUpdater = null;

    private Handler handler;

    /**
     * Forwards touches from another view into the trackpad layout and consumes them, so that view
     * does not handle them as well.
     */
    private final View.OnTouchListener passThroughTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            layout.dispatchTouchEvent(event);
            return true;
        }
    };

    public Trackpad(Handler h) {
        handler = h;
    }

    public void init(RelativeLayout topLayout, ServerInfoBean ownerMachine, ZoomControl zoomControl) {
        this.zoomControl = zoomControl;

        Context context = topLayout.getContext();
        prefs = Common.getPreferences(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (RelativeLayout) inflater.inflate(R.layout.trackpad, topLayout, false);
        topLayout.addView(layout, layout.getLayoutParams());

        padView = layout.findViewById(R.id.trackpad_pad);

        overlay = new TrackpadOverlay(context, layout, this);

        // Long press and edge taps are turned off for the pad.
        GestureDetector touchMouseDetector = new GestureDetector(context);
        touchMouseDetector.setLongPressEnabled(false);
        touchMouseDetector.setEdgeTapsEnabled(false);

        // A two-finger tap switches the session to gesture mode by posting message 101 to the
        // session handler; the option is on by default.
        if (prefs.getBoolean("SP_KEY_2FINGER_SWITCH_TRACKPAD", true)) {
            touchMouseDetector.setOnFingerTapListener(new MultiGestureDetector.OnFingerTapListener() {
                @Override
                public void onFingerTap(MotionEvent e) {
                    handler.obtainMessage(101, 1, 0, SessionEventHandler.TouchMode.GESTURE_MODE).sendToTarget();
                }
            });
        }


        inputController = new TrackpadInputHandler(context, ownerMachine, this);
        inputController.registerListeners(touchMouseDetector);

        // Pad touches go through TouchMouseSupport to the detector, whose listeners the input
        // handler registered above.
        padView.setOnTouchListener(new TouchMouseSupport(touchMouseDetector));

        // These calls touch only inputController, so they can run before the mouse panel exists;
        // updateTransparency below needs the panel.
        updateAcceleration();
        updateSensitivity();

        // The stored ordinal picks the initial panel layout, which is LAYOUT1 when nothing is
        // stored.
        int layoutIndex = getLayoutIndex();
        MousePanel.Layout initLayoutMode = MousePanel.Layout.values()[layoutIndex];
        mousePanel = new MousePanel(layout, this, initLayoutMode);
        mousePanel.inflate2();
        mousePanel.setDoubleClickListener(new MousePanel.OnDoubleClickListener() {
            @Override
            public void onDoubleClick(MotionEvent e) {
                inputController.getDoubleTapListener().onDoubleTapDown(e);
            }
        });
        updateTransparency();

        // The mode starts hidden and with no offsets; restoreVisibility or show brings it up.
        layout.setVisibility(View.GONE);
        offsets.clear();

        settings = new TrackpadSettings(context, this);

        // The layout is GONE at this point, so this stores false for the enabled key.
        persistEnabledState();
    }

    public void release() {
        mousePanel.detachView();
        overlay.release();
    }

    public void showOverlay() {
        overlay.show();
    }

    public void pauseInput() {
        inputController.centerCursor();
    }

    public void hideOverlay() {
        overlay.hide();
    }

    public void moveCursor(int w, int h) {
        // Pushes the new screen size to the overlay and the input handler, and moves an open
        // settings popup to the type 1 offset.
        overlay.setScreenSize(w, h);
        inputController.setScreenSize(w, h);

        if (settings.isShowing()) {
            settings.setBottomOffset(offsets.get(1, 0));
        }
    }

    public int getPanelWidth() {
        // Both widths are 0 while the trackpad is not shown.
        return layout.isShown() ? mousePanel.getDefaultInset() : 0;
    }

    public int getButtonWidth() {
        return layout.isShown() ? mousePanel.getButtonWidth() : 0;
    }

    public Region getUiRegion() {
        return mousePanel.getUiRegion();
    }

    public int getLeftOffset() {
        return mousePanel.getLeftInset();
    }

    public int getRightOffset() {
        return mousePanel.getRightInset();
    }


    public void setReceiver(DataMessageReceiver receiver) {
        overlay.setReceiver(receiver);
    }

    public void hide() {
        // Passing true makes setVisible store the hidden state.
        setVisible(true);
    }

    public void show() {
        // The guard keeps repeated calls from recentring the cursor and resending notifications.
        if (isShown())
            return;

        JNILib.nativeSetOption(6, 1);
        layout.setVisibility(View.VISIBLE);
        mousePanel.show();
        // The panel's left inset is used both as the type 0 pointer padding and as the input's
        // bottom inset; for layouts 3 to 5 it is 0.
        zoomControl.setPointerPadding(0, mousePanel.getLeftInset(), ZoomControl.AutoPanMode.UNDEFINED);

        inputController.centerCursor();
        inputController.setBottomInset(mousePanel.getLeftInset());

        overlay.show();
        if (stateListener != null) {
            stateListener.onStateChanged(true, mousePanel.getLayout());
        }

        persistEnabledState();
    }

    public void setVisible(boolean removeCoordinateOverlay) {
        // Only when the argument is true is the hidden state written to preferences; update()
        // passes false on losing control, so the stored flag can still reopen the trackpad when
        // control returns.
        JNILib.nativeSetOption(6, 0);
        layout.setVisibility(View.GONE);
        mousePanel.hide();
        zoomControl.setPointerPadding(0, 0, ZoomControl.AutoPanMode.DOWN);

        inputController.setBottomInset(0);

        overlay.hide();
        if (stateListener != null) {
            stateListener.onStateChanged(false, mousePanel.getLayout());
        }

        if (removeCoordinateOverlay) {
            persistEnabledState();
        }
    }

    public void setLayout(MousePanel.Layout layout) {
        mousePanel.setLayout(layout);
        zoomControl.setPointerPadding(0, mousePanel.getLeftInset(), ZoomControl.AutoPanMode.UNDEFINED);

        if (stateListener != null) {
            stateListener.onStateChanged(isShown(), layout);
        }
        // Same inset as in setOffset, recomputed here because the new layout can change the left
        // inset.
        int trackPadOffset = offsets.get(1, 0),
                bottomOffset = 0,
                i = 0;

        for (i = 0; i < offsets.size(); i++) {
            bottomOffset += offsets.get(offsets.keyAt(i));
        }
        inputController.setBottomInset(mousePanel.getLeftInset() + bottomOffset - trackPadOffset);
    }

    public MousePanel.Layout getLayout() {
        return mousePanel.getLayout();
    }

    public void toggleGesture(View anchorView) {
        if (settings.isShowing()) {
            settings.dismiss();
        } else {
            settings.show(anchorView);
        }
    }

    public boolean isShown() {
        // View.isShown also requires every ancestor to be visible, not only this layout.
        return layout.isShown();
    }

    private void persistEnabledState() {
        // commit writes synchronously and returns once the value is stored.
        prefs.edit().putBoolean(trackpadEnabledKey, isShown()).commit();
    }

    public void restoreVisibility() {
        boolean restoreGesture = prefs.getBoolean(trackpadEnabledKey, false);
        if (restoreGesture) {
            show();
        }
    }

    public void setStateChangeListener(TrackpadStateChangeListener listener) {
        stateListener = listener;
    }

    /**
     * Converts the screen point to video coordinates and hands it to the cursor position notifier.
     */
    public void sendZoomState(int x, int y) {
        ZoomState state = zoomControl.getState();
        CursorPositionNotifier.getInstance().setPosition(state.screenToVideo(x, y));
    }

    /**
     * Stores the offset for the given type and updates the panel margin, input inset and zoom padding.
     * The offset stored under type 1 is left out of the input inset.
     */
    public void setOffset(final int type, final int offset) {
        // Example: offsets {1: 40, 2: 60} with a left inset of 50 give a panel bottom margin of
        // 100 and an input inset of 50 + 100 - 40 = 110. The zoom padding receives only this
        // call's type and offset.
        this.offsets.put(type, offset);

        int trackPadOffset = offsets.get(1, 0),
                bottomOffset = 0,
                i = 0;

        for (i = 0; i < offsets.size(); i++) {
            bottomOffset += offsets.get(offsets.keyAt(i));
        }

        mousePanel.setBottomMargin(bottomOffset);

        inputController.setBottomInset(mousePanel.getLeftInset() + bottomOffset - trackPadOffset);
        zoomControl.setPointerPadding(type, offset, ZoomControl.AutoPanMode.UNDEFINED);
    }

    /**
     * Applies the stored button transparency to the mouse panel.
     */
    private void updateTransparency() {
        int alpha = getValue(TYPE.TRANSPARENCY);
        // A stored 0 means opaque; otherwise opacity falls linearly, for example 50 gives 0.55 and
        // 100 gives 0.1, so the buttons never become fully invisible.
        final float alphaF = (alpha > 0) ? ((100.0f - alpha) * 0.9f / 100) + 0.1f : 1.0f;
        mousePanel.setAlpha(alphaF > 1 ? 1 : alphaF);
    }

    private void updateSensitivity() {
        // Maps 0..100 around 1: 0 gives 0.5, 50 gives 1.0 and 100 gives 1.5; the result goes to
        // setAccelerationX.
        float sensValue = (getValue(TYPE.SENSITIVITY) - 50) / 100.0f + 1;

        inputController.setAccelerationX(sensValue);
    }

    private void updateAcceleration() {
        // Maps 0..100 onto 0..4; for example, the default 50 gives 2.0. The result goes to
        // setAccelerationY.
        float accValue = getValue(TYPE.ACCELERATION) * 4 / 100.0f;
        inputController.setAccelerationY(accValue);
    }

    @Override
    public void setValue(TYPE type, int value) {
        // Values are clamped to 0..100 before they are stored; for example, 130 is stored as 100.
        if (value > 100) {
            value = 100;
        }
        if (value < 0) {
            value = 0;
        }

        if (type == TYPE.TRANSPARENCY) {
            prefs.edit().putInt("SP_KEY_TRACKPAD_MOUSE_BUTTON_TRANSPARENCY", value).commit();
            if (delayTransparency) {
                // The runnable is created once; later calls cancel the pending post and post it
                // again, so only one update runs after changes stop for 50 ms, and it reads the
                // latest stored value.
                if (transparencyUpdater == null) {
                    transparencyUpdater = new Runnable() {

                        @Override
                        public void run() {
                            updateTransparency();
                        }
                    };
                } else {
                    handler.removeCallbacks(transparencyUpdater);
                }
                handler.postDelayed(transparencyUpdater, 50);
            } else {
                updateTransparency();
            }
        } else if (type == TYPE.ACCELERATION) {
            prefs.edit().putInt("SP_KEY_TRACKPAD_MOUSE_ACCELERATION", value).commit();
            updateAcceleration();
        } else if (type == TYPE.SENSITIVITY) {
            prefs.edit().putInt("SP_KEY_TRACKPAD_MOUSE_SENSITIVITY", value).commit();
            updateSensitivity();
        }
    }

    @Override
    public int getValue(TYPE type) {
        int value;
        switch (type) {
            case TRANSPARENCY:
                // Defaults: transparency 0 (opaque), acceleration and sensitivity 50.
                value = prefs.getInt("SP_KEY_TRACKPAD_MOUSE_BUTTON_TRANSPARENCY", 0);
                break;

            case ACCELERATION:
                value = prefs.getInt("SP_KEY_TRACKPAD_MOUSE_ACCELERATION", 50);
                break;

            case SENSITIVITY:
                value = prefs.getInt("SP_KEY_TRACKPAD_MOUSE_SENSITIVITY", 50);
                break;

            default:
                value = 0;
                break;
        }

        return value;
    }

    @Override
    public void setLayoutIndex(int index) {
        try {
            // An index outside the enum is logged and leaves the panel layout unchanged.
            prefs.edit().putInt("SP_KEY_TRACKPAD_MOUSE_LAYOUT", index).commit();
            MousePanel.Layout initLayoutMode = MousePanel.Layout.values()[index];
            setLayout(initLayoutMode);
        } catch (ArrayIndexOutOfBoundsException e) {
            logger.warn("Trackpad::setTrackpadMouseLayout", e);
        }
    }

    @Override
    public int getLayoutIndex() {
        return prefs.getInt("SP_KEY_TRACKPAD_MOUSE_LAYOUT", MousePanel.Layout.LAYOUT1.ordinal());
    }

    /* accessors used by the mouse panel */

    // cursor position used for mouse button events
    protected float getCursorX() {
        // Delegates to the input handler; MousePanel truncates the result to int for each event.
        return inputController.getCursorX();
    }

    protected float getCursorY() {
        return inputController.getCursorY();
    }


    protected void onTouchAt(int x, int y) {
        overlay.onTouchAt(x, y);
    }

    protected boolean isLeftPressed() {
        return mousePanel.isLeftPressed();
    }

    protected ZoomControl getZoomControl() {
        return zoomControl;
    }

    public View.OnTouchListener getTouchListener() {
        return passThroughTouchListener;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The observed value is the new session role.
        SessionRolesFactory.SessionRolesControlCap currRole = (SessionRolesFactory.SessionRolesControlCap) data;

        switch (currRole) {
            // Roles with control bring the trackpad back if it was stored as enabled.
            case DEFAULT_HOST_MODE:
            case HOST_SHARING_W_CONTROL:
            case AUDIENCE_W_CONTROL:
                if (!isShown())
                    restoreVisibility();

                break;
            // Roles without control close the settings popup and hide the trackpad without
            // changing the stored enabled flag.
            case HOST_SHARING_WO_CONTROL:
            case AUDIOENCE_WO_CONTROL:
                if (settings.isShowing()) {
                    settings.dismiss();
                }
                if (isShown())
                    setVisible(false);

                break;
        }
    }
}
