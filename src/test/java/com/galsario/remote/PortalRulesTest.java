package com.galsario.remote;

import static com.galsario.remote.Runs.alert;
import static com.galsario.remote.Runs.click;
import static com.galsario.remote.Runs.nextStarted;
import static com.galsario.remote.Runs.press;
import static com.galsario.remote.Runs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galsario.classroom.R;
import com.galsario.remote.utils.Common;
import com.galsario.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PortalRulesTest {
    private static final String EMAIL = "teacher@school.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private PortalClassroomActivity portal;

    @Before
    public void setUp() throws Exception {
        Runs.freshApp();
        cloud = new CloudServer();
        // The mode is set before the activity is built, so the activity and its pages start in
        // own-server mode; scannedLinksFillTheJoinPageAndChooseTheMode relies on this to see the
        // mode switch off.
        Common.setUseSc(app, true);
        portal = Robolectric.buildActivity(PortalClassroomActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Each test makes a new CloudServer in setUp, so it is stopped here even when the test
        // fails.
        cloud.stop();
    }

    /**
     * Runs.page throws an AssertionError naming the type when the activity holds no fragment of
     * that type.
     */
    private View page(Class<? extends Fragment> type) {
        return Runs.page(portal, type).getView();
    }

    /**
     * The view under id must be an EditText, or the cast throws.
     */
    private static String text(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    @Test
    public void joinTakesAHostWithAnOptionalPortOrHttpsAndACode() {
        View student = page(PortalJoinFragment.class);
        type(student, R.id.meeting_code_text, "482913");
        // The accepted forms are an IP with a port, a bare host name, and https with an explicit
        // port.
        for (String ok : new String[] {"127.0.0.1:8443", "sc.school.example", "https://sc.school.example:443"}) {
            type(student, R.id.url_text, ok);
            assertTrue(ok, student.findViewById(R.id.join_btn).isEnabled());
        }
        // The rejected inputs are the http scheme, a port above the TCP maximum of 65535, a space
        // inside the host, and an empty field.
        for (String bad : new String[] {"http://sc.school.example", "sc.school.example:70000", "sc school", ""}) {
            type(student, R.id.url_text, bad);
            assertFalse(bad, student.findViewById(R.id.join_btn).isEnabled());
        }
        type(student, R.id.url_text, "127.0.0.1:8443");
        // With a valid host restored, a code of only spaces still disables join, so whitespace
        // counts as no code.
        type(student, R.id.meeting_code_text, "   ");
        assertFalse(student.findViewById(R.id.join_btn).isEnabled());

        // The teacher page reports the same http address only after sign-in is clicked, through an
        // alert carrying the address error text.
        View teacher = page(PortalLoginFragment.class);
        type(teacher, R.id.url_text, "http://sc.school.example");
        type(teacher, R.id.email_text, EMAIL);
        type(teacher, R.id.password_text, "secret");
        click(teacher, R.id.sign_in_btn);
        assertEquals(app.getString(R.string.oobe_input_galsario_center_err_dec), shadowOf(alert()).getMessage().toString());
    }

    private void scan(String code) {
        // The code is delivered as a scanner result would arrive: the SCAN_RESULT extra, RESULT_OK
        // and request code 2.
        Runs.page(portal, PortalJoinFragment.class).onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    @Test
    public void scannedLinksFillTheJoinPageAndChooseTheMode() {
        View student = page(PortalJoinFragment.class);
        // In an st-classroom link, the host goes into the address field, the session query goes
        // into the code field, and own-server mode stays on.
        scan("st-classroom://sc.school.example/meeting?session=482913");
        assertEquals("sc.school.example", text(student, R.id.url_text));
        assertEquals("482913", text(student, R.id.meeting_code_text));
        assertTrue(Common.isUseSc(app));

        // A link of another form changes nothing, so the code from the previous scan, 482913,
        // remains.
        scan("https://www.example.com/?session=1");
        assertEquals("482913", text(student, R.id.meeting_code_text));

        // A link to this host still supplies its session, but it switches own-server mode off and
        // hides the address row.
        scan("st-classroom://api.vendor.example:443/meeting?session=555000");
        assertEquals("555000", text(student, R.id.meeting_code_text));
        assertFalse(Common.isUseSc(app));
        assertEquals(View.GONE, student.findViewById(R.id.url_addr_row).getVisibility());
    }

    /**
     * Each dialog returned here is pressed away before the next call, so alert() waits for the new
     * dialog rather than finding the old one still showing.
     */
    private AlertDialog signIn(CloudServer server, String email) {
        View teacher = page(PortalLoginFragment.class);
        type(teacher, R.id.url_text, server.address());
        type(teacher, R.id.email_text, email);
        type(teacher, R.id.password_text, "secret");
        click(teacher, R.id.sign_in_btn);
        return alert();
    }

    @Test
    public void signInErrorsShowTheirDialogs() throws Exception {
        // The account exists but is disabled; the first sign-in uses an unknown email, so the two
        // dialogs come in that order.
        cloud.account(EMAIL, "secret").disabled = true;
        AlertDialog dialog = signIn(cloud, "nobody@school.example");
        assertEquals(app.getString(R.string.oobe_login_diag_account_not_existed), shadowOf(dialog).getTitle());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        dialog = signIn(cloud, EMAIL);
        assertEquals(app.getString(R.string.oobe_login_diag_account_disabled), shadowOf(dialog).getTitle());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);

        // This server uses a new key store rather than the one Runs installs as the JVM trust
        // store, so its certificate raises the warning. Pressing positive proceeds past the
        // warning and into MainActivity.
        CloudServer untrusted = new CloudServer(CloudServer.newKeyStore());
        try {
            untrusted.account(EMAIL, "secret");
            dialog = signIn(untrusted, EMAIL);
            assertEquals(app.getString(R.string.ssl_certificate_warning_title), shadowOf(dialog).getTitle());
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(MainActivity.class.getName(), nextStarted(portal).getComponent().getClassName());
        } finally {
            untrusted.stop();
        }
    }
}
