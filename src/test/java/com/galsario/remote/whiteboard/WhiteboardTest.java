/*
 * Exercises WhiteboardRoot with running command and data receiver threads. Commands queued through
 * ShadowJNILib.queueCmd reach the handlers WhiteboardRoot registered, and what the whiteboard
 * sends lands in ShadowJNILib's sentCmds, sent and options. Messages posted to the bound handler
 * are copied into messages, and await() polls these while idling the main looper, because replies
 * arrive on receiver threads. Each test calls pause(), which sends the auth check. It then answers
 * with two auth acks and a mode report, in that order, before the toolbar becomes active.
 */
package com.galsario.remote.whiteboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionDataBean;
import com.galsario.remote.session.receiver.CmdMessageReceiver;
import com.galsario.remote.session.receiver.DataMessageReceiver;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.stubs.ShadowJNILib;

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

/**
 * The whiteboard attached as DesktopActivity attaches it, talking to the engine stand-in through
 * a running command receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardTest {
    private Activity activity;
    private RelativeLayout surface;
    private RelativeLayout overlay;
    private View annotationButton;
    private WhiteboardDrawer drawer;
    private ZoomControl zoomControl;
    private ServerInfoBean serverInfo;
    private WhiteboardRoot root;
    /**
     * Copies are kept because Android recycles a Message once handleMessage returns, which would
     * lose its what and obj.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };
    /**
     * Started in attach and interrupted and joined in stop, so no receiver thread outlives its
     * test.
     */
    private final CmdMessageReceiver cmdReceiver = new CmdMessageReceiver();
    private final DataMessageReceiver dataReceiver = new DataMessageReceiver();

    @Before
    public void attach() {
        // ShadowJNILib's records and queues are static, so they are cleared before each test.
        ShadowJNILib.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The overlay sits inside surface and holds a view with the annotation button id; the
        // whiteboard marks that view activated while it is active.
        surface = new RelativeLayout(activity);
        overlay = new RelativeLayout(activity);
        surface.addView(overlay);
        annotationButton = new View(activity);
        annotationButton.setId(R.id.controlicon_wb);
        overlay.addView(annotationButton);
        activity.setContentView(surface);
        drawer = new WhiteboardDrawer();
        drawer.attach(surface);
        zoomControl = new ZoomControl(false);
        // Surface, video and serverInfo are all 800x600, so zoom is 1 and touch points map to the
        // same video coordinates. That is why the drag's mouse codes carry the screen x and y
        // unchanged.
        zoomControl.setSurfaceSize(800, 600);
        zoomControl.setVideoSize(800, 600);
        serverInfo = new ServerInfoBean();
        serverInfo.mVersion = 33948928;
        serverInfo.mWidth = 800;
        serverInfo.mHeight = 600;
        // Handlers are registered before the receivers start, so the first delivered command
        // already finds them.
        root = newRoot();
        root.registerCmdHandlers(cmdReceiver);
        root.registerDataHandlers(dataReceiver);
        cmdReceiver.start();
        dataReceiver.start();
    }

    /**
     * keepsItsStateAcrossRotation calls this a second time to build the root that restores the
     * saved bundle.
     */
    private WhiteboardRoot newRoot() {
        WhiteboardRoot wb = new WhiteboardRoot();
        wb.attach(surface, overlay, drawer, serverInfo, zoomControl, true);
        wb.bindHandler(handler);
        return wb;
    }

    @After
    public void stop() throws InterruptedException {
        // Interrupting ends each receiver's loop, and join waits for the thread to finish before
        // the next test resets ShadowJNILib.
        cmdReceiver.interrupt();
        dataReceiver.interrupt();
        cmdReceiver.join();
        dataReceiver.join();
    }

    /**
     * Builds a command bean; res is set only when one is given, so passing null leaves the bean's
     * default payload.
     */
    public static SessionCmdBean cmd(int plugin, int msgType, int wparam, int lparam, byte[] res) {
        SessionCmdBean bean = new SessionCmdBean();
        bean.setPluginId((short) plugin);
        bean.setMsgType((short) msgType);
        bean.setWparam(wparam);
        bean.setLparam(lparam);
        if (res != null) {
            bean.setRes(res);
        }
        return bean;
    }

    /**
     * Only status and errorCode are set. start() answers both acks with status 2 and error 0,
     * while handshakeErrorsReachTheActivity uses status 1 with different codes to get different
     * messages.
     */
    public static byte[] authAck(int status, int errorCode) {
        WBConsts.AuthAck ack = new WBConsts.AuthAck();
        ack.status = status;
        ack.errorCode = errorCode;
        return ack.toBytes();
    }

    /**
     * Each value is narrowed to a byte, and ext0 goes into ext[0]. start() reports state 1 with
     * ext0 1; state 1 with ext0 0, or state 0 with ext0 1, does not activate the whiteboard.
     */
    public static byte[] mode(int state, int mode, int option, int ext0) {
        WBConsts.ModeParam param = new WBConsts.ModeParam();
        param.state = (byte) state;
        param.mode = (byte) mode;
        param.option = (byte) option;
        param.ext[0] = (byte) ext0;
        return param.toBytes();
    }

    /** Runs the main looper until the condition holds, while the receiver works. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Five-second wall-clock deadline. The looper is idled before every check so that posts
        // from receiver threads run, and the 10 ms sleep lets those threads progress. A timeout
        // fails through assertTrue.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Waits until any message copied so far has the given what; earlier messages also count unless
     * the test clears the list.
     */
    private void awaitMessage(final int what) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return whats().contains(what);
            }
        });
    }

    private List<Integer> whats() {
        List<Integer> whats = new ArrayList<Integer>();
        for (Message msg : messages) {
            whats.add(msg.what);
        }
        return whats;
    }

    /** The last whiteboard command (plugin 16) sent with this wparam, or null. */
    private static SessionCmdBean lastSent(int wparam) {
        // Scans every whiteboard command sent and keeps the latest match, so after several sends
        // the newest draw or mode command is returned.
        SessionCmdBean found = null;
        for (SessionCmdBean bean : ShadowJNILib.sentCmds) {
            if (bean.getPluginId() == 16 && bean.getMsgType() == 1 && bean.getWparam() == wparam) {
                found = bean;
            }
        }
        return found;
    }

    /**
     * Matches on plugin, wparam and lparam with any message type. It is used to wait for the
     * whiteboard's reply to a queued ack.
     */
    private void awaitSent(final int plugin, final int wparam, final int lparam) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (SessionCmdBean bean : ShadowJNILib.sentCmds) {
                    if (bean.getPluginId() == plugin && bean.getWparam() == wparam && bean.getLparam() == lparam) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private View view(int id) {
        return surface.findViewById(id);
    }

    /**
     * Idles before the click so pending posts, such as a menu dismissal, have run, and idles after
     * so the click's own posts have run too.
     */
    private void click(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View menu() {
        // Takes the latest PopupWindow Robolectric recorded for the application and requires it to
        // be showing. Calling it right after a tool click therefore also checks that the click
        // opened a menu.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /**
     * Trace: pause sends the check; acks with wparam 0 and then wparam 1, both with status 2, lead
     * to whiteboard command wparam 2 with lparam 1. The mode report 0x8000 with state 1 and ext0 1
     * then posts 601, at which point the toolbar is active.
     */
    private void start() throws Exception {
        root.pause();
        ShadowJNILib.queueCmd(cmd(0, 0x15, 0, 1, authAck(2, 0)));
        ShadowJNILib.queueCmd(cmd(0, 0x15, 1, 1, authAck(2, 0)));
        awaitSent(16, 2, 1);
        ShadowJNILib.queueCmd(cmd(16, 1, 0x8000, 0, mode(1, 0, 0, 1)));
        awaitMessage(601);
    }

    private void drag(float... xy) {
        // Touches go to the canvas's parent, which is measured and laid out at 800x600 here
        // because nothing else lays it out. The first x,y pair becomes DOWN, the last becomes UP,
        // and any in between become MOVEs.
        View wb = (View) view(R.id.wb_canvas).getParent();
        wb.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        wb.layout(0, 0, 800, 600);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            wb.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
        }
    }

    @Test
    public void startWalksTheHandshakeToTheToolbarAndThePenDrawsInItsColourAndSize() throws Exception {
        // Before any reply, the auth check is the first command sent, and it carries capability 2;
        // the whiteboard is not yet active.
        root.pause();
        SessionCmdBean check = ShadowJNILib.sentCmds.get(0);
        assertEquals(0, check.getPluginId());
        assertEquals(21, check.getMsgType());
        assertEquals(0, check.getWparam());
        assertEquals(2, new WBConsts.AuthAck(check).capability);
        assertFalse(root.isActive());

        ShadowJNILib.queueCmd(cmd(0, 0x15, 0, 1, authAck(2, 0)));
        awaitSent(0, 1, 1);
        ShadowJNILib.queueCmd(cmd(0, 0x15, 1, 1, authAck(2, 0)));
        awaitSent(16, 2, 1);
        // The mode command the whiteboard sent with wparam 0 asks for state 1.
        assertEquals(1, new WBConsts.ModeParam(lastSent(0)).state);
        ShadowJNILib.queueCmd(cmd(16, 1, 0x8000, 0, mode(1, 0, 0, 1)));
        awaitMessage(601);
        assertTrue(root.isActive());
        assertEquals(View.VISIBLE, view(R.id.wb_toolbar).getVisibility());
        assertTrue(view(R.id.wb_toolbar_pen).isSelected());
        assertTrue(annotationButton.isActivated());
        assertEquals(R.drawable.wb_toolbar_pen_black_selector,
                shadowOf(((ImageView) view(R.id.wb_minimizedToolbar_lastPicked)).getDrawable()).getCreatedFromResId());

        // Opening the pen menu, picking red and setting the size bar to 10, then closing the menu
        // applies the pen. The last draw command carries lparam 2, the bytes 32 0 at offset 4 for
        // the size, and the red colour bytes at offset 8, matching DrawInfo's layout.
        click(R.id.wb_toolbar_pen);
        menu().findViewWithTag("red").performClick();
        ((SeekBar) menu().findViewById(R.id.wb_menu_pen_sizeBar)).setProgress(10);
        click(R.id.wb_toolbar_pen);
        assertEquals(R.drawable.wb_toolbar_pen_red_selector,
                shadowOf(((ImageView) view(R.id.wb_toolbar_pen)).getDrawable()).getCreatedFromResId());
        SessionCmdBean draw = lastSent(1);
        assertEquals(2, draw.getLparam());
        byte[] res = draw.getRes();
        assertArrayEquals(new byte[] {32, 0}, Arrays.copyOfRange(res, 4, 6));
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xf4, 0x43, 0x36}, Arrays.copyOfRange(res, 8, 12));

        // The points make DOWN 100,100, MOVE 160,100, MOVE 200,120 and UP 200,120. The recorded
        // codes start at the first move, so the down sends nothing and the up repeats the last
        // point.
        drag(100, 100, 160, 100, 200, 120, 200, 120);
        assertEquals(Arrays.asList("mouse 5 160 100 0", "mouse 10 200 120 0", "mouse 6 200 120 0"), ShadowJNILib.sent);

        // resume ends annotation: a mode command with state 0 is sent, the canvas is hidden and
        // option 14 goes back to 0.
        root.resume();
        assertFalse(root.isActive());
        assertFalse(annotationButton.isActivated());
        assertEquals(0, new WBConsts.ModeParam(lastSent(0)).state);
        assertEquals(View.GONE, ((View) view(R.id.wb_canvas).getParent()).getVisibility());
        assertEquals(Integer.valueOf(0), ShadowJNILib.options.get(14));
    }

    @Test
    public void handshakeErrorsReachTheActivity() throws Exception {
        root.pause();
        ShadowJNILib.queueCmd(cmd(0, 0x15, 0, 1, authAck(1, 132)));
        awaitMessage(605);
        ShadowJNILib.queueCmd(cmd(0, 0x15, 0, 1, authAck(1, 7)));
        awaitMessage(602);
        ShadowJNILib.queueCmd(cmd(0, 0x15, 1, 1, authAck(0, 0)));
        awaitMessage(606);
        ShadowJNILib.queueCmd(cmd(16, 1, 0x8000, 0, mode(1, 0, 0, 0)));
        awaitMessage(110);
        messages.clear();
        ShadowJNILib.queueCmd(cmd(16, 1, 0x8000, 0, mode(0, 0, 0, 1)));
        awaitMessage(110);
        assertFalse(whats().contains(601));
        assertFalse(root.isActive());
    }

    /** Opening and closing a tool's menu applies the tool: its draw command and mode. */
    private SessionCmdBean pick(int toolId) {
        click(toolId);
        click(toolId);
        return lastSent(1);
    }

    @Test
    public void eachToolSendsItsDrawMode() throws Exception {
        start();
        assertEquals(2, pick(R.id.wb_toolbar_pen).getLparam());
        assertEquals(1, pick(R.id.wb_toolbar_highlighter).getLparam());
        assertEquals(0, pick(R.id.wb_toolbar_eraser).getLparam());
        assertEquals(5, pick(R.id.wb_toolbar_text).getLparam());

        click(R.id.wb_toolbar_shape);
        menu().findViewWithTag("ARROW").performClick();
        click(R.id.wb_toolbar_shape);
        SessionCmdBean arrow = lastSent(1);
        assertEquals(7, arrow.getLparam());
        assertEquals(2, arrow.getRes()[2]);
        click(R.id.wb_toolbar_shape);
        menu().findViewWithTag("ICON").performClick();
        menu().findViewWithTag("smile").performClick();
        menu().findViewById(R.id.wb_menu_shape_dash).performClick();
        click(R.id.wb_toolbar_shape);
        SessionCmdBean stamp = lastSent(1);
        assertEquals(6, stamp.getLparam());
        assertEquals(WBConsts.DRAW_SUBTYPE_STAMP_ENUM.DRAW_SUBTYPE_STAMP_SMILE.ordinal(), stamp.getRes()[2]);
        assertEquals(0, stamp.getRes()[6]);

        click(R.id.wb_toolbar_laser);
        assertEquals(9, lastSent(1).getLparam());
        assertTrue(view(R.id.wb_toolbar_laser).isSelected());
    }

    @Test
    public void toolbarActionsSendTheirCommands() throws Exception {
        start();
        int[][] actions = {
                // view, wparam, lparam
                {R.id.wb_toolbar_undo, 17, 1}, {R.id.wb_toolbar_redo, 17, 2},
                {R.id.wb_toolbar_snapshot, 18, 1}, {R.id.wb_toolbar_gallery, 0, 2},
                {R.id.wb_toolbar_flipchart, 0, 1}, {R.id.wb_toolbar_rec, 21, 1},
                {R.id.wb_nav_pre_page, 16, 2}, {R.id.wb_nav_next_page, 16, 3},
                {R.id.wb_flipchart_list_switch, 0, 1}};
        for (int[] action : actions) {
            ShadowJNILib.sentCmds.clear();
            click(action[0]);
            assertNotNull("view " + action[0], lastSent(action[1]));
            assertEquals(action[2], lastSent(action[1]).getLparam());
        }

        click(R.id.wb_toolbar_pageNavigation);
        assertEquals(View.VISIBLE, view(R.id.wb_nav_widget).getVisibility());
        assertTrue(view(R.id.wb_toolbar_pageNavigation).isActivated());

        // The screen-effect mask sends lparam 4 on wparam 0, erase-all sends wparam 19 with lparam
        // 1, and the autoclear toggle sends wparam 2 with lparam 0. Help posts 603 and exit posts
        // 110.
        click(R.id.wb_toolbar_screenEffect);
        menu().findViewById(R.id.wb_tool_se_mask).performClick();
        assertEquals(4, lastSent(0).getLparam());

        click(R.id.wb_toolbar_eraser);
        menu().findViewById(R.id.wb_menu_eraser_all).performClick();
        assertEquals(1, lastSent(19).getLparam());
        click(R.id.wb_toolbar_eraser);

        click(R.id.wb_toolbar_setting);
        menu().findViewById(R.id.wb_setting_autoclear_text).performClick();
        assertEquals(0, lastSent(2).getLparam());
        menu().findViewById(R.id.wb_setting_help_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(whats().contains(603));

        click(R.id.wb_toolbar_minimize);
        assertEquals(View.VISIBLE, view(R.id.wb_minimized_toolbar).getVisibility());
        assertEquals(View.GONE, view(R.id.wb_toolbar).getVisibility());
        click(R.id.wb_minimizedToolbar_maximize);
        assertEquals(View.VISIBLE, view(R.id.wb_toolbar).getVisibility());

        click(R.id.wb_toolbar_exit);
        assertTrue(whats().contains(110));
    }

    @Test
    public void followsTheStreamersModeUndoRedoPagesAndRecording() throws Exception {
        start();
        ShadowJNILib.queueCmd(cmd(16, 1, 0x0011, 0, new byte[] {1, 0, 0, 0, 0, 0, 0, 0}));
        ShadowJNILib.queueCmd(cmd(16, 1, 0x0010, 1, null));
        ShadowJNILib.queueCmd(cmd(16, 1, 0, 2, mode(1, 1, 3, 0)));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return view(R.id.wb_gallery_readonly_toolbar).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(view(R.id.wb_toolbar_undo).isEnabled());
        assertFalse(view(R.id.wb_toolbar_redo).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.wb_nav_widget).getVisibility());
        assertEquals(View.GONE, view(R.id.wb_toolbar).getVisibility());

        ShadowJNILib.queueCmd(cmd(16, 1, 0, 2, mode(1, 1, 2, 0)));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return view(R.id.wb_toolbar_save_gallery_edit).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, view(R.id.wb_toolbar).getVisibility());

        // Recording error code 2 posts 608, whose obj is the no-space text. 0xEFFD followed by a
        // data packet from plugin 16 posts 604 and later sets option 14 to 1.
        ShadowJNILib.queueCmd(cmd(16, 1, 0x8015, 0, new byte[] {0, 0, 0, 0, 2, 0, 0, 0}));
        awaitMessage(608);
        assertEquals(activity.getString(R.string.wb_err_recording_no_space), messages.get(whats().indexOf(608)).obj);

        ShadowJNILib.queueCmd(cmd(16, 1, 0xEFFD, 1, null));
        SessionDataBean page = new SessionDataBean();
        page.setPluginId(16);
        page.setMsgType(1);
        ShadowJNILib.queueData(page);
        awaitMessage(604);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return Integer.valueOf(1).equals(ShadowJNILib.options.get(14));
            }
        });
    }

    @Test
    public void keepsItsStateAcrossRotation() throws Exception {
        start();
        pick(R.id.wb_toolbar_text);
        click(R.id.wb_toolbar_pageNavigation);
        ShadowJNILib.queueCmd(cmd(16, 1, 0x0011, 0, new byte[] {1, 0, 0, 0, 0, 0, 0, 0}));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !view(R.id.wb_toolbar_redo).isEnabled();
            }
        });
        Bundle state = new Bundle();
        root.saveState(state);

        surface.removeAllViews();
        surface.addView(overlay);
        WhiteboardRoot restored = newRoot();
        restored.restoreState(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(restored.isActive());
        assertEquals(View.VISIBLE, view(R.id.wb_toolbar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.wb_nav_widget).getVisibility());
        assertTrue(view(R.id.wb_toolbar_undo).isEnabled());
        assertFalse(view(R.id.wb_toolbar_redo).isEnabled());
        assertTrue(view(R.id.wb_toolbar_text).isSelected());
    }
}
