package com.galsario.remote.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.galsario.classroom.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.session.gesture.PointerTouchListener;
import com.galsario.remote.session.support.TouchMouseSupport;
import com.galsario.remote.session.trackpad.CursorAccelerator;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;
import com.galsario.stubs.ShadowJNILib;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    @Before
    public void clearEngine() {
        ShadowJNILib.reset();
    }

    private static MotionEvent event(long time, int action, float x, float y) {
        return MotionEvent.obtain(0, time, action, x, y, 0);
    }

    private static final int[] PANEL_BUTTONS = {R.id.controlpanel_disconnect, R.id.controlpanel_stop_sharing,
            R.id.controlpanel_grab_control, R.id.controlpanel_hints, R.id.controlpanel_lock_orientation,
            R.id.controlpanel_monitor, R.id.controlpanel_scroll, R.id.controlpanel_trackpad,
            R.id.controlpanel_mute, R.id.controlpanel_close};

    /** The buttons of the panel that are visible, as a bit per entry of PANEL_BUTTONS. */
    private static int shownButtons(RelativeLayout root) {
        shadowOf(Looper.getMainLooper()).idle();
        int mask = 0;
        for (int i = 0; i < PANEL_BUTTONS.length; i++) {
            if (root.findViewById(PANEL_BUTTONS[i]).getVisibility() == View.VISIBLE) mask |= 1 << i;
        }
        return mask;
    }

    @Test
    public void rolesShowTheirButtonsAndInput() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        ControlPanel panel = new ControlPanel(activity, root, new Handler(Looper.getMainLooper()));

        // an own computer: everything but stop sharing and grab control; sound on
        SessionRolesFactory.SessionRoles host = SessionRolesFactory.createRoles(new ServerBean());
        host.addInputObserver(panel);
        host.addAudioObserver(panel);
        host.reset();
        assertEquals(0x3F9, shownButtons(root));

        // a shared screen: disconnect, hints, lock and close; the grabbed control adds scroll and
        // the trackpad, and the icon's keyboard follows the control
        ServerBean shared = new ServerBean();
        shared.setIsShared(true);
        SessionRolesFactory.SessionRoles audience = SessionRolesFactory.createRoles(shared);
        audience.addInputObserver(panel);
        audience.addInputObserver(panel.getIcon());
        audience.reset();
        assertEquals(0x219, shownButtons(root));
        assertFalse(root.findViewById(R.id.controlicon_keyboard).isEnabled());
        audience.setControlOn(true);
        assertEquals(0x2D9, shownButtons(root));
        assertTrue(root.findViewById(R.id.controlicon_keyboard).isEnabled());

        // a meeting the host asked for shares with control, without mute; RDP has no whiteboard
        ServerBean meeting = new ServerBean();
        meeting.setRequestMeeting(true);
        assertTrue(SessionRolesFactory.createRoles(meeting).isHostSharing());
        ServerBean rdp = new ServerBean();
        rdp.setMacRDPType(1);
        SessionRolesFactory.SessionRoles rdpRoles = SessionRolesFactory.createRoles(rdp);
        rdpRoles.addInputObserver(panel.getIcon());
        rdpRoles.reset();
        assertFalse(root.findViewById(R.id.controlicon_wb).isEnabled());
        assertTrue(root.findViewById(R.id.controlicon_keyboard).isEnabled());
    }

    @Test
    public void zoomStaysBetweenFitAndTenfoldAndKeepsTheVideoOnScreen() {
        ZoomControl zoom = new ZoomControl(false);
        zoom.setVideoSize(1280, 720);
        zoom.setSurfaceSize(640, 360);
        ZoomState state = zoom.getState();
        assertEquals(0.5f, state.getZoom(), 0);

        // zooming keeps the point under the fingers in place
        zoom.zoomAt(1f, 100, 100);
        assertEquals(1f, state.getZoom(), 0);
        assertEquals(-100, state.getPanX());
        assertEquals(-100, state.getPanY());
        zoom.zoomAt(50f, 0, 0);
        assertEquals(10f, state.getZoom(), 0);
        zoom.zoomAt(0.1f, 0, 0);
        assertEquals(0.5f, state.getZoom(), 0);

        // at 2x a pan stops where the video's edge meets the screen's
        zoom.zoomAt(2f, 0, 0);
        zoom.pan(10000, -10000);
        assertEquals(640 - 2560, state.getPanX());
        assertEquals(0, state.getPanY());
        assertEquals(1280, state.screenToVideo(640, 0).x, 0);
    }

    @Test
    public void cursorAcceleratesWithSpeedAndStepsOnTurns() {
        CursorAccelerator accelerator = new CursorAccelerator(null);
        accelerator.onTouch(null, event(0, MotionEvent.ACTION_DOWN, 0, 0));
        // the first move turns from rest: a unit step
        accelerator.onTouch(null, event(10, MotionEvent.ACTION_MOVE, 5, 0));
        assertEquals(1f, accelerator.computeAcceleration(1, 2, 5, true), 0);
        // 500 to 1000 px/s: acceleration 0.5 doubles the 10 px move
        accelerator.onTouch(null, event(20, MotionEvent.ACTION_MOVE, 15, 0));
        assertEquals(20f, accelerator.computeAcceleration(1, 2, 10, true), 0.001);
        // slowing down moves as the finger did
        accelerator.onTouch(null, event(40, MotionEvent.ACTION_MOVE, 16, 0));
        assertEquals(1f, accelerator.computeAcceleration(1, 2, 1, true), 0.001);
        // a turn back is a unit step the other way
        accelerator.onTouch(null, event(50, MotionEvent.ACTION_MOVE, 6, 0));
        assertEquals(-1f, accelerator.computeAcceleration(1, 2, -10, true), 0);
    }

    @Test
    public void inputGoesOutAsTheEngineCodes() {
        // a mouse: one code per change of buttons; a release wins over a press, the right button
        // over the middle one
        TouchMouseSupport mouse = new TouchMouseSupport(null);
        int[] buttonSteps = {MotionEvent.BUTTON_PRIMARY, 0, MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_TERTIARY,
                MotionEvent.BUTTON_SECONDARY, MotionEvent.BUTTON_PRIMARY, 0};
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 3;
        at[0].y = 4;
        for (int buttons : buttonSteps) {
            assertTrue(mouse.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, ids, at, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0)));
        }
        assertEquals(Arrays.asList("mouse 5 3 4 0", "mouse 6 3 4 0", "mouse 8 3 4 0", "mouse 15 3 4 0",
                "mouse 9 3 4 0", "mouse 6 3 4 0"), ShadowJNILib.sent);
        ShadowJNILib.sent.clear();

        // Win8 touch: each finger keeps a slot until it lifts, and a freed slot is reused
        PointerTouchListener touch = new PointerTouchListener();
        for (int i = 0; i < 2; i++) {
            ids[i].id = 7 + i;
            at[i].x = 10 * (i + 1);
            at[i].y = 20;
        }
        touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        ids[0].id = 9;
        touch.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(Arrays.asList("mouse 16 10 20 0", "mouse 16 20 20 1", "mouse 17 10 20 0", "mouse 16 10 20 0"),
                ShadowJNILib.sent);
        ShadowJNILib.sent.clear();

        // the wheel packs dx low and dy high, a negative dx kept out of dy
        new InputSender().sendMouseWheel(-1, 2);
        assertEquals(Arrays.asList("mouseX 138 196607 0"), ShadowJNILib.sent);
    }

    private static int pages(Activity activity, boolean win8, SessionRolesFactory.SessionRolesControlCap cap) {
        com.galsario.remote.session.hints.HintsDialog hints = new com.galsario.remote.session.hints.HintsDialog(activity, win8, cap);
        hints.show();
        // as the desktop screen prepares it: with the "show at start" box
        android.os.Bundle args = new android.os.Bundle();
        args.putBoolean("CHKBOX_SHOW", true);
        hints.restoreState(args);
        int count = ((androidx.viewpager.widget.ViewPager) hints.findViewById(R.id.viewpager)).getAdapter().getCount();
        hints.findViewById(R.id.hint_checkbox).performClick();
        hints.findViewById(R.id.hint_button).performClick();
        assertFalse(hints.isShowing());
        return count;
    }

    @Test
    public void hintsShowThePagesOfTheRole() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // gesture, trackpad and tools; Win8 touch and the mode switch for a Win8 computer; gesture
        // and tools for a viewer
        assertEquals(3, pages(activity, false, SessionRolesFactory.SessionRolesControlCap.DEFAULT_HOST_MODE));
        assertEquals(5, pages(activity, true, SessionRolesFactory.SessionRolesControlCap.AUDIENCE_W_CONTROL));
        assertEquals(2, pages(activity, true, SessionRolesFactory.SessionRolesControlCap.AUDIOENCE_WO_CONTROL));
        // unticking "show at start" and closing keeps the hints off
        assertFalse(com.galsario.remote.session.hints.HintsPager.isHintChecked(activity));
    }
}
