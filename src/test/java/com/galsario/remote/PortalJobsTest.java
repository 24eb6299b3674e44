/*
 * Robolectric tests that start the portal activity and walk its pages as a user would. They cover
 * page navigation, links, teacher sign-in and sign-out, error dialogs, joining a session by code
 * through to the desktop activity, QR scanning, nickname parsing, device activation and one-time
 * passwords. Each test gets a reset app and a new local CloudServer with one account, drives it
 * through the typed fields, and checks started intents, dialogs and stored preferences.
 * ShadowJNILib records engine options and sent messages, and feeds commands and status back.
 */
package com.galsario.remote;

import static com.galsario.remote.Runs.click;
import static com.galsario.remote.Runs.alert;
import static com.galsario.remote.Runs.nextStarted;
import static com.galsario.remote.Runs.page;
import static com.galsario.remote.Runs.press;
import static com.galsario.remote.Runs.type;
import static com.galsario.remote.Runs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.galsario.classroom.R;
import com.galsario.remote.bean.ServerBean;
import com.galsario.remote.player.DesktopActivity;
import com.galsario.remote.player.RemoteSurfaceView;
import com.galsario.remote.preference.PreferenceAbout;
import com.galsario.remote.preference.PreferenceSettings;
import com.galsario.remote.utils.Common;
import com.galsario.remote.utils.IrisMsgConsts;
import com.galsario.remote.whiteboard.WhiteboardTest;
import com.galsario.stubs.CloudServer;
import com.galsario.stubs.ShadowJNILib;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the start and the portal, from the screen a user starts on. */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    /**
     * The account that every sign-in test uses; prefs are checked against it after sign-in and
     * sign-out.
     */
    private static final String EMAIL = "teacher@school.example";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's own preference store, so tests can seed keys the app reads and read back what it
     * saved.
     */
    private final SharedPreferences prefs = Common.getPreferences(app);
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        // Resets the app before the server is made, so state from an earlier test does not carry
        // over.
        Runs.freshApp();
        cloud = new CloudServer();
        // Registers the shared account with the password that signIn callers pass for a successful
        // sign-in.
        cloud.account(EMAIL, "secret");
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's new CloudServer starts clean.
        cloud.stop();
    }

    private PortalClassroomActivity portal() {
        // setup() takes the activity through create, start and resume, so the pager's fragments
        // have views to click.
        return Robolectric.buildActivity(PortalClassroomActivity.class).setup().get();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * The home buttons move the pager to the teacher or student page. Back and the join page's
     * forward button return home, two further backs from home finish the portal, and the settings
     * item opens the about screen for result.
     */
    @Test
    public void portalPagesFollowTheButtonsBackAndMenu() {
        PortalClassroomActivity portal = portal();
        androidx.viewpager.widget.ViewPager pager = portal.findViewById(R.id.view_pager);
        assertEquals(PortalClassroomActivity.PAGE_HOME, pager.getCurrentItem());
        click(page(portal, PortalClassroomActivity.HomeFragment.class).getView(), R.id.teacher_txt);
        assertEquals(PortalClassroomActivity.PAGE_TEACHER, pager.getCurrentItem());
        portal.onBackPressed();
        click(page(portal, PortalClassroomActivity.HomeFragment.class).getView(), R.id.student_txt);
        assertEquals(PortalClassroomActivity.PAGE_STUDENT, pager.getCurrentItem());
        click(page(portal, PortalJoinFragment.class).getView(), R.id.nav_forward_btn);
        assertEquals(PortalClassroomActivity.PAGE_HOME, pager.getCurrentItem());
        portal.onBackPressed();
        portal.onBackPressed();
        assertTrue(portal.isFinishing());

        portal = portal();
        // A second portal is needed because the first one is finishing.
        shadowOf(portal).clickMenuItem(R.id.menu_setting);
        assertEquals(PreferenceAbout.class.getName(), shadowOf(portal).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Without SC mode both links open web pages. After SC mode is switched on, forgot-password
     * shows a dialog with the SC text instead.
     */
    @Test
    public void forgotPasswordAndTrialLinksAnswer() {
        View teacher = page(portal(), PortalLoginFragment.class).getView();
        click(teacher, R.id.free_trial);
        assertEquals("https://www.vendor.example/trial", shadowOf(app).getNextStartedActivity().getDataString());
        click(teacher, R.id.pwd_forgot);
        assertEquals("https://portal.vendor.example/forgot", shadowOf(app).getNextStartedActivity().getDataString());
        Common.setUseSc(app, true);
        teacher = page(portal(), PortalLoginFragment.class).getView();
        click(teacher, R.id.pwd_forgot);
        assertEquals(app.getString(R.string.oobe_forget_pwd_text_ste), message(alert()));
    }

    private View signIn(PortalClassroomActivity portal, String password) {
        View teacher = page(portal, PortalLoginFragment.class).getView();
        // The CloudServer's own address goes into the server field, so the sign-in request reaches
        // it.
        type(teacher, R.id.url_text, cloud.address());
        type(teacher, R.id.email_text, EMAIL);
        type(teacher, R.id.password_text, password);
        click(teacher, R.id.sign_in_btn);
        return teacher;
    }

    /**
     * A successful SC sign-in starts the computer list, returns RESULT_LOGIN, finishes the portal,
     * and stores the server address and email in prefs.
     */
    @Test
    public void teacherSignsInOnScAndLandsOnTheComputerList() {
        Common.setUseSc(app, true);
        PortalClassroomActivity portal = portal();
        signIn(portal, "secret");
        assertEquals(MainActivity.class.getName(), nextStarted(portal).getComponent().getClassName());
        assertEquals(PortalLoginFragment.RESULT_LOGIN, shadowOf(portal).getResultCode());
        assertTrue(portal.isFinishing());
        assertEquals(cloud.address(), Common.getCloudScAddress(prefs));
        assertEquals(EMAIL, Common.getScEmail(prefs));
    }

    /** Settings > Account, as the computer list opens it. */
    private static PreferenceActivity accountPage() {
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceSettings.class).setup().get();
        // Position 1 of the settings headers is the Account entry. Idling the main looper lets its
        // page open before the caller looks for its views.
        settings.getListView().performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return settings;
    }

    /**
     * After sign-out, the teacher page returns with the email kept, the password emptied and
     * sign-in disabled, and it does not sign in again by itself. A second account can then sign
     * in, and its email shows on the account page.
     */
    @Test
    public void signOutLetsASecondTeacherSignIn() {
        Common.setUseSc(app, true);
        cloud.account("second@school.example", "other");
        PortalClassroomActivity portal = portal();
        signIn(portal, "secret");
        nextStarted(portal);
        PreferenceActivity settings = accountPage();
        click(settings.getWindow().getDecorView(), R.id.sign_out_btn);

        // The portal is built from the intent that sign-out started, as the app itself would open
        // it.
        PortalClassroomActivity teacherPage = Robolectric.buildActivity(PortalClassroomActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        View teacher = page(teacherPage, PortalLoginFragment.class).getView();
        // Ten seconds of idle time give any delayed automatic sign-in a chance to start an
        // activity, which the next line rules out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertNull(shadowOf(teacherPage).getNextStartedActivity());
        assertEquals(EMAIL, ((EditText) teacher.findViewById(R.id.email_text)).getText().toString());
        assertEquals("", ((EditText) teacher.findViewById(R.id.password_text)).getText().toString());
        assertFalse(teacher.findViewById(R.id.sign_in_btn).isEnabled());

        type(teacher, R.id.email_text, "second@school.example");
        type(teacher, R.id.password_text, "other");
        click(teacher, R.id.sign_in_btn);
        assertEquals(MainActivity.class.getName(), nextStarted(teacherPage).getComponent().getClassName());
        assertEquals("second@school.example",
                ((EditText) accountPage().findViewById(R.id.email_text)).getText().toString());
    }

    /**
     * The title comes from the app's string, while the message is the server's own text, shown as
     * received.
     */
    @Test
    public void wrongPasswordShowsItsDialog() {
        Common.setUseSc(app, true);
        signIn(portal(), "guess");
        AlertDialog dialog = alert();
        assertEquals(app.getString(R.string.connect_pwd_wrong_tilte), shadowOf(dialog).getTitle());
        assertEquals("Wrong password", message(dialog));
    }

    @Test
    public void cloudModeEndsInTheNoLicenceDialog() {
        // A stored cloud address switches the teacher page to cloud mode. The address field is
        // hidden, sign-in ends in the invalid-login dialog, and that dialog's positive button
        // opens the classroom site.
        prefs.edit().putString("SP_KEY_CLOUD_ADDR", cloud.address()).commit();
        PortalClassroomActivity portal = portal();
        View teacher = page(portal, PortalLoginFragment.class).getView();
        assertEquals(View.GONE, teacher.findViewById(R.id.url_text).getVisibility());
        type(teacher, R.id.email_text, EMAIL);
        type(teacher, R.id.password_text, "secret");
        click(teacher, R.id.sign_in_btn);
        AlertDialog dialog = alert();
        assertEquals(app.getString(R.string.classroom_login_invalid), shadowOf(dialog).getTitle());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.classroom_site), shadowOf(portal).getNextStartedActivity().getDataString());
    }

    /** A teacher's computer shares a session under code 482913; its streamer is awake on the LAN. */
    private View studentPage(PortalClassroomActivity portal) {
        cloud.account("zero@vendor.example", "PASSWORD_PLACEHOLDER");
        CloudServer.Computer host = new CloudServer.Computer("30", "HOST-UUID", "Teacher PC");
        host.contact("LOCALRELAY", "192.168.1.20", 8600, "E5F6");
        cloud.sessions.put("482913", new CloudServer.Session("482913", "0A0B0C", "192.168.1.20", host));
        // The streamer added to ShadowJNILib carries the same UUID, address and port as the
        // session's host computer.
        ShadowJNILib.streamers.add(ServerListJobsTest.streamer("HOST-UUID", "Teacher PC", "192.168.1.20", 8600));
        View student = page(portal, PortalJoinFragment.class).getView();
        // The address row shows because the callers have turned SC mode on.
        assertEquals(View.VISIBLE, student.findViewById(R.id.url_addr_row).getVisibility());
        type(student, R.id.url_text, cloud.address());
        type(student, R.id.meeting_peer_name, "Amy");
        return student;
    }

    /**
     * Joining by code opens the desktop activity with the host's name, the nickname and the host
     * address, and the compat-mode prefs show in the engine options. A status of -1 then ends the
     * session and returns to the portal.
     */
    @Test
    public void studentJoinsBySessionCodeIntoTheDesktopAndBack() {
        Common.setUseSc(app, true);
        PortalClassroomActivity portal = portal();
        View student = studentPage(portal);
        // Join stays disabled until a session code is typed.
        assertTrue(!student.findViewById(R.id.join_btn).isEnabled());
        type(student, R.id.meeting_code_text, "482913");
        // compatible mode and no background run, set in the portal's settings since it opened
        prefs.edit().putBoolean("SP_KEY_COMPATIBLE_MODE", true).putBoolean("SP_KEY_RUN_BACKGROUND", false).commit();
        click(student, R.id.join_btn);
        // The join completes later, so the test polls until the desktop activity has been
        // requested.
        until(() -> shadowOf(portal).peekNextStartedActivityForResult() != null);
        // Slots 0 and 13 of the recorded engine options hold the canvas render type and the common
        // decoder type after the prefs set above.
        assertEquals(Integer.valueOf(SessionContext.RenderTypes.CANVAS), ShadowJNILib.options.get(0));
        assertEquals(Integer.valueOf(SessionContext.DecoderTypes.COMMON), ShadowJNILib.options.get(13));
        assertEquals(Integer.valueOf(0), ShadowJNILib.options.get(23));
        Intent desktop = shadowOf(portal).getNextStartedActivityForResult().intent;
        assertEquals("com.galsario.remote.player.DesktopActivity", desktop.getComponent().getClassName());
        ServerBean server = (ServerBean) desktop.getSerializableExtra(ServerBean.class.getCanonicalName());
        assertEquals("Teacher PC", server.getMacName());
        assertEquals("Amy", server.getMacSessionNickName());
        assertEquals("192.168.1.20", server.getMacIP());

        // the student leaves the session on the engine stand-in; the portal stops it
        ActivityController<DesktopActivity> run = Robolectric.buildActivity(DesktopActivity.class, desktop).setup();
        DesktopActivity session = run.get();
        assertEquals(0, JNILib.nativeGetSessionST());

        // the teacher's PC reports a touch screen: its touch mode comes on, and the student, who
        // has no control, still sends no touch
        RemoteSurfaceView surface = ReflectionHelpers.getField(session, "surfaceView");
        // The queued command carries the multi-touch request type as the host's report. The test
        // waits for the gesture pad to enter trackpad mode before touching.
        ShadowJNILib.queueCmd(WhiteboardTest.cmd(0, 17, IrisMsgConsts.STREAMER_REQUEST_ENUM.STREAMER_REQ_TYPE_MULTITOUCH.ordinal(), 0, null));
        until(surface.getGesturePad()::isTrackpadMode);
        // Cleared so that the check below sees only what the tap sends.
        ShadowJNILib.sent.clear();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 200, 100, 0));
        }
        assertFalse(ShadowJNILib.sent.toString(), ShadowJNILib.sent.toString().contains("mouse"));
        // A status of -1 from the engine makes the desktop activity finish; its result is then
        // handed to the portal by hand.
        ShadowJNILib.queueStatus(-1);
        until(session::isFinishing);
        shadowOf(portal).receiveResult(desktop, shadowOf(session).getResultCode(), shadowOf(session).getResultIntent());
        run.pause().stop().destroy();
        // After the portal receives the result and the desktop is destroyed, the session state
        // reads -1 and the TIMES counter has reached 1.
        assertEquals(-1, JNILib.nativeGetSessionST());
        assertEquals(1, prefs.getInt("TIMES", 0));
    }

    /**
     * An unknown code gives the invalid-token dialog, which cannot be cancelled.
     */
    @Test
    public void wrongCodeShowsTheJoinFailedDialog() {
        Common.setUseSc(app, true);
        View student = studentPage(portal());
        type(student, R.id.meeting_code_text, "000000");
        click(student, R.id.join_btn);
        AlertDialog dialog = alert();
        assertEquals(app.getString(R.string.join_invalid_token_title), shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.join_invalid_token_msg), message(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void scannedClassroomLinkFillsAddressAndCodeAfterTheCameraIsAllowed() {
        // Registers a camera so the scan button has one to ask permission for.
        ShadowCamera.addCameraInfo(0, new android.hardware.Camera.CameraInfo());
        PortalClassroomActivity portal = portal();
        View student = page(portal, PortalJoinFragment.class).getView();
        assertEquals(View.GONE, student.findViewById(R.id.url_addr_row).getVisibility());
        click(student, R.id.qr_scan_btn);
        // 100 ms of idle time lets the permission request be made before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ShadowActivity.PermissionsRequest ask = shadowOf(portal).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant has to be both recorded on the app and delivered to the activity before the
        // scanner starts.
        portal.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

        Intent scan = shadowOf(portal).peekNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scanned link fills the address field with its host and port and the code field with
        // its session value. It also turns SC mode on, which shows the address row.
        shadowOf(portal).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "st-classroom://sc.school.example:8443/meeting?session=482913"));
        assertEquals("sc.school.example:8443", ((EditText) student.findViewById(R.id.url_text)).getText().toString());
        assertEquals("482913", ((EditText) student.findViewById(R.id.meeting_code_text)).getText().toString());
        assertTrue(Common.isUseSc(app));
        assertEquals(View.VISIBLE, student.findViewById(R.id.url_addr_row).getVisibility());
    }

    @Test
    public void nicknameWithAnAddressSetsTheServer() {
        View student = page(portal(), PortalJoinFragment.class).getView();
        type(student, R.id.meeting_peer_name, "Amy@meet.school.example:8443");
        ((EditText) student.findViewById(R.id.meeting_peer_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Amy", ((EditText) student.findViewById(R.id.meeting_peer_name)).getText().toString());
        assertEquals("meet.school.example:8443", Common.getServerAddress(prefs));
        assertEquals("meet.school.example:8443", message(alert()));
    }

    @Test
    public void newDeviceIsActivatedByItsCode() {
        Common.setUseSc(app, true);
        // An activation code on the account sends the sign-in to device activation.
        cloud.accounts.get(EMAIL).activationCode = "ACT-1";
        PortalClassroomActivity portal = portal();
        signIn(portal, "secret");
        Intent next = nextStarted(portal);
        assertEquals(PortalActivateDeviceActivity.class.getName(), next.getComponent().getClassName());
        PortalActivateDeviceActivity activate = Robolectric.buildActivity(PortalActivateDeviceActivity.class, next).setup().get();
        View root = activate.findViewById(android.R.id.content);
        assertEquals(EMAIL, ((EditText) root.findViewById(R.id.email_text)).getText().toString());

        // A wrong code gets the server's refusal text. The right one gets a success dialog naming
        // the email, after which the portal's home page opens and the device's UUID is on the
        // account.
        type(root, R.id.activation_text, "ACT-2");
        click(root, R.id.activation_btn);
        AlertDialog failed = alert();
        assertEquals("Invalid activation code", message(failed));
        press(failed, DialogInterface.BUTTON_POSITIVE);

        type(root, R.id.activation_text, "ACT-1");
        click(root, R.id.activation_btn);
        AlertDialog done = alert();
        assertEquals(app.getString(R.string.activate_diag_success_text, EMAIL), message(done));
        press(done, DialogInterface.BUTTON_POSITIVE);
        Intent back = shadowOf(activate).getNextStartedActivity();
        assertEquals(PortalClassroomActivity.PAGE_HOME, back.getIntExtra(PortalClassroomActivity.EXTRA_PORTAL_PAGE, -1));
        assertTrue(cloud.accounts.get(EMAIL).devices.contains(RemoteApp.getFulongClientFrom(app).getUuid()));
    }

    @Test
    public void oneTimePasswordSetsTheNewPasswordOrShowsTheRefusal() {
        Common.setUseSc(app, true);
        Common.setScEmail(prefs, "former@school.example");
        CloudServer.Account account = cloud.accounts.get(EMAIL);
        // The account has no password but a one-time password, so signing in with it leads to the
        // one-time password screen.
        account.password = null;
        account.oneTimePassword = "tmp-4711";
        ActivityController<PortalClassroomActivity> run = Robolectric.buildActivity(PortalClassroomActivity.class).setup();
        PortalClassroomActivity portal = run.get();
        signIn(portal, "tmp-4711");
        Intent next = nextStarted(portal);
        // Pausing the portal mirrors it going behind the new activity, so the later resume can be
        // checked.
        run.pause();
        assertEquals(PortalOneTimePwdActivity.class.getName(), next.getComponent().getClassName());
        PortalOneTimePwdActivity otp = Robolectric.buildActivity(PortalOneTimePwdActivity.class, next).setup().get();
        View root = otp.findViewById(android.R.id.content);

        // Changing the server's one-time password makes the first attempt fail with its refusal
        // message.
        account.oneTimePassword = "tmp-0000";
        type(root, R.id.password_text, "n3w pw");
        type(root, R.id.password_confirm, "n3w pw");
        click(root, R.id.initpassword_btn);
        AlertDialog refused = alert();
        assertEquals("Invalid one-time password", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);

        account.oneTimePassword = "tmp-4711";
        type(root, R.id.password_text, "n3w pw");
        type(root, R.id.password_confirm, "n3w pw");
        click(root, R.id.initpassword_btn);
        AlertDialog done = alert();
        assertEquals(app.getString(R.string.initpassword_diag_init_success_text), message(done));
        press(done, DialogInterface.BUTTON_POSITIVE);
        assertEquals("n3w pw", account.password);
        assertTrue(otp.isFinishing());
        // the teacher page, back on top, goes on signed in with the new password
        run.resume();
        assertEquals(MainActivity.class.getName(), nextStarted(portal).getComponent().getClassName());
        assertEquals("n3w pw", RemoteApp.getFulongClientFrom(app).getPassword());
    }
}
