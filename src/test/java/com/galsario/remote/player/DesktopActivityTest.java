/*
 * Drives DesktopActivity against ShadowJNILib. ShadowJNILib records what the screen sends in sent,
 * sentCmds and options, and lets a test queue commands, data and status codes for the screen to
 * receive. start first runs a session through ProgressManager as the server list would. It then
 * builds the activity from that session's extras and gives its surfaces a 640 x 360 size, so
 * touches map onto a 1280 x 720 desktop at half size. Replies arrive on the session's reader
 * threads, so tests poll with await while idling the main looper. endSession stops the session and
 * waits for it before destroying the activity, and resultOf calls it directly so one test can run
 * several sessions.
 */
package com.galsario.remote.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.galsario.classroom.R;
import com.galsario.remote.JNILib;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionDataBean;
import com.galsario.remote.progress.ProgressManager;
import com.galsario.remote.session.manager.OtmConsts;
import com.galsario.remote.utils.Common;
import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardTest;
import com.galsario.remote.zoom.ZoomState;
import com.galsario.stubs.ShadowJNILib;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The desktop screen on the engine stand-in, started as the server list and the join page start
 * it, on a 640 x 360 screen showing a 1280 x 720 desktop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class DesktopActivityTest {
    /**
     * Null whenever no activity is built, which tells endSession there is nothing to destroy.
     */
    private ActivityController<DesktopActivity> controller;
    private DesktopActivity activity;
    /**
     * The first child of the content view; touches go to it, and it holds the picture's view and
     * the overlays.
     */
    private ViewGroup screen;

    @Before
    public void clearEngine() {
        // Clears recorded traffic and queued input left over from an earlier test.
        ShadowJNILib.reset();
        // no hints over the screen
        Common.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("HINTCHECK", false).commit();
    }

    /** The session ends as leaving the screen ends it, and its threads with it. */
    @After
    public void endSession() throws Exception {
        // The session must reach state -1 before the activity is torn down, so its threads have
        // ended first.
        ProgressManager.getInstance(RuntimeEnvironment.getApplication()).stopSession();
        await(() -> JNILib.nativeGetSessionST() == -1);
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        // Releases the shared ProgressManager so the next start gets a fresh one.
        ProgressManager.getInstance(RuntimeEnvironment.getApplication()).releaseInstance();
    }

    /** Connects to a computer on the network and opens its desktop, as the server list does. */
    private void start(ServerBean server) throws Exception {
        server.setMacUid("uid-1");
        server.setMacIP("192.168.1.20");
        server.setMacOnline(true);
        Bundle request = new Bundle();
        request.putSerializable(ServerBean.class.getCanonicalName(), server);
        final ProgressManager connection = ProgressManager.getInstance(RuntimeEnvironment.getApplication());
        // Session kind 1 runs on other threads; a non-null end time is the sign that server info
        // and bean can be read.
        connection.startSession(1, request);
        await(() -> connection.getEndTime() != null);
        Bundle extras = new Bundle();
        extras.putSerializable(ServerInfoBean.class.getCanonicalName(), connection.getServerInfo());
        extras.putSerializable(ServerBean.class.getCanonicalName(), connection.getServerBean());
        // The engine session starts before the activity, which setup takes through create, start
        // and resume.
        JNILib.nativeSessionStart();
        controller = Robolectric.buildActivity(DesktopActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DesktopActivity.class).putExtras(extras)).setup();
        activity = controller.get();
        screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // the platform lays the picture's surface out over the screen
        for (int i = 0; i < screen.getChildCount(); i++) {
            // Only SurfaceView children get the call; each registered callback is told of a 640 x
            // 360 surface, the screen size the tests' half-size fit rests on.
            if (screen.getChildAt(i) instanceof SurfaceView) {
                SurfaceHolder holder = ((SurfaceView) screen.getChildAt(i)).getHolder();
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) screen.getChildAt(i)).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceChanged(holder, 0, 640, 360);
                }
            }
        }
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for what the session's reader threads hand to the screen. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Makes up to 500 tries 10 ms apart, about five seconds, and idles the main looper each
        // time so work the reader threads post to it runs; the final call asserts the condition.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(condition.call());
    }

    private void touch(View view, int action, float... xy) {
        // xy holds one x, y pair per pointer, and pointer ids run from 0 in the same order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The coordinates are in the view's own frame, and the event goes straight to
        // dispatchTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Ten milliseconds of main-looper time pass after every event so the gesture handling sees
        // them spaced in time.
        idle(10);
    }

    private void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // 400 ms of main-looper time pass after the up; the asserts read sent only after this.
        idle(400);
    }

    private List<String> mouse() {
        List<String> events = new ArrayList<String>();
        // Keeps only the "mouse " entries but clears the whole sent list, so the next read sees
        // only newer traffic.
        for (String s : ShadowJNILib.sent) {
            if (s.startsWith("mouse ")) events.add(s);
        }
        ShadowJNILib.sent.clear();
        return events;
    }

    private String desktopPoint(int code, float x, float y) {
        ZoomState zoom = ((com.galsario.remote.zoom.ZoomControl) ReflectionHelpers.getField(activity, "zoomControl")).getState();
        // Inverts the zoom: desktop x is (screen x - pan x) / zoom, rounded, and likewise for y.
        // At start the zoom is 0.5 and the pan 0, so (200, 100) gives 400 200.
        return "mouse " + code + " " + Math.round((x - zoom.getPanX()) / zoom.getZoom()) + " "
                + Math.round((y - zoom.getPanY()) / zoom.getZoom()) + " 0";
    }

    @Test
    public void gesturesClickAtTheDesktopPointUnderTheFinger() throws Exception {
        start(new ServerBean());
        assertTrue(activity.findViewById(R.id.controlicon_control).isShown());

        // the whole desktop fits at half size: a tap clicks at twice the screen point
        tap(screen, 200, 100);
        // A tap sends code 5 and then code 6 at the same desktop point: 200 / 0.5 = 400 and 100 /
        // 0.5 = 200.
        assertEquals(Arrays.asList("mouse 5 400 200 0", "mouse 6 400 200 0"), mouse());

        // spreading two fingers zooms in around them, a drag moves the picture; taps follow both
        touch(screen, MotionEvent.ACTION_DOWN, 300, 180);
        // The second pointer goes down at index 1, shifted into the action's pointer-index bits.
        touch(screen, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 180, 340, 180);
        // Each move keeps both fingers on one row at 320 - d and 320 + d; they start 40 pixels
        // apart and end 480 apart, at 80 and 560.
        for (int d = 60; d <= 240; d += 60) {
            touch(screen, MotionEvent.ACTION_MOVE, 320 - d, 180, 320 + d, 180);
        }
        touch(screen, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 180, 560, 180);
        touch(screen, MotionEvent.ACTION_UP, 80, 180);
        idle(400);
        // Discards whatever the pinch sent, so only the next tap is compared.
        mouse();
        tap(screen, 200, 100);
        List<String> zoomed = mouse();
        // desktopPoint reads the zoom state after the pinch, so the expected point follows
        // whatever zoom and pan the pinch reached.
        assertEquals(Arrays.asList(desktopPoint(5, 200, 100), desktopPoint(6, 200, 100)), zoomed);

        touch(screen, MotionEvent.ACTION_DOWN, 300, 200);
        for (int y = 220; y <= 300; y += 20) {
            touch(screen, MotionEvent.ACTION_MOVE, 250, y);
        }
        touch(screen, MotionEvent.ACTION_UP, 250, 300);
        // A one-finger drag of 100 pixels pans the picture and sends no mouse event.
        assertEquals(0, mouse().size());
        tap(screen, 200, 100);
        List<String> moved = mouse();
        assertEquals(Arrays.asList(desktopPoint(5, 200, 100), desktopPoint(6, 200, 100)), moved);
        // The same screen point now lands on a different desktop point, which shows the drag
        // changed the pan.
        assertFalse(moved.equals(zoomed));
    }

    @Test
    public void trackpadSwipeMovesTheCursorAndTapClicksThere() throws Exception {
        start(new ServerBean());
        // The control icon opens the panel, and the panel's trackpad button shows the pad.
        activity.findViewById(R.id.controlicon_control).performClick();
        idle(0);
        activity.findViewById(R.id.controlpanel_trackpad).performClick();
        idle(0);
        View pad = activity.findViewById(R.id.trackpad_pad);
        assertTrue(pad.isShown());
        // Drops whatever opening the panel sent.
        ShadowJNILib.sent.clear();

        // the cursor starts in the middle of the screen and follows the finger, faster when quick
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        for (int x = 120; x <= 200; x += 20) {
            touch(pad, MotionEvent.ACTION_MOVE, x, 100);
        }
        touch(pad, MotionEvent.ACTION_UP, 200, 100);
        idle(400);
        tap(pad, 150, 150);
        List<String> sent = mouse();
        // The last three entries are the final cursor move, code 10, followed by the tap's codes 5
        // and 6.
        String last = sent.get(sent.size() - 3);
        // y stays at 360, the middle of 720, because the swipe was horizontal.
        assertTrue(last, last.startsWith("mouse 10 ") && last.endsWith(" 360 0"));
        int x = Integer.parseInt(last.split(" ")[2]);
        // The finger moved 100 screen pixels, and the cursor must end past x = 800.
        assertTrue(last, x > 640 + 2 * 80);
        // The tap on the pad clicks at the cursor's point, not at the point under the finger,
        // which would be 300 300.
        assertEquals(Arrays.asList("mouse 5 " + x + " 360 0", "mouse 6 " + x + " 360 0"), sent.subList(sent.size() - 2, sent.size()));
    }

    @Test
    public void keysTypedOnTheSoftKeyboardReachTheDesktop() throws Exception {
        start(new ServerBean());
        activity.findViewById(R.id.controlicon_keyboard).performClick();
        idle(0);
        // The keyboard icon must bring up the soft input.
        assertTrue(shadowOf((android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // The input connection is taken from the screen view, as an input method would take it.
        InputConnection input = screen.onCreateInputConnection(new EditorInfo());
        ShadowJNILib.sent.clear();

        // text goes as characters; with Ctrl latched on the hot-key bar a letter goes as its key
        input.commitText("\u00e9", 1);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.hotkey_keys)).getChildAt(2)).getChildAt(0).performClick();
        // Ctrl was latched by the hot-key click just above, so "c" goes as key presses.
        input.commitText("c", 1);
        input.sendKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        input.deleteSurroundingText(1, 0);
        // é goes as one "key 64" entry carrying its code point, 233. The latched Ctrl then wraps
        // c: 113 (KEYCODE_CTRL_LEFT) with 1, 31 (KEYCODE_C) with 1 and then 2, and 113 with 2, and
        // Ctrl is not applied again. Enter, passed only as a down event, gives just "key 1 66".
        // Deleting one character before the cursor gives 67 (KEYCODE_DEL) with 1 and then 2.
        assertEquals(Arrays.asList("key 64 233 -1", "key 1 113 -1", "key 1 31 -1", "key 2 31 -1", "key 2 113 -1",
                "key 1 66 -1", "key 1 67 -1", "key 2 67 -1"), ShadowJNILib.sent);
    }

    @Test
    public void streamerShowsTheKeyboardAndSharesTheClipboard() throws Exception {
        // With auto popup on, a focus report from the desktop shows the hot-key bar.
        Common.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("SP_KEY_AUTO_POPUP_KEYBOARD", true).commit();
        start(new ServerBean());
        final View hotkeys = activity.findViewById(R.id.hotkey_keys);

        // a text field on the desktop takes and loses the focus
        SessionCmdBean show = new SessionCmdBean();
        // Type 16 with wparam 1 shows the bar; the same type with wparam left unset hides it.
        show.setMsgType((short) 16);
        show.setWparam(1);
        ShadowJNILib.queueCmd(show);
        await(() -> hotkeys.isShown());
        SessionCmdBean hide = new SessionCmdBean();
        hide.setMsgType((short) 16);
        ShadowJNILib.queueCmd(hide);
        await(() -> !hotkeys.isShown());

        // text copied on the desktop comes after a 136-byte header, padded with NULs
        byte[] text = "Grüße".getBytes(StandardCharsets.UTF_8);
        // The header is filled with non-NUL bytes, so the clipboard can equal the text alone only
        // if exactly 136 bytes are skipped.
        byte[] header = new byte[136];
        for (int i = 0; i < header.length; i += 2) {
            header[i] = (byte) 0xC3;
            header[i + 1] = (byte) 0xA9;
        }
        SessionDataBean data = new SessionDataBean();
        data.setMsgType(253);
        // copyOf pads with zeros, giving 136 header bytes, the 7 UTF-8 bytes of the text and 4
        // NULs: 147 in all.
        data.setData(Arrays.copyOf(header, 136 + text.length + 4));
        System.arraycopy(text, 0, data.getData(), 136, text.length);
        // datasize is set by reflection to the full 147 bytes.
        ReflectionHelpers.setField(data, "datasize", data.getData().length);
        ShadowJNILib.queueData(data);
        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        await(() -> "Grüße".equals(String.valueOf(clipboard.getText())));

        // text copied on the device goes to the desktop when the screen comes back
        clipboard.setText("from the tablet");
        // Pausing and resuming sends the device clipboard as "clipboard " followed by its text.
        controller.pause().resume();
        assertTrue(ShadowJNILib.sent.contains("clipboard from the tablet"));
    }

    private int resultOf(ServerBean server, int status) throws Exception {
        start(server);
        // The queued status ends the session; the screen finishes and hands the status back as
        // exit_code.
        ShadowJNILib.queueStatus(status);
        await(() -> activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(status, result.getIntExtra("exit_code", 0));
        int code = shadowOf(activity).getResultCode();
        // Ends the session here so the caller can start another one in the same test.
        endSession();
        return code;
    }

    @Test
    public void endOfTheSessionGivesItsResult() throws Exception {
        // a dropped connection is lost (1), but ends an RDP session plainly (0); a paused session is
        // retried (2) and a user switch asks for the password (3)
        assertEquals(1, resultOf(new ServerBean(), -2));
        ServerBean rdp = new ServerBean();
        rdp.setMacRDPType(1);
        assertEquals(0, resultOf(rdp, -2));
        assertEquals(2, resultOf(new ServerBean(), -3));
        assertEquals(3, resultOf(new ServerBean(), -4));

        // Back closes the keyboard, then the panel, then asks whether to disconnect
        ServerBean meeting = new ServerBean();
        meeting.setIsMeeting(false);
        meeting.setRequestMeeting(true);
        start(meeting);
        activity.findViewById(R.id.controlicon_keyboard).performClick();
        activity.findViewById(R.id.controlicon_control).performClick();
        idle(0);
        // The first Back closes the keyboard and the second closes the panel; neither raises a
        // dialog.
        activity.onBackPressed();
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        activity.onBackPressed();
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.session_quit_message), shadowOf(quit).getMessage().toString());
        // The negative button keeps the session open for the next step.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);

        // stopping the sharing asks its own question, and its OK stops the meeting and leaves
        activity.findViewById(R.id.session_manager_stop_btn).performClick();
        idle(0);
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.session_stop_sharing_message), shadowOf(stop).getMessage().toString());
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The OK sends "otm stop", and the screen finishes with RESULT_CANCELED while the session
        // state reaches -1.
        assertTrue(ShadowJNILib.sent.contains("otm stop"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        await(() -> JNILib.nativeGetSessionST() == -1);
    }

    @Test
    public void engineRenderTypeChoosesTheRenderer() throws Exception {
        // canvas, native window and MediaCodec (GL needs a GL thread, which this host lacks); an
        // unknown type is refused
        Class<?>[] views = {SurfaceView.class, TextureView.class, TextureView.class};
        int[] types = {1, 3, 4};
        for (int i = 0; i < types.length; i++) {
            // Option 0 sets the render type before start; the picture's view is the screen's
            // second child.
            JNILib.nativeSetOption(0, types[i]);
            start(new ServerBean());
            assertTrue(views[i].isInstance(screen.getChildAt(1)));
            endSession();
        }
        // Type 7 makes start throw IllegalArgumentException, and controller is cleared so
        // endSession has nothing to destroy.
        JNILib.nativeSetOption(0, 7);
        try {
            start(new ServerBean());
            throw new AssertionError("render type 7 accepted");
        } catch (IllegalArgumentException expected) {
            controller = null;
        }
    }

    @Test
    public void hostSeesWhoJoinsAndHandsThemControl() throws Exception {
        ServerBean meeting = new ServerBean();
        meeting.setIsMeeting(false);
        meeting.setRequestMeeting(true);
        start(meeting);
        // A meeting request sends "otm start" while the session starts.
        assertTrue(ShadowJNILib.sent.contains("otm start"));

        // a student with sound joins: a 32-byte name, the id and the features
        byte[] res = new byte[52];
        System.arraycopy("Ann".getBytes(StandardCharsets.UTF_8), 0, res, 0, 3);
        // After the NUL-padded 32-byte name, byte 32 holds 3 and the four bytes from 33 hold 4.
        res[32] = 3;
        System.arraycopy(com.galsario.remote.utils.TypeConversion.intToBytes(4), 0, res, 33, 4);
        SessionCmdBean joined = new SessionCmdBean();
        joined.setMsgType((short) 70);
        joined.setWparam(6);
        joined.setLparam(1);
        joined.setRes(res);
        ShadowJNILib.queueCmd(joined);
        final android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.session_manager_participants);
        // The list fills once a reader thread hands the command to the screen.
        await(() -> list.getAdapter().getCount() == 1);
        com.galsario.remote.session.manager.ParticipantListAdapter.Participant ann =
                (com.galsario.remote.session.manager.ParticipantListAdapter.Participant) list.getAdapter().getItem(0);
        assertEquals("Ann", ann.getName());

        // handing over the control sends the id in the top byte and control and sound below
        list.getAdapter().getView(0, null, list).findViewById(R.id.session_manager_control).performClick();
        // The value is 3 << 24 | 6, which is 50331654: 3, the byte at res[32], in the top byte and
        // 6 below it.
        assertTrue(ShadowJNILib.sent.contains("option 28 " + (3 << 24 | 6)));

        // asking for a request code sends 1 as the button turns on
        View rqcode = activity.findViewById(R.id.session_manager_rqcode_btn);
        rqcode.performClick();
        // The button turns on and option 27 is set to 1.
        assertTrue(rqcode.isActivated());
        assertEquals(1, (int) ShadowJNILib.options.get(27));
    }

    @Test
    public void whiteboardNamesSomeoneElseAnnotatingAndClearsWhenTheyStop() throws Exception {
        start(new ServerBean());
        activity.findViewById(R.id.controlicon_wb).performClick();
        idle(0);
        ShadowJNILib.queueCmd(WhiteboardTest.cmd(0, 0x15, 0, 1, WhiteboardTest.authAck(2, 0)));
        ShadowJNILib.queueCmd(WhiteboardTest.cmd(0, 0x15, 1, 1, WhiteboardTest.authAck(2, 0)));
        // Waits until the screen has answered the two acknowledgements with a plugin 16 command
        // carrying wparam 2.
        await(() -> ShadowJNILib.sentCmds.stream().anyMatch(c -> c.getPluginId() == 16 && c.getWparam() == 2));
        ShadowJNILib.queueCmd(WhiteboardTest.cmd(16, 1, 0x8000, 0, WhiteboardTest.mode(1, 0, 0, 1)));
        // The canvas's parent is the view that shows or hides.
        final View canvas = (View) activity.findViewById(R.id.wb_canvas).getParent();
        await(() -> canvas.isShown());

        // the streamer names who annotates in its 52-byte, NUL-padded payload
        byte[] ann = Arrays.copyOf("Ann".getBytes(StandardCharsets.UTF_8), 52);
        ShadowJNILib.queueCmd(WhiteboardTest.cmd(0, 70, OtmConsts.OTM_CLIENT_CONTROL_ENUM.OTM_CONTROL_WB_STATE.ordinal(), 1, ann));
        // The name label is the screen's last child.
        final android.widget.TextView name = (android.widget.TextView) screen.getChildAt(screen.getChildCount() - 1);
        await(() -> name.isShown());
        assertEquals("Ann is annotating", name.getText().toString());
        // While someone else annotates, the local canvas is hidden.
        assertFalse(canvas.isShown());

        // lparam 0 with no payload clears the name.
        ShadowJNILib.queueCmd(WhiteboardTest.cmd(0, 70, OtmConsts.OTM_CLIENT_CONTROL_ENUM.OTM_CONTROL_WB_STATE.ordinal(), 0, null));
        await(() -> !name.isShown());
        ShadowJNILib.sentCmds.clear();
        activity.findViewById(R.id.controlicon_wb).performClick();
        idle(0);
        // Clicking the whiteboard icon again then sends exactly one command, a mode with state 1.
        assertEquals(1, ShadowJNILib.sentCmds.size());
        assertEquals(1, new WBConsts.ModeParam(ShadowJNILib.sentCmds.get(0)).state);
    }

    @Test
    public void idleSessionWarnsAndThenEnds() throws Exception {
        // session_idle set to 1 gives a one-minute limit, which the hint text names as "1
        // minutes".
        Common.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("session_idle", 1).commit();
        start(new ServerBean());
        // A minute with no input brings up the hint.
        idle(60000);
        android.widget.TextView hint = (android.widget.TextView) activity.findViewById(R.id.idle_hint_text);
        assertTrue(hint.isShown());
        assertTrue(hint.getText().toString().contains("1 minutes"));
        // a touch puts the end off
        activity.onUserInteraction();
        idle(0);
        assertFalse(hint.isShown());
        // After the touch, 70 more seconds with no input finish the screen with result code 5.
        idle(60000 + 10000);
        assertTrue(activity.isFinishing());
        assertEquals(5, shadowOf(activity).getResultCode());
    }
}
