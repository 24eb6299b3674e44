package com.galsario.remote.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galsario.classroom.R;
import com.galsario.remote.JNILib;
import com.galsario.remote.RemoteApp;
import com.galsario.remote.SessionContext;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.bean.SettingsBean;
import com.galsario.remote.bean.SessionCmdBean;
import com.galsario.remote.bean.SessionDataBean;
import com.galsario.remote.dialog.NoticeDialog;
import com.galsario.remote.hotkey.CursorPositionNotifier;
import com.galsario.remote.hotkey.Softkeyboard;
import com.galsario.remote.policy.ProductPolicy;
import com.galsario.remote.progress.ProgressManager;
import com.galsario.remote.session.ControlPanel;
import com.galsario.remote.session.SessionRolesFactory;
import com.galsario.remote.session.hints.HintsDialog;
import com.galsario.remote.session.hints.HintsPager;
import com.galsario.remote.session.hints.TouchModeHintDialog;
import com.galsario.remote.session.manager.OtmConsts;
import com.galsario.remote.session.manager.ParticipantListAdapter;
import com.galsario.remote.session.manager.SessionManagerPanel;
import com.galsario.remote.session.receiver.CmdMessageReceiver;
import com.galsario.remote.session.receiver.DataMessageReceiver;
import com.galsario.remote.session.support.GenericMotionSupport;
import com.galsario.remote.session.support.NavigationKeySupport;
import com.galsario.remote.session.support.RepeatTimer;
import com.galsario.remote.session.support.TrackballSupport;
import com.galsario.remote.session.trackpad.Trackpad;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.IrisMsgConsts;
import com.galsario.remote.utils.StToastBuilder;
import com.galsario.remote.utils.ThreadHelper;
import com.galsario.remote.utils.ViewUtil;
import com.galsario.remote.whiteboard.WBConsts;
import com.galsario.remote.whiteboard.WhiteboardDrawer;
import com.galsario.remote.whiteboard.WhiteboardRoot;
import com.galsario.remote.whiteboard.dialog.HelpPagerDialog;
import com.galsario.remote.whiteboard.dialog.WhiteboardProgressDialog;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopActivity extends FragmentActivity {

    private static final int DIALOG_QUIT = 100;
    private static final int DIALOG_GESTURE_PAGE = 101;
    private static final int DIALOG_NETWORK = 103;
    private static final int DIALOG_GESTURE_TOAST = 104;
    public static final int EXIT_RESULT_NORMAL = 1;
    public static final int EXIT_RESULT_RETRY = 2;
    public static final int EXIT_RESULT_ALT = 3;
    public static final int EXIT_RESULT_NOTICE = 4;
    public static final int EXIT_RESULT_TIMEOUT = 5;
    private static final Logger LOG = LoggerFactory.getLogger("ST-View");
    private static final int DIALOG_ONSCREEN_GRAB = 105;
    // dialog for whiteboard
    private static final int DIALOG_WB_PROGRESS = 300;
    private static final int DIALOG_WB_ERROR = 302;
    private static final int DIALOG_WB_UPGRADE = 303;
    private static final int DIALOG_WB_UPGRADE_PROMPT = 304;
    private static final int DIALOG_WB_RECORDING_ERROR = 305;
    private static Timer timer = null;
    private ServerInfoBean serverInfo;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean paused = false;
    private int exitCode = 0;
    private Softkeyboard softkeyboard;
    private ControlPanel controlPanel;
    private SessionManagerPanel sessionManagerPanel;
    private Trackpad trackpad;
    private RemoteSurfaceView surfaceView;
    private SessionContext.VideoMode videoMode;
    private OverlayView overlayView;
    private IDesktopRenderer renderer;
    private Dialog roleDialog;
    private TouchModeHintDialog hintDialog;
    private StToastBuilder toastBuilder;
    private SessionEventHandler.TouchMode touchMode = SessionEventHandler.TouchMode.GESTURE_MODE;
    private boolean hintShown = false;
    private DataMessageReceiver dataReceiver;
    private CmdMessageReceiver cmdReceiver;
    private ZoomControl zoomControl;

    private boolean sessionQuitting;
    private SessionRolesFactory.SessionRoles sessionRoles;

    private boolean clipboardSyncEnabled = true;

    private TrackballSupport trackballHandler = new TrackballSupport();

    private View.OnGenericMotionListener genericMotionListener = null;
    private SharedPreferences prefs = null;

    private static class SessionWaitThread extends ThreadHelper {

        private boolean dropNotifyAllowed;
        private Message pendingMessage;

        public synchronized void setPendingMessage(Message msg) {
            pendingMessage = msg;
        }

        /**
         * This is not synchronized. It must be set before start(), as onCreate does, so that run()
         * sees the value.
         */
        public void setDropNotifyAllowed(boolean notify) {
            dropNotifyAllowed = notify;
        }

        @Override
        public void run() {
            LOG.info("DesktopActivity::WaitCloseThread::run+");
            // Blocks until the native session reports an end state. If the activity interrupted
            // this thread in onDestroy while it waited, nothing is posted to a handler whose
            // activity is gone.
            int ret = JNILib.nativeSessionStatusWait();
            if (isInterrupted())
                return;

            // statusCode becomes arg2 of the 200 message, which finishWithResult passes to
            // setResult. It stays 2 for CANCEL and for any return value not listed below.
            int statusCode = 2;
            switch (ret) {
                case -1:
                    LOG.info("DesktopActivity::WaitCloseThread::run ret=<CANCEL>");
                    break;
                case -2:
                    // A DROP gives 0 when drop notification is allowed (RDP sessions, set in
                    // onCreate) and 1 otherwise.
                    statusCode = !dropNotifyAllowed ? 1 : 0;
                    LOG.info("DesktopActivity::WaitCloseThread::run ret=<DROP>, show connection lost dialog");
                    break;
                case -3:
                    statusCode = 2;
                    LOG.info("DesktopActivity::WaitCloseThread::run ret=<PAUSE>, need reconnect antomatically");
                    break;
                case -4:
                    statusCode = 3;
                    LOG.info("DesktopActivity::WaitCloseThread::run ret=<SWITCH_USER>, need waiting user login");
                    break;
            }

            // notify event handler
            try {
                Message msg;
                // The lock pairs with setPendingMessage. Message.obtain copies the template, so
                // the stored one is never sent itself and stays untouched.
                synchronized (this) {
                    msg = Message.obtain(pendingMessage);
                }
                msg.arg1 = ret;
                msg.arg2 = statusCode;
                msg.sendToTarget();
            } catch (NullPointerException e) {
                // no pending message, ignore
            }
            LOG.info("DesktopActivity::WaitCloseThread::run-");
        }
    }

    private SessionWaitThread waitCloseThread = new SessionWaitThread();

    /**
     * The caller receives exit_code and the touch mode that was in use, which it may reuse for the
     * next session.
     */
    private void finishWithResult(int exitCode, int result) {
        LOG.trace("DesktopActivity::switchActivity exitCode=" + exitCode + " result=" + result + " IsPause=" + paused);

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("exit_code", exitCode);
        bundle.putSerializable("TouchMode", touchMode);  // indicate touch mode that current session used
        intent.putExtras(bundle);

        setResult(result, intent);
        finish();
    }

    /* audio switching*/
    private boolean audioEnabled = true;

    private Handler eventHandler = new SessionEventHandler() {

        private boolean panelHiddenByKeyboard = false;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 200:
                    exitCode = msg.arg1;
                    // While paused, only the code is stored. onResume then finishes with
                    // EXIT_RESULT_NORMAL for -2 and EXIT_RESULT_RETRY for anything else. For
                    // example, a DROP during pause gives finishWithResult(-2, 1) on return.
                    if (paused) {
                        break;
                    } else {
                        /* disconnect */
                        finishWithResult(msg.arg1, msg.arg2);
                    }
                    break;

                case 105:
                case 107:
                    Bundle bundle = new Bundle();
                    bundle.putInt("SESSION_EVENT_DISCONNECT", msg.what);
                    showDialog(DIALOG_QUIT, bundle);
                    break;

                case 111:
                    LOG.debug("DesktopActivity::handleMessage SESSION_EVENT_SHOW_KEYBOARD arg1:" + msg.arg1
                            + " arg2:" + msg.arg2);
                    // With a hardware QWERTY keyboard attached, show and hide requests from the
                    // session are ignored.
                    if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_QWERTY) {
                        // arg1 0 selects MODE_BOTH. KeyboardCmdHandler uses obtainMessage(what,
                        // obj), which leaves arg1 at 0, so session-driven shows always use
                        // MODE_BOTH.
                        Softkeyboard.ShowMode showMode = msg.arg1 == 0 ? Softkeyboard.ShowMode.MODE_BOTH
                                : Softkeyboard.ShowMode.MODE_KEYBOARD;
                        softkeyboard.showKeyboardInMode((Softkeyboard.VirtualKeyboardType) msg.obj, showMode);
                    } else {
                        LOG.trace("DesktopActivity::handleMessage SESSION_EVENT_SHOW_KEYBOARD ignored");
                    }
                    break;

                case 112:
                    LOG.trace("DesktopActivity::handleMessage SESSION_EVENT_HIDE_KEYBOARD");
                    if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_QWERTY) {
                        softkeyboard.hideSoftKeyboard();
                    } else {
                        LOG.trace("DesktopActivity::handleMessage SESSION_EVENT_HIDE_KEYBOARD ignored");
                    }
                    break;

                case 115:
                    if (msg.arg1 > 0) {
                        enableAutoKeyboard();
                    } else {
                        disableAutoKeyboard();
                    }
                    break;
                case 100:
                    showGestureDialog(false);
                    softkeyboard.hideSoftKeyboard();
                    break;

                case 101:
                    // Only senders that set arg1 > 0 get the toast. The obtainMessage(101, mode)
                    // calls in onCreate, onRestoreInstanceState and case 106 leave arg1 at 0.
                    boolean needShowToast = (msg.arg1 > 0);
                    touchMode = (SessionEventHandler.TouchMode) msg.obj;
                    controlPanel.setTouchMode(touchMode);
                    LOG.debug("DesktopActivity::handleMessage SESSION_EVENT_SWITCH_MODE: Mode=" + touchMode.toString());
                    switch (touchMode) {
                        case TRACKPAD_MODE:
                            trackpad.show();
                            surfaceView.setWin8Mode(false);
                            break;
                        case GESTURE_MODE:
                            trackpad.hide();
                            surfaceView.setWin8Mode(false);
                            break;
                        case WIN8_MODE:
                            trackpad.hide();
                            surfaceView.setWin8Mode(true);
                            break;
                        default:
                            break;
                    }
                    softkeyboard.hideSoftKeyboard();
                    if (needShowToast)
                        showTouchModeToast();

                    break;
                case 102:
                    boolean keyboardVisible = softkeyboard.toggleSoftKeyboard();
                    // The panel is hidden only while the keyboard is up. The flag lets case 103
                    // restore it once the keyboard closes.
                    if (sessionManagerPanel != null && keyboardVisible) {
                        sessionManagerPanel.hideAll();
                        panelHiddenByKeyboard = true;
                    }
                    break;
                case 103:
                    int w = msg.getData().getInt("w");
                    int h = msg.getData().getInt("h");
                    int oldw = msg.getData().getInt("oldw");
                    int oldh = msg.getData().getInt("oldh");
                    LOG.trace("DesktopActivity::handleMessage SESSION_EVENT_VISIBLE_RECT_CHANGED w:" + w + " h:" + h + " oldw:" + oldw + " oldh:" + oldh);
                    if (softkeyboard != null)
                        softkeyboard.updateComposingPosition(w, h);

                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        if ((surfaceView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0)
                            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                    int controlHeight = 0;
                    // The gap between the full display height and the visible height is treated as
                    // keyboard height and clamped at 0. For example, 1920 - 1200 gives 720. With
                    // the navigation bar hidden (API 17+), real metrics are used so that the bar's
                    // space is not counted as keyboard.
                    if (dm.heightPixels - h > 0)
                        controlHeight = dm.heightPixels - h;
                    // A shrinking visible height means the keyboard opened. Growth or equal height
                    // is handled as closed.
                    boolean keyboardShown = (h < oldh);

                    if (android.os.Build.MANUFACTURER.equals("Amazon") && android.os.Build.MODEL.equals("Kindle Fire") && Build.VERSION.SDK_INT < 11) {
                        // keyboard height is not applied on this device
                        controlHeight = 0;
                    }
                    LOG.trace("DesktopActivity::handleMessage SESSION_EVENT_VISIBLE_RECT_CHANGED"
                            + " widthPixels:" + dm.widthPixels + " heightPixels:" + dm.heightPixels
                            + " keyboardHeight:" + controlHeight + " keyboardShow:" + keyboardShown);

                    // The offset is reported under tag 1. The control panel listener reports its
                    // own height under R.layout.session_controlpanel.
                    trackpad.setOffset(1, controlHeight);
                    controlPanel.setItemOffset(1, controlHeight);
                    if (sessionManagerPanel != null) {
                        sessionManagerPanel.updateBottomOffset(1, controlHeight);
                    }
                    trackpad.moveCursor(w, h);
                    if (!keyboardShown) {
                        hideSystemUi();
                        zoomControl.setPointerPadding(1, 0, ZoomControl.AutoPanMode.DOWN);
                        if (sessionManagerPanel != null && panelHiddenByKeyboard) {
                            sessionManagerPanel.showPanel(true);
                            panelHiddenByKeyboard = false;
                        }
                    } else {
                        zoomControl.setPointerPadding(1, controlHeight, ZoomControl.AutoPanMode.UNDEFINED);
                        ZoomState zoomState = zoomControl.getState();
                        PointF cursor = CursorPositionNotifier.getInstance().getPosition();
                        PointF cursorScreen;
                        if (cursor != null) {
                            cursorScreen = zoomState.videoToScreen(cursor.x, cursor.y);
                        } else {
                            cursorScreen = new PointF(-1, -1);
                        }

                        // The pan is chosen to put the cursor at the centre of the visible rect. w
                        // / 2 is integer division. Example: cursor y 1500 and h 1200 give panY 900
                        // before capping.
                        float panX = cursorScreen.x - w / 2;
                        float xRight = dm.widthPixels - w - zoomState.getRemainingX();
                        float panY = cursorScreen.y - h / 2;
                        // yBottom caps the vertical pan. Example: display 1920, h 1200, remainingY
                        // 400 give a cap of 320, so 900 becomes 320.
                        float yBottom = dm.heightPixels - h - zoomState.getRemainingY();

                        // pan only when the cursor is known and out of the visible area
                        if (cursor != null && ((cursorScreen.x < 0) || (cursorScreen.x > dm.widthPixels)))
                            panX = Math.min(panX, xRight);
                        else
                            panX = 0;

                        // Vertical pan happens only when the cursor is above 0 or below the
                        // visible height h. Horizontal pan checks the full display width instead.
                        // An unknown cursor (-1, -1) never pans.
                        if (cursor != null && ((cursorScreen.y < 0) || (cursorScreen.y > h)))
                            panY = Math.min(panY, yBottom);
                        else
                            panY = 0;
                        if ((panX != 0) || (panY != 0)) {
                            zoomControl.pan(panX, panY);
                        }
                    }
                    break;
                case 110:
                    // The whiteboard is created here when onCreate skipped it, as happens before
                    // API 11 or in RDP sessions.
                    if (whiteboard == null) {
                        whiteboard = new WhiteboardRoot();
                        whiteboard.attach(surfaceView, overlayView, whiteboardDrawer, serverInfo, zoomControl, !server.isShared());
                        whiteboard.bindHandler(eventHandler);
                    }
                    // Inactive means start: check the server version, route whiteboard commands
                    // and data to the whiteboard, and show progress until 601 arrives. Active
                    // means stop, which reverses these steps.
                    if (!whiteboard.isActive()) {
                        if (isWhiteboardVersionTooOld()) {
                            break;
                        }
                        whiteboard.registerCmdHandlers(cmdReceiver);
                        whiteboard.registerDataHandlers(dataReceiver);
                        whiteboard.pause();
                        if (WBConsts.ENABLED)
                            showDialog(DIALOG_WB_PROGRESS);
                    } else {
                        try {
                            // dismissDialog throws when the dialog was never shown, for instance
                            // when WBConsts.ENABLED changed nothing. The empty catch absorbs that.
                            if (WBConsts.ENABLED)
                                dismissDialog(DIALOG_WB_PROGRESS);
                        } catch (Exception e) {
                        }
                        whiteboard.resume();
                        whiteboard.unregisterCmdHandlers(cmdReceiver);
                        whiteboard.unregisterDataHandlers(dataReceiver);
                        controlPanel.hideIcon();
                        controlPanel.restoreScrollbarState();
                    }
                    softkeyboard.hideSoftKeyboard();
                    break;
                case 602:
                case 606:
                case 605:
                    // On a whiteboard error, an active whiteboard is torn down the same way as a
                    // user stop before the error is shown.
                    if (whiteboard != null) {
                        if (whiteboard.isActive()) {
                            try {
                                if (WBConsts.ENABLED)
                                    dismissDialog(DIALOG_WB_PROGRESS);
                            } catch (Exception e) {
                            }
                            whiteboard.resume();
                            whiteboard.unregisterCmdHandlers(cmdReceiver);
                            whiteboard.unregisterDataHandlers(dataReceiver);
                        }
                    }

                    Bundle errData = new Bundle();
                    // The default text covers 602. 605 and 606 replace it, and onPrepareDialog
                    // applies it through the "WBMSG" key.
                    String msgErr = getString(R.string.wb_streamer_not_support_text);
                    if (605 == msg.what) {
                        msgErr = getString(R.string.wb_streamer_no_work_now_text);
                    } else if (606 == msg.what) {
                        msgErr = getString(R.string.wb_streamer_no_response_text);
                    }
                    errData.putString("WBMSG", msgErr);
                    showDialog(DIALOG_WB_ERROR, errData);
                    break;
                case 609:
                    Bundle wbPromptData = new Bundle();
                    String msgPrompt = (String) msg.obj;
                    wbPromptData.putString("Title", msgPrompt);
                    showDialog(DIALOG_WB_UPGRADE, wbPromptData);
                    break;
                case 608:
                    Bundle wbPromptMsg = new Bundle();
                    String msgRecordingErr = (String) msg.obj;
                    wbPromptMsg.putString("Message", msgRecordingErr);
                    showDialog(DIALOG_WB_RECORDING_ERROR, wbPromptMsg);
                    break;
                case 113:
                    View anchorView = (View) msg.obj;
                    trackpad.toggleGesture(anchorView);
                    break;
                case 600:
                    if (WBConsts.ENABLED)
                        showDialog(DIALOG_WB_PROGRESS);
                    break;
                case 604:
                    shareWhiteboardEmail();
                    break;
                case 601:
                    controlPanel.hide();
                    controlPanel.resetScrollAndTrackpad(true);
                    controlPanel.showIcon();
                    if (WBConsts.ENABLED)
                        dismissDialog(DIALOG_WB_PROGRESS);
                    showWhiteboardHelp(true);
                    break;
                case 603:
                    showWhiteboardHelp(false);
                    break;
                case 106:
                    LOG.debug("DesktopActivity::handleMessage SESSION_EVENT_DETECT_WIN8");
                    // Win8 mode is forced only when the server did not specify a touch mode.
                    if (server.getMacSessionTouchMode() == SessionEventHandler.TouchMode.UNDEFINED_MODE) {
                        eventHandler.obtainMessage(101, SessionEventHandler.TouchMode.WIN8_MODE).sendToTarget();
                    }
                    break;
                case 607:
                    break;
                case 108:
                    controlPanel.toggle();
                    break;
                case 402:
                    showIdleHint();
                    break;
                case 403:
                    hideIdleHint();
                    finishWithResult(-1, EXIT_RESULT_TIMEOUT);
                    break;
                case 404:
                    hideIdleHint();
                    break;
                case 104:
                    trackpad.pauseInput();
                    break;
                default:
                    LOG.warn("DesktopActivity::handleMessage unsupport msg:" + msg.what);
                    break;
            }
        }
    };

    static class RendererZoomCallback implements IDesktopRenderer.Callback {
        final ZoomControl zoomControl;

        public RendererZoomCallback(ZoomControl zoomControl) {
            this.zoomControl = zoomControl;
        }

        @Override
        public void onSurfaceChanged(int surfaceWidth, int surfaceHeight) {
            zoomControl.setSurfaceSize(surfaceWidth, surfaceHeight);
        }

        @Override
        public void onDisplaySizeChanged(int width, int height) {
            zoomControl.setVideoSize(width, height);
        }
    }

    private WindowSizeObserver windowSizeObserver = new WindowSizeObserver();
    private ServerBean server;
    private WhiteboardRoot whiteboard;
    private WhiteboardDrawer whiteboardDrawer;

    private boolean isWhiteboardVersionTooOld() {
        int serverVersion = serverInfo.getVersion();
        // Servers reporting a version value below this threshold get the upgrade prompt, and the
        // whiteboard does not start.
        if (33751040 > serverVersion) {
            showDialog(DIALOG_WB_UPGRADE_PROMPT);
            return true;
        }
        return false;
    }

    private boolean canUseWhiteboard() {
        if (Build.VERSION.SDK_INT < 11) {
            return false;
        }
        if (isRdpSession()) {
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.trace("DesktopActivity::onCreate+");
        super.onCreate(savedInstanceState);

        /* get intent */
        Bundle bundle = getIntent().getExtras();
        // The intent extras must hold a ServerBean and a ServerInfoBean, keyed by their canonical
        // class names. Missing extras fail here.
        server = (ServerBean) bundle.getSerializable(ServerBean.class.getCanonicalName());
        serverInfo = (ServerInfoBean) bundle.getSerializable(ServerInfoBean.class.getCanonicalName());

        sessionRoles = SessionRolesFactory.createRoles(server);
        LOG.debug("DesktopActivity::onCreate SessionRoles=" + sessionRoles.getClass().getSimpleName());

        touchMode = server.getMacSessionTouchMode();
        LOG.debug("DesktopActivity::onCreate TouchMode=" + touchMode.toString());
        // A server without its own touch mode starts in gesture mode.
        if (touchMode == SessionEventHandler.TouchMode.UNDEFINED_MODE)
            touchMode = SessionEventHandler.TouchMode.GESTURE_MODE;

        orientation = getResources().getConfiguration().orientation;

        Context context = getApplicationContext();
        prefs = Common.getPreferences(context);

        /* setup window */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        boolean autoLock = prefs.getBoolean("AUTOLOCK", false);
        // A missing setting reads as 3000. The screen is kept on unless the auto-lock preference
        // is set, and always when the system timeout is -1.
        int sysTimeout = Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 3000);
        /* lock screen according to user preference, but keep on if system setting is always on */
        if (!autoLock || sysTimeout == -1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LOG.info("DesktopActivity::onCreate server_info version:" + serverInfo.getVersionStr()
                + " type:" + ServerBean.getServerType(serverInfo.getType())
                + " resolution:" + serverInfo.getWidth() + "x" + serverInfo.getHeight());
        CursorPositionNotifier.getInstance().clearPosition();
        SessionContext session = SessionContext.getDefaultSession();
        session.setDisplayFormat(serverInfo.getWidth(), serverInfo.getHeight());
        videoMode = session.getVideoMode();
        switch (videoMode.renderType) {
            case 1:
                LOG.info("RENDER_TYPE_CANVAS");
                renderer = new SurfaceViewRenderer(this, session);
                break;

            case 2:
                LOG.info("RENDER_TYPE_GL");
                renderer = new DesktopGLRenderer(this, session, videoMode.decoderType);
                break;

            case 3:
                LOG.info("RENDER_TYPE_NATIVE");
                renderer = new TextureViewRenderer(this, session, 3);
                break;

            case 4:
                LOG.info("RENDER_TYPE_MEDIACODEC");
                renderer = new TextureViewRenderer(this, session, 4);
                break;

            // Finishing here returns before the views, receivers and timers are created. onDestroy
            // null-checks each of them.
            case -1:
                LOG.error("RENDER_TYPE_UNKNOWN");
                finish();
                return;

            default:
                throw new IllegalArgumentException("invalid render type: " + videoMode.renderType);
        }

        zoomControl = new ZoomControl(ViewUtil.isTablet(this));
        zoomControl.setVideoSize(serverInfo.getWidth(), serverInfo.getHeight());
        zoomControl.addObserver(new ZoomObserver(renderer));
        zoomControl.addObserver(new ZoomStateObserver(session));

        surfaceView = new RemoteSurfaceView(this);
        // The callback is set before attach, so size reports from the renderer reach the zoom
        // control from the start.
        renderer.setCallback(new RendererZoomCallback(zoomControl));
        renderer.attachToContainer(surfaceView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        surfaceView.setZoomControl(zoomControl);
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.requestFocus();

        surfaceView.init(serverInfo, eventHandler);
        surfaceView.setBackgroundColor(Color.BLACK);
        sessionRoles.addInputObserver(surfaceView.getGesturePad());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            genericMotionListener = new GenericMotionSupport();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            surfaceView.setOnGenericMotionListener(genericMotionListener);
        }

        // Trackpad
        trackpad = new Trackpad(eventHandler);
        trackpad.init(surfaceView, serverInfo, zoomControl);
        sessionRoles.addInputObserver(trackpad);

        // overlay
        overlayView = new OverlayView(this);

        if (sessionRoles.isHostSharing()) {
            sessionManagerPanel = new SessionManagerPanel(this, overlayView, eventHandler, sessionRoles.isSharingEnabled());
        }

        //Panel
        controlPanel = new ControlPanel(this, overlayView, eventHandler);
        // ControlPanel must implement InputChangeObserver, and also AudioChangeObserver below.
        // Otherwise these casts throw.
        sessionRoles.addInputObserver((SessionRolesFactory.InputChangeObserver) controlPanel);
        sessionRoles.addInputObserver(controlPanel.getIcon());
        controlPanel.setTrackpad(trackpad);
        // sessionManagerPanel is null unless this client is host sharing. Every use of it checks
        // for null.
        controlPanel.setSessionManagerPanel(sessionManagerPanel);
        controlPanel.setStateChangeListener(controlPanelStateListener);
        controlPanel.setWin8Streamer(isWin8Streamer);

        setContentView(surfaceView);

        // keyboard
        softkeyboard = new Softkeyboard(this, surfaceView, server.macServerType, eventHandler);
        softkeyboard.bindZoomControl(zoomControl);
        //Hook navigation key event for handling control panel
        NavigationKeySupport navigationKeySupport = new NavigationKeySupport(controlPanel.wrapKeyListener(softkeyboard));

        surfaceView.setOnKeyListener(navigationKeySupport);
        surfaceView.setSoftkeyboard(softkeyboard);

        if (!Common.isCloudEnabled() || Common.isCompatibleFlagSet()) {
            // attach runs only under these conditions, but release in onDestroy is called
            // regardless.
            playerHelper.attach(this, videoMode, surfaceView, server);
        }

        surfaceView.addView(overlayView, overlayView.getDefaultLayoutParams());

        /* initialize whiteboard variables */
        whiteboardDrawer = new WhiteboardDrawer();
        whiteboardDrawer.attach(surfaceView);
        // The whiteboard is created up front only when API 11+ and not RDP. Otherwise it is
        // created on demand in case 110 or in onRestoreInstanceState.
        if (canUseWhiteboard()) {
            whiteboard = new WhiteboardRoot();
            whiteboard.attach(surfaceView, overlayView, whiteboardDrawer, serverInfo, zoomControl, !server.isShared());
            whiteboard.bindHandler(eventHandler);
            sessionRoles.addInputObserver(whiteboard);
        }

        sessionRoles.addAudioObserver((SessionRolesFactory.AudioChangeObserver) controlPanel);
        sessionRoles.addAudioObserver(audioChangeObserver);
        sessionRoles.reset();

        // The wait thread sends a copy of this template with what 200. Drop notification is
        // allowed only for RDP sessions.
        waitCloseThread.setPendingMessage(eventHandler.obtainMessage(200));
        waitCloseThread.setDropNotifyAllowed(isRdpSession());
        waitCloseThread.start();
        windowSizeObserver.setNotifyMessage(eventHandler.obtainMessage(103));

        cmdReceiver = new CmdMessageReceiver();
        cmdReceiver.register(multiTouchCmd, new Win8DetectedCmdHandler());
        cmdReceiver.register(otmInputStateCmd, new OtmInputCmdHandler());
        cmdReceiver.register(otmAudioStateCmd, new OtmAudioCmdHandler());

        if (sessionRoles.isHostSharing()) {
            cmdReceiver.register(otmFeatureCmd, new OtmFeatureCmdHandler());
        }
        cmdReceiver.register(otmWbStateCmd, new OtmWbStateCmdHandler());
        cmdReceiver.register(otmMultiInputCmd, new OtmMultiInputCmdHandler());

        if (prefs.getBoolean("SP_KEY_AUTO_POPUP_KEYBOARD", false))
            enableAutoKeyboard();
        cmdReceiver.start();

        dataReceiver = new DataMessageReceiver();
        dataReceiver.register(clipboardDataHeader, new ClipboardDataHandler());
        trackpad.setReceiver(dataReceiver);
        dataReceiver.start();

        toastBuilder = new StToastBuilder(this);

        // apply initial touch mode
        eventHandler.obtainMessage(101, touchMode).sendToTarget();

        // Ticks post 402, timeout posts 403 (finish with EXIT_RESULT_TIMEOUT), and reset posts
        // 404. onResume starts the timer only when idleTimeoutMs is positive: the session_idle
        // setting, in minutes.
        idleTimeoutMs = prefs.getInt(SettingsBean.SESSION_IDLE, 0) * 60000;
        idleHintLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.session_idle_hint, null);
        idleHintView = (TextView) idleHintLayout.findViewById(R.id.idle_hint_text);
        idleTimer = new RepeatTimer() {

            @Override
            protected void onTick() {
                eventHandler.sendEmptyMessage(402);
            }

            @Override
            protected void onTimeout() {
                eventHandler.sendEmptyMessage(403);
            }

            @Override
            protected void onReset() {
                eventHandler.sendEmptyMessage(404);
            }
        };

        if (null != server) {
            if (!server.isShared()) {
                // A meeting is started only for a non-shared server that supports meetings,
                // requested one, and is not already in one.
                if (server.isSupportMeeting() && !server.isMeeting() && server.isRequestMeeting()) {
                    JNILib.nativeSessionOTMStart();
                }
            }
        }
        LOG.trace("DesktopActivity::onCreate-");
    }

    private void hideSystemUi() {
        int flags = 0;
        // LOW_PROFILE applies on API 11+. The immersive-sticky fullscreen flags need KitKat. This
        // runs on start, on focus gain and whenever the keyboard closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        surfaceView.setSystemUiVisibility(flags);
    }

    @Override
    public void onStart() {
        LOG.trace("DesktopActivity::onStart+");
        super.onStart();

        hideSystemUi();

        LOG.trace("DesktopActivity::onStart-");
    }

    @Override
    protected void onPause() {
        LOG.trace("DesktopActivity::onPause+");
        super.onPause();

        // While paused, a session-end message only records exitCode, and onResume acts on it.
        paused = true;
        renderer.pause();
        softkeyboard.hideSoftKeyboard();
        JNILib.nativeSetOption(11, 1);
        JNILib.nativeAudioStop();

        idleTimer.stop();
        LOG.trace("DesktopActivity::onPause-");
    }

    @Override
    protected void onResume() {
        LOG.trace("DesktopActivity::onResume+");
        super.onResume();
        renderer.resume();
        JNILib.nativeSetOption(11, 0);

        //Push clipboard to server
        if (clipboardSyncEnabled)
            pushClipboard();

        // Audio restarts only if the user has not muted and the session allows audio. Without
        // window focus, the start waits for onWindowFocusChanged.
        if (!controlPanel.isMuted() && audioEnabled) {
            if (windowFocused) {
                LOG.trace("DesktopActivity::onResume window has focus, resume audio immediately");
                JNILib.nativeAudioStart();
                resumeAudioOnFocus = false;
            } else {
                LOG.trace("DesktopActivity::onResume window not focused, resume audio when gained focus");
                resumeAudioOnFocus = true;
            }
        }

        // exitCode is non-zero only when a 200 message arrived during pause. At this point paused
        // still holds true from onPause, and it is cleared below.
        if (exitCode != 0) {
            int result = (-2 == exitCode) ? EXIT_RESULT_NORMAL : EXIT_RESULT_RETRY;
            if (paused) {
                finishWithResult(exitCode, result);
            }
        } else {
            if (HintsPager.isHintChecked(this) && !hintShown) {
                /* show hints after a short delay */
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showGestureDialog(true);
                    }
                }, 100);
            }
        }
        paused = false;

        // The timer task runs on a Timer thread one second after resume. cursorCenterPending
        // limits the centering to the first resume, even though each resume schedules a new task.
        if (ProductPolicy.ProductPolicyHolder.isStaProduct()) {
            final Timer delayTimer = new Timer();
            delayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    delayTimer.cancel();
                    if (cursorCenterPending) {
                        cursorCenterPending = false;

                        if (server.getMacRDPType() > 0) {
                            // Move cursor to center for RDS
                            int x = surfaceView.getWidth() / 2;
                            int y = surfaceView.getHeight() / 2;
                            LOG.trace("DesktopActivity::onResume center cursor for RDS <" + x + ", " + y + ">");
                            JNILib.nativeSendMouseEvent(10,
                                    x, y, 0);
                        }
                    }
                }
            }, 1000);
        }

        if (idleTimeoutMs > 0) {
            // The hint shows whole minutes from idleTimeoutMs / 1000 / 60. For example, 300000
            // gives 5 and 90000 gives 1.
            idleTimer.start(idleTimeoutMs, 10000L);
        }
        LOG.trace("DesktopActivity::onResume-");
    }

    private boolean windowFocused = false;
    private boolean resumeAudioOnFocus = false;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LOG.trace("DesktopActivity::onWindowFocusChanged hasFocus:" + hasFocus);

        windowFocused = hasFocus;
        // This completes an audio start that onResume or the audio observer deferred because the
        // window lacked focus. It is skipped if audio was disabled meanwhile.
        if (hasFocus && resumeAudioOnFocus) {
            LOG.trace("DesktopActivity::onWindowFocusChanged resume audio");
            if (audioEnabled) {
                JNILib.nativeAudioStart();
            }
            resumeAudioOnFocus = false;
        }

        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * Get clipboard data from system service, push to server via nativeLib
     */
    private void pushClipboard() {
        try {
            // API 11+ uses android.content.ClipboardManager and older releases the text variant.
            // Any exception ends the push without sending.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                JNILib.nativeSendClipboardData(clipboard.getText().toString());
            } else {
                // older releases use android.text.ClipboardManager
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);

                JNILib.nativeSendClipboardData(clipboard.getText().toString());
            }
        } catch (Exception e) {
        }
    }

    public void setClipboardText(String text) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {

        LOG.trace("DesktopActivity::onStop+");
        super.onStop();

        LOG.trace("DesktopActivity::onStop-");
    }

    private void enableAutoKeyboard() {
        LOG.debug("DesktopActivity::onEnableAutoKbd");
        // Handlers are added only once cmdReceiver exists. In onCreate this call comes before
        // cmdReceiver.start(), so the preference takes effect from the first command.
        if (prefs != null && cmdReceiver != null) {
            cmdReceiver.register(autoKbdShowCmdA,
                    new KeyboardCmdHandler(111));
            cmdReceiver.register(autoKbdHideCmdA,
                    new KeyboardCmdHandler(112));
            cmdReceiver.register(autoKbdShowCmdB,
                    new KeyboardCmdHandler(111));
            cmdReceiver.register(autoKbdHideCmdB,
                    new KeyboardCmdHandler(112));
        }
    }

    private void disableAutoKeyboard() {
        LOG.debug("DesktopActivity::onDisableAutoKbd");
        if (cmdReceiver == null)
            return;

        cmdReceiver.unregister(autoKbdShowCmdA);
        cmdReceiver.unregister(autoKbdHideCmdA);
        cmdReceiver.unregister(autoKbdShowCmdB);
        cmdReceiver.unregister(autoKbdHideCmdB);
    }

    @Override
    protected void onDestroy() {
        LOG.trace("DesktopActivity::onDestroy+");
        super.onDestroy();

        if (playerHelper != null)
            playerHelper.release();
        if (trackpad != null)
            trackpad.release();

        if (softkeyboard != null) {
            softkeyboard.unbindZoomControl();
        }

        if (sessionRoles != null) {
            sessionRoles.clearObservers();
        }

        if (cmdReceiver != null) {
            cmdReceiver.unregister(multiTouchCmd);
            cmdReceiver.unregister(otmInputStateCmd);
            cmdReceiver.unregister(otmAudioStateCmd);
            // Removal mirrors onCreate, where the feature handler was added only for host sharing.
            // sessionRoles is non-null whenever cmdReceiver is.
            if (sessionRoles.isHostSharing()) {
                cmdReceiver.unregister(otmFeatureCmd);
            }
            cmdReceiver.unregister(otmWbStateCmd);
            cmdReceiver.unregister(otmMultiInputCmd);

            disableAutoKeyboard();
            cmdReceiver.interrupt();
        }
        if (dataReceiver != null) {
            dataReceiver.unregister(clipboardDataHeader);
            dataReceiver.interrupt();
        }

        if (renderer != null) {
            // The callback is cleared and the renderer detached before the pause, so late size
            // reports no longer reach zoomControl.
            renderer.setCallback(null);
            renderer.attachToContainer(null, null);
            renderer.pause();
        }

        // Interrupting the wait thread keeps a later native return from posting 200 to this
        // destroyed activity.
        waitCloseThread.interrupt();

        // finish() already stops the session and sets sessionQuitting. This stops it only when the
        // activity is finishing by another route.
        if (isFinishing() && !sessionQuitting) {
            ProgressManager.getInstance(getApplicationContext()).stopSession();
        }
        LOG.trace("DesktopActivity::onDestroy-");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        windowSizeObserver.attach(this);
    }

    @Override
    public void onDetachedFromWindow() {
        windowSizeObserver.detach();
        super.onDetachedFromWindow();
    }

    protected void shareWhiteboardEmail() {
        LOG.debug("DesktopActivity::shareWBemail");
        try {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Whiteboard Attachment");

            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" +
                    Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/image.jpg"));
            i.setType("image/*");

            // The share is started only if some app can handle it. Otherwise a toast is shown.
            // Exceptions fall back to a chooser without the attachment.
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            } else {
                Toast.makeText(this, R.string.app_not_avaliable, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            LOG.warn("DesktopActivity::shareWBemail " + e.toString() + " will try ACTION_SEND");
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("application/octet-stream");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Whiteboard Attachment");
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_log_text)));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog d = null;

        switch (id) {
            case DIALOG_QUIT:
                // Without args, as from onBackPressed, the event stays -1 and the plain quit texts
                // are used. With args but no key, it defaults to 105.
                int event = -1;
                if (args != null) {
                    event = args.getInt("SESSION_EVENT_DISCONNECT",
                            105);
                }
                final int disconnectReason = event;
                d = new AlertDialog.Builder(this)
                        .setIcon(
                                Build.VERSION.SDK_INT >= 11 ? R.drawable.ic_dialog_alert_holo_light
                                        : android.R.drawable.ic_dialog_alert)
                        .setTitle(
                                107 == event ? R.string.session_stop_sharing
                                        : R.string.session_quit_title)
                        .setMessage(
                                107 == event ? R.string.session_stop_sharing_message
                                        : R.string.session_quit_message)
                        .setPositiveButton(R.string.ok_button,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Only the stop-sharing variant (107) stops the meeting
                                        // before leaving. Result 0 equals
                                        // Activity.RESULT_CANCELED.
                                        if (107 == disconnectReason) {
                                            JNILib.nativeSessionOTMStop();
                                        }
                                        finishWithResult(-1, 0);
                                    }
                                })
                        .setNegativeButton(R.string.cancel_button,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // just close dialog
                                    }
                                }).create();
                // Built again on each show, with the texts and reason of that show.
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(DIALOG_QUIT);
                    }
                });
                break;
            case DIALOG_GESTURE_PAGE:
                roleDialog = new HintsDialog(this, isWin8Streamer, sessionRoles.getControlCap());
                roleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Removing the dialog forces onCreateDialog to rebuild it on the next
                        // show, with the current control capabilities and Win8 state.
                        roleDialog = null;
                        removeDialog(DIALOG_GESTURE_PAGE);
                    }
                });
                d = roleDialog;
                break;
            case DIALOG_GESTURE_TOAST:
                hintDialog = new TouchModeHintDialog(this, isWin8Streamer) {

                    // Closing the touch-mode hint always ends with the mode toast, the same one
                    // shown when hints are off.
                    @Override
                    public void dismiss() {
                        super.dismiss();
                        toastBuilder.showTextWithBackground(touchMode.toString(getContext()),
                                R.drawable.session_toast_bg);
                    }
                };
                d = hintDialog;
                break;
            case DIALOG_ONSCREEN_GRAB:
                d = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.session_manager_onscreen_grab_msg)
                        .setPositiveButton(R.string.yes_button,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        JNILib.nativeSetOption(24, 1);
                                    }

                                })
                        .setNegativeButton(R.string.no_button,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                })
                        .create();
                break;
            case DIALOG_WB_PROGRESS:
                d = new WhiteboardProgressDialog(this);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        arg0.dismiss();
                    }
                });
                break;
            case DIALOG_NETWORK:
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.session_network_title)
                        .setMessage(R.string.session_network_message)
                        .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        })
                        .create();
                break;
            case 29:
                d = new NoticeDialog(this) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        super.onClick(dialog, which);
                        dialog.dismiss();
                        finishWithResult(-1, EXIT_RESULT_NOTICE);
                    }
                };
                break;
            case DIALOG_WB_ERROR:
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.wb_streamer_err_title)
                        .setMessage(R.string.wb_streamer_not_support_text)
                        .setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                            }
                        })
                        .create();
                break;
            case DIALOG_WB_UPGRADE:
                String msg1 = String.format(getResources().getString(R.string.wb_streamer_need_upgrade_text),
                        "https://www.vendor.example/downloads");
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.wb_streamer_err_title)
                        .setMessage(msg1)
                        .setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                            }
                        })
                        .create();
                break;
            case DIALOG_WB_UPGRADE_PROMPT:
                String msg = String.format(getResources().getString(R.string.prompt_streamer_need_upgrade_content),
                        "https://www.vendor.example/downloads");
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.prompt_streamer_need_upgrade_title)
                        .setMessage(msg)
                        .setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                            }
                        })
                        .create();
                break;
            case DIALOG_WB_RECORDING_ERROR:
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.wb_streamer_err_title)
                        .setMessage(R.string.wb_err_recording_general)
                        .setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                            }
                        })
                        .create();
                break;
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        String msg;
        TextView messageView;
        switch (id) {
            // Managed dialogs are created once per id. Per-show text therefore comes from args
            // here, and an empty or missing value keeps the text set at creation.
            case 29:
                if (args != null) {
                    msg = args.getString("Message");
                    if (!TextUtils.isEmpty(msg)) {
                        ((AlertDialog) dialog).setMessage(msg);
                    }
                }
                break;
            case DIALOG_GESTURE_PAGE:
                ((HintsDialog) dialog).restoreState(args);
                // Once the gesture page has been prepared, the delayed auto-show in onResume is
                // skipped for this activity and its restored state.
                hintShown = true;
                break;
            case DIALOG_GESTURE_TOAST:
                ((TouchModeHintDialog) dialog).restoreState(args);
                break;
            case DIALOG_WB_ERROR:
                if (args != null) {
                    msg = args.getString("WBMSG");
                    if (!TextUtils.isEmpty(msg)) {
                        ((AlertDialog) dialog).setMessage(msg);
                    }
                }
                break;
            case DIALOG_WB_UPGRADE:
                // Linkify makes the download address in the formatted message tappable.
                messageView = (TextView) dialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    Linkify.addLinks(messageView, Linkify.ALL);
                    messageView.setAutoLinkMask(Linkify.ALL);
                }
                if (args != null) {
                    msg = args.getString("Title");
                    if (!TextUtils.isEmpty(msg)) {
                        ((AlertDialog) dialog).setTitle(msg);
                    }
                }
                break;
            case DIALOG_WB_UPGRADE_PROMPT:
                messageView = (TextView) dialog.findViewById(android.R.id.message);
                if (messageView != null) {
                    Linkify.addLinks(messageView, Linkify.ALL);
                    messageView.setAutoLinkMask(Linkify.ALL);
                }
                break;
            case DIALOG_WB_RECORDING_ERROR:
                if (args != null) {
                    msg = args.getString("Message");
                    if (!TextUtils.isEmpty(msg)) {
                        ((AlertDialog) dialog).setMessage(msg);
                    }
                }
                break;
            default:
                break;
        }

        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        LOG.trace("DesktopActivity::onSaveInstanceState");
        savedInstanceState.putBoolean("mSessionHintAlreadyShow", hintShown);
        savedInstanceState.putBoolean("mIsWin8Streamer", isWin8Streamer);

        savedInstanceState.putBoolean("mWindowHasFocus", windowFocused);
        savedInstanceState.putBoolean("mResumeAudioWhenHasFocus", resumeAudioOnFocus);
        savedInstanceState.putSerializable("mTouchMode", touchMode);
        savedInstanceState.putBoolean("mIsSessionQuit", sessionQuitting);

        surfaceView.saveState(savedInstanceState);
        overlayView.saveState(savedInstanceState);
        controlPanel.saveState(savedInstanceState);
        if (whiteboard != null) {
            if (whiteboard.isActive()) {
                savedInstanceState.putBoolean("isWBEnable", true);
                whiteboard.saveState(savedInstanceState);
            }
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LOG.trace("DesktopActivity::onRestoreInstanceState");

        hintShown = savedInstanceState.getBoolean("mSessionHintAlreadyShow");
        isWin8Streamer = savedInstanceState.getBoolean("mIsWin8Streamer");
        windowFocused = savedInstanceState.getBoolean("mWindowHasFocus");
        resumeAudioOnFocus = savedInstanceState.getBoolean("mResumeAudioWhenHasFocus");
        touchMode = (SessionEventHandler.TouchMode) savedInstanceState.getSerializable("mTouchMode");
        sessionQuitting = savedInstanceState.getBoolean("mIsSessionQuit");
        surfaceView.restoreState(savedInstanceState);
        overlayView.restoreState(savedInstanceState);
        controlPanel.restoreState(savedInstanceState);
        // The restored touch mode is re-applied through the handler, like the initial mode in
        // onCreate.
        eventHandler.obtainMessage(101, touchMode).sendToTarget();
        boolean isWBEnable = savedInstanceState.getBoolean("isWBEnable", false);
        if (isWBEnable) {
            // A whiteboard that was active is rebuilt with its handlers registered. Message 601 is
            // queued, so the panel and help updates run after restore completes.
            if (whiteboard == null) {
                whiteboard = new WhiteboardRoot();
                whiteboard.attach(surfaceView, overlayView, whiteboardDrawer, serverInfo, zoomControl, !server.isShared());
                whiteboard.bindHandler(eventHandler);
                whiteboard.registerCmdHandlers(cmdReceiver);
                whiteboard.registerDataHandlers(dataReceiver);
            }
            eventHandler.sendEmptyMessageDelayed(601, 0);
            whiteboard.restoreState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LOG.trace("DesktopActivity::onConfigurationChanged");
        if (softkeyboard != null) {
            softkeyboard.hideSoftKeyboard();
        }
        if (controlPanel != null) {
            controlPanel.dismissPopups();
        }
        LOG.trace("DesktopActivity::onConfigurationChanged orientation:" + newConfig.orientation + " mOrientation:" + orientation);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            // show the hint dialogs again for the new orientation
            try {
                if (roleDialog != null && roleDialog.isShowing()) {
                    ((HintsDialog) roleDialog).pauseHints();
                    showDialog(DIALOG_GESTURE_PAGE);
                }
            } catch (Exception e) {
            }
            try {
                if (hintDialog != null && hintDialog.isShowing()) {
                    hintDialog.pauseHints();
                    showDialog(DIALOG_GESTURE_TOAST);
                }
            } catch (Exception e) {
            }
        }
        try {
            if (whiteboard != null) {
                whiteboard.applyConfiguration(newConfig);
            }
        } catch (Exception e) {
        }
    }

    // hide keyboard or control panel first, otherwise ask to quit
    @Override
    public void onBackPressed() {
        boolean keyboardShown = softkeyboard.hideSoftKeyboard();
        // Short-circuit: when the keyboard was hidden, the control panel is left alone, so each
        // press closes one layer.
        boolean controlShown = keyboardShown || controlPanel.hide();
        if (!controlShown) {
            showDialog(DIALOG_QUIT);
        }
    }

    static class ZoomStateObserver implements Observer {
        private final SessionContext sessionContext;

        public ZoomStateObserver(SessionContext sessionContext) {
            this.sessionContext = sessionContext;
        }

        /**
         * Every zoom or pan change is copied into the session context.
         */
        @Override
        public void update(Observable observable, Object data) {
            ZoomState zoomState = (ZoomState) observable;
            float scale = zoomState.getZoom();
            int panX = zoomState.getPanX();
            int panY = zoomState.getPanY();

            sessionContext.setZoom(scale, panX, panY);
        }
    }

    @Override
    public void finish() {
        // This guards against a second stopSession when several paths finish, such as the quit
        // dialog, a timeout and session end. The flag survives recreation through
        // onSaveInstanceState.
        if (sessionQuitting) {
            LOG.info("already in finish, skip");
        } else {
            ProgressManager.getInstance(getApplicationContext()).stopSession();
            sessionQuitting = true;
            super.finish();
        }
    }

    class Win8DetectedCmdHandler implements CmdMessageReceiver.CmdHandler {

        @Override
        public void handle(SessionCmdBean cmdBean) {
            LOG.info("DesktopActivity::Win8Detected");
            // The flag also changes the hint dialogs and is kept across recreation. Message 106
            // switches to Win8 mode only when the server set no mode.
            isWin8Streamer = true;
            eventHandler.sendEmptyMessage(106);
            controlPanel.setWin8Streamer(isWin8Streamer);
        }

    }

    /**
     * Two command families, 16 and 24, are each registered with 1 for show and 0 for hide. All
     * four are added and removed together.
     */
    private static final String autoKbdShowCmdA = SessionCmdBean.getHeaderString(
            (short) 0, (short) 16, 1);
    private static final String autoKbdHideCmdA = SessionCmdBean.getHeaderString(
            (short) 0, (short) 16, 0);
    private static final String autoKbdShowCmdB = SessionCmdBean.getHeaderString(
            (short) 0, (short) 24, 1);
    private static final String autoKbdHideCmdB = SessionCmdBean.getHeaderString(
            (short) 0, (short) 24, 0);

    class KeyboardCmdHandler implements CmdMessageReceiver.CmdHandler {

        private int keyboardMsgWhat;

        public KeyboardCmdHandler(int keyboardMsgWhat) {
            this.keyboardMsgWhat = keyboardMsgWhat;
        }

        @Override
        public void handle(SessionCmdBean cmdBean) {
            // show is only logged. Whether this is a show or a hide comes from keyboardMsgWhat,
            // which was fixed when the handler was registered.
            boolean show = cmdBean.getWparam() == 1;
            // lparam must be a valid ordinal of VirtualKeyboardType. A value outside values()
            // throws ArrayIndexOutOfBoundsException here.
            Softkeyboard.VirtualKeyboardType extraParam = Softkeyboard.VirtualKeyboardType
                    .values()[cmdBean.getLparam()];

            LOG.trace("Softkeyboard::VirtualKBDEventHandler::doCmdHandler show:" + show + " type:" + extraParam);
            eventHandler.sendMessage(eventHandler.obtainMessage(
                    keyboardMsgWhat, extraParam));
        }

    }

    class ClipboardDataHandler implements DataMessageReceiver.DataHandler {

        @Override
        public void handle(SessionDataBean dataBean) {
            try {
                int iReadLenBytes = dataBean.getDataSize();
                LOG.debug("ReadDataThread::run msgType clipboard " + dataBean.getMsgType());
                byte[] bClipboardString = new byte[iReadLenBytes];
                int iRead = JNILib.nativeGetDataChannel(bClipboardString, bClipboardString.length);
                // The clipboard is updated only when the native read returns exactly the
                // advertised size. Short reads are dropped.
                if (iRead == iReadLenBytes) {
                    // skip the 136-byte message header and the NUL padding
                    String sOnlyClipboardString = new String(bClipboardString, 136,
                            iRead - 136, "UTF-8").replace("\u0000", "");
                    LOG.trace("ReadDataThread::run msgType clipboard string " + sOnlyClipboardString);
                    setClipboardText(sOnlyClipboardString);
                }
            } catch (Exception e) {
            }
        }
    }

    class OtmAudioCmdHandler implements CmdMessageReceiver.CmdHandler {

        @Override
        public void handle(SessionCmdBean cmdBean) {
            int lparam = cmdBean.getLparam();
            // Only bit 0 of lparam counts. For example, 3 enables audio and 2 disables it.
            final boolean audioEnabled = (lparam & 1) == 1;
            LOG.debug("DesktopActivity::OtmControlAudioChangedHandler, enable=" + audioEnabled);

            if (DesktopActivity.this.sessionRoles != null) {
                eventHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        sessionRoles.setAudioMode(audioEnabled);
                    }
                });
            }
        }

    }

    class OtmInputCmdHandler implements CmdMessageReceiver.CmdHandler {

        @Override
        public void handle(SessionCmdBean cmdBean) {
            int lparam = cmdBean.getLparam();
            // Only bit 0 of lparam counts. When input is turned off, the keyboard is hidden and
            // the gesture dialog is closed. dismissDialog throws if that dialog was never shown.
            final boolean inputEnabled = (lparam & 1) == 1;
            LOG.debug("DesktopActivity::OtmControlInputChangedHandler, enable=" + inputEnabled);

            if (DesktopActivity.this.sessionRoles != null) {
                eventHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        sessionRoles.setControlOn(inputEnabled);
                        if (controlPanel != null) {
                            controlPanel.showControlToast(inputEnabled);
                        }
                        if (softkeyboard != null) {
                            if (!inputEnabled) {
                                softkeyboard.hideSoftKeyboard();
                            }
                        }
                        // Dismiss gesture dialog
                        try {
                            dismissDialog(DIALOG_GESTURE_PAGE);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

    }

    class OtmWbStateCmdHandler implements CmdMessageReceiver.CmdHandler {

        @Override
        public void handle(SessionCmdBean cmdBean) {
            final int state = cmdBean.getLparam();
            String name = null;
            try {
                name = new String(cmdBean.getRes(), "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                LOG.info("DesktopActivity::OtmWBStateChangedHandler, " + e1.toString());
            }

            LOG.debug("DesktopActivity::OtmWBStateChangedHandler, WB state=" + state + ", Name=" + name);
            final String wbName = name;
            eventHandler.post(new Runnable() {

                @Override
                public void run() {
                    // State 0 removes the whiteboard or the drawer's content. State 1 shows the
                    // sharer's name. Other states are ignored. wbName may be null if decoding
                    // failed.
                    if (state == 0) {
                        if (whiteboard != null) {
                            whiteboard.release();
                        } else {
                            whiteboardDrawer.refresh();
                        }
                        controlPanel.hideIcon();
                        controlPanel.restoreScrollbarState();
                    } else if (1 == state) {
                        if (whiteboard != null) {
                            whiteboard.setStatusText(wbName);
                        } else {
                            whiteboardDrawer.showNotification(wbName);
                        }
                    }
                }
            });
        }

    }

    class OtmMultiInputCmdHandler implements CmdMessageReceiver.CmdHandler {

        @Override
        public void handle(SessionCmdBean cmdBean) {
            int lparam = cmdBean.getLparam();
            boolean multiInputEnabled = lparam > 0;
            LOG.debug("DesktopActivity::OtmMultiInputChangedHandler,Mutli input enable=" + multiInputEnabled);
        }

    }

    class OtmFeatureCmdHandler implements CmdMessageReceiver.CmdHandler {

        @Override
        public void handle(SessionCmdBean cmdBean) {
            int featureSet = cmdBean.getLparam();
            // Bit 0 of lparam gates the update. In featureSet1, bit 1 marks host, bit 2 control,
            // bit 4 audio, and bit 8 set means unavailable. For example, 5 is an available host
            // with audio and no control.
            boolean showFlag = (featureSet & 1) == 1;
            if (showFlag) {
                OtmConsts.SessionInfo si = new OtmConsts.SessionInfo(cmdBean);
                ParticipantListAdapter.Participant p = new ParticipantListAdapter.Participant();
                p.setId(si.srcId);
                p.setHost((si.featureSet1 & 1) == 1);
                p.setAudio((si.featureSet1 & 4) == 4);
                p.setControl((si.featureSet1 & 2) == 2);
                p.setAvailable((si.featureSet1 & 8) != 8);
                p.setName(new String(si.name).split("\u0000", 2)[0]);
                // The host entry is always relabelled "Host (...)" with the local client name, in
                // place of the name from the command.
                if (p.isHost()) {
                    p.setName("Host" + " (" + RemoteApp.getFulongClientFrom(DesktopActivity.this)
                            .getDeviceName() + ")");
                }

                LOG.debug("DesktopActivity::OtmControlFeatureChangedHandler, Participant change:" + p.toString());
                if (sessionManagerPanel != null) {
                    sessionManagerPanel.updateParticipant(p);
                }
            }
        }
    }

    private ControlPanel.ControlPanelStateChangeListener controlPanelStateListener = new ControlPanel.ControlPanelStateChangeListener() {

        @Override
        public void onStateChanged(ControlPanel controlPanel, boolean isShown) {
            // The trackpad and session panel offset by the panel height while it is shown, and by
            // 0 once it is hidden.
            int height = controlPanel.getPanelHeight();
            LOG.trace("DesktopActivity::onControlPanelStateChanged isShown:" + isShown + " height:" + height);
            trackpad.setOffset(R.layout.session_controlpanel, isShown ? height : 0);
            if (sessionManagerPanel != null) {
                sessionManagerPanel.updateBottomOffset(R.layout.session_controlpanel, isShown ? height : 0);
            }
        }

    };

    /**
     * The checkbox is shown only for the automatic show from onResume. In that case a Win8
     * streamer opens on the Win8 page.
     */
    private void showGestureDialog(boolean chkboxVisible) {
        Bundle dlgBundle = new Bundle();
        dlgBundle.putBoolean("CHKBOX_SHOW", chkboxVisible);
        if (chkboxVisible && isWin8Streamer)
            dlgBundle.putSerializable("GESTURE_PAGE_INDEX", SessionEventHandler.TouchMode.WIN8_MODE);
        try {
            showDialog(DIALOG_GESTURE_PAGE, dlgBundle);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * With hints enabled, the mode is shown as a hint dialog, whose dismissal then shows the
     * toast. Otherwise only the toast appears.
     */
    private void showTouchModeToast() {
        if (HintsPager.isHintChecked(this)) {
            Bundle dlgBundle = new Bundle();
            dlgBundle.putSerializable("ToastTouchMode", touchMode);
            dlgBundle.putBoolean("CHKBOX_SHOW", true);
            try {
                showDialog(DIALOG_GESTURE_TOAST, dlgBundle);
            } catch (Exception e) {
                LOG.error("DesktopActivity::showSessionGestureToastNewDialog show dialog failed", e);
            }
        } else {
            toastBuilder.showTextWithBackground(touchMode.toString(this),
                    R.drawable.session_toast_bg);
        }
    }

    private RepeatTimer idleTimer = null;

    @Override
    public void onUserInteraction() {
        LOG.trace("DesktopActivity::onUserInteraction");
        // Any touch or key restarts the idle countdown. The timer is null until late in onCreate.
        if (idleTimer != null)
            idleTimer.restart();
        super.onUserInteraction();
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Unhandled trackball events fall back to the default handling.
        return trackballHandler.handleTrackballEvent(event) || super.onTrackballEvent(event);
    }

    /**
     * A manual open always shows a close button. The automatic open happens once and then turns
     * off future auto popups.
     */
    private void showWhiteboardHelp(boolean needCheckShowAuto) {
        HelpPagerDialog whiteboardHelpDialog = new HelpPagerDialog();
        if (!needCheckShowAuto) {
            whiteboardHelpDialog.setShowCloseButton(true);
            whiteboardHelpDialog.show(getSupportFragmentManager(), "DIALOG_WB_HELP");
        } else if (HelpPagerDialog.isAutoPopupNeeded(this)) {
            whiteboardHelpDialog.setShowCloseButton(false);
            whiteboardHelpDialog.show(getSupportFragmentManager(), "DIALOG_WB_HELP");
            HelpPagerDialog.disableAutoPopup(this);
        }
    }

    private int idleTimeoutMs = 0;
    private TextView idleHintView = null;
    private LinearLayout idleHintLayout = null;

    private boolean cursorCenterPending = true;

    private void showIdleHint() {
        if (null == idleHintView) {
            return;
        }
        // The layout is added only while not already shown, so repeated ticks do not add it twice.
        if (!idleHintView.isShown()) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            surfaceView.addView(idleHintLayout, layoutParams);
            String hint = getResources().getString(R.string.idle_timeout_hint,
                    idleTimeoutMs / 1000 / 60);
            idleHintView.setText(hint);
        }
    }

    private void hideIdleHint() {
        if ((idleHintLayout != null) && (idleHintLayout.isShown())) {
            surfaceView.removeView(idleHintLayout);
        }
    }

    public boolean isRdpSession() {
        if (server == null) {
            return false;
        }
        LOG.debug("DesktopActivity::isRDPSession rdpType:" + server.getMacRDPType());
        // Any positive RDP type counts as an RDP session. A missing server counts as not RDP.
        return server.getMacRDPType() > 0;
    }

    private final RendererHelper playerHelper = new RendererHelper();

    private final String clipboardDataHeader = SessionDataBean.getHeaderString(
            0, 253);

    private boolean isWin8Streamer = false;

    private final String multiTouchCmd = SessionCmdBean.getHeaderString(
            (short) 0, (short) 17,
            IrisMsgConsts.STREAMER_REQUEST_ENUM.STREAMER_REQ_TYPE_MULTITOUCH.ordinal());

    private final String otmInputStateCmd = SessionCmdBean.getHeaderString(
            (short) 0, (short) 70,
            OtmConsts.OTM_CLIENT_CONTROL_ENUM.OTM_CONTROL_INPUT_STATE.ordinal());
    private final String otmAudioStateCmd = SessionCmdBean.getHeaderString(
            (short) 0, (short) 70,
            OtmConsts.OTM_CLIENT_CONTROL_ENUM.OTM_CONTROL_AUDIO_STATE.ordinal());
    private final String otmWbStateCmd = SessionCmdBean.getHeaderString(
            (short) 0, (short) 70,
            OtmConsts.OTM_CLIENT_CONTROL_ENUM.OTM_CONTROL_WB_STATE.ordinal());
    private final String otmMultiInputCmd = SessionCmdBean.getHeaderString(
            (short) 0, (short) 70,
            OtmConsts.OTM_CLIENT_CONTROL_ENUM.OTM_CONTROL_MULTI_INPUT.ordinal());
    private final String otmFeatureCmd = SessionCmdBean.getHeaderString(
            (short) 0, (short) 70,
            OtmConsts.OTM_CLIENT_CONTROL_ENUM.OTM_CONTROL_FEATURE.ordinal());

    private SessionRolesFactory.AudioChangeObserver audioChangeObserver = new SessionRolesFactory.AudioChangeObserver() {

        @Override
        public void update(Observable observable, Object data) {
            // The flag is written here and read in the posted task. An enable waits for focus the
            // same way as in onResume.
            audioEnabled = (Boolean) data;
            eventHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (audioEnabled) {
                        if (!controlPanel.isMuted()) {
                            if (windowFocused) {
                                JNILib.nativeAudioStart();
                                resumeAudioOnFocus = false;
                            } else {
                                resumeAudioOnFocus = true;
                            }
                        }
                    } else {
                        JNILib.nativeAudioStop();
                    }
                }
            });
        }

    };
}
