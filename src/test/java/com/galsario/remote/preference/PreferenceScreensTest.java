/*
 * Drives the app's preference screens under Robolectric: it opens each screen activity, taps list
 * headers and preference rows, and checks what lands in shared preferences, the ShadowJNILib
 * option map, sent broadcasts and started intents. The helpers page and tap turn a header or row
 * into a list item click. They then drain the main looper, so fragment commits and click handlers
 * have run before any assertion reads state. Each test starts from a re-initialized login manager
 * and ends by clearing the user holder, so a notification or sign-in set in one test cannot reach
 * the next.
 */
package com.galsario.remote.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.galsario.classroom.R;
import com.galsario.remote.FulongUserHolder;
import com.galsario.remote.SupportMailer;
import com.galsario.remote.crypto.StringCipher;
import com.galsario.remote.fulong.xml.FulongNotification;
import com.galsario.remote.progress.LoginManager;
import com.galsario.remote.utils.Common;
import com.galsario.stubs.ShadowJNILib;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {
    /**
     * JUnit builds a new instance per test, so these fields are bound to that test's application
     * and its preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Common.getPreferences(app);

    /**
     * Clearing before initializing gives each test a freshly initialized login manager rather than
     * one left by an earlier test; the notification test relies on this to read "Not signed in".
     */
    @Before
    public void signedOutState() {
        LoginManager.getInstance(app).clearInstance();
        LoginManager.getInstance(app).initialize();
    }

    /**
     * FulongUserHolder is static, so without this the notification stored by one test would still
     * be there in the next.
     */
    @After
    public void clearUser() {
        FulongUserHolder.clear();
    }

    /**
     * Runs every task queued on the main looper, so posted fragment transactions and click work
     * finish before the caller asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() drives the activity through create, start, resume and visible, so its views and
     * headers exist when it is returned.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps header i and returns the page it shows. */
    private static Fragment page(PreferenceActivity activity, int i) {
        // Header i sits at list position i; the clicked view may be null because the click only
        // dispatches the position.
        activity.getListView().performItemClick(null, i, i);
        idle();
        // The newest fragment in the manager is taken as the page just shown, which only holds
        // because idle() has let the header's transaction commit.
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static void tap(PreferenceFragment page, String key) {
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        Preference preference = page.findPreference(key);
        // Rows are matched by identity with the preference object. If the key is missing, no row
        // matches and nothing is clicked, but the looper is still idled.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /**
     * Each title is followed by '|'; one header gives "General|". Splitting on "\\|" later yields
     * one entry per header, since String.split drops the trailing empty piece.
     */
    private String titles(PreferenceActivity activity) {
        StringBuilder titles = new StringBuilder();
        for (PreferenceActivity.Header header : activity.getHeaders()) {
            titles.append(header.getTitle(app.getResources())).append('|');
        }
        return titles.toString();
    }

    @Test
    public void settingsFromTheComputerListShowGeneralOptionsThatReachCommonAndTheEngine() {
        PreferenceSettings settings = open(PreferenceSettings.class, new Intent(app, PreferenceSettings.class));
        assertEquals("General|Account|Experimental features|", titles(settings));

        PreferenceFragment general = (PreferenceFragment) page(settings, 0);
        assertTrue(general instanceof FragmentGeneral);
        assertEquals("General", settings.getActionBar().getTitle());
        // keys and defaults are parallel arrays; entry i of one pairs with entry i of the other.
        String[] keys = { "HINTCHECK", "AUTOLOCK", "SP_KEY_RUN_BACKGROUND", "SP_KEY_AUTO_CONNECT", "SP_KEY_SHOW_OFFLINE",
                "SP_KEY_COMPATIBLE_MODE", "SP_KEY_NETWORK_DEGRADATION", "SP_KEY_2FINGER_SWITCH_TRACKPAD", "USRTRACK" };
        boolean[] defaults = { true, false, true, false, false, false, true, true, true };
        for (int i = 0; i < keys.length; i++) {
            assertNotNull(keys[i], general.findPreference(keys[i]));
            // The fallback is the opposite of the expected default, so a key that was never
            // written fails. For example, HINTCHECK expects true and falls back to false.
            assertEquals(keys[i], defaults[i], prefs.getBoolean(keys[i], !defaults[i]));
        }

        tap(general, "AUTOLOCK");
        assertTrue(prefs.getBoolean("AUTOLOCK", false));
        tap(general, "SP_KEY_NETWORK_DEGRADATION");
        // Turning network degradation off writes 0 into entry 12 of the shadow's options, and the
        // second tap writes 1 back. Both the preference and the engine side are checked.
        assertEquals(Integer.valueOf(0), ShadowJNILib.options.get(12));
        assertFalse(prefs.getBoolean("SP_KEY_NETWORK_DEGRADATION", true));
        tap(general, "SP_KEY_NETWORK_DEGRADATION");
        assertEquals(Integer.valueOf(1), ShadowJNILib.options.get(12));
        tap(general, "SP_KEY_SHOW_OFFLINE");
        assertTrue(prefs.getBoolean("SP_KEY_SHOW_OFFLINE", false));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is inspected, and its action must be the preference key itself.
        assertEquals("SP_KEY_SHOW_OFFLINE", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void notificationOpensTheAccountPageAndSignOutReturnsToThePortal() throws Exception {
        // Credentials and a notification are stored before the screen opens. The password is
        // stored encrypted, yet the page must show the plain "secret".
        Common.setCloudEmail(prefs, "teacher@school.example");
        Common.setCloudPassword(prefs, StringCipher.getInstance(app).encrypt("secret"));
        Common.setCloudTempPassword(prefs, "sealed");
        Common.setCloudScAddress(prefs, "sc.school.example");
        FulongUserHolder.updateNotification(new Persister().read(FulongNotification.class,
                "<notification><info>Service pauses tonight</info></notification>"));

        // The extra makes the screen open straight on the Account page instead of the header list.
        Intent intent = new Intent(app, PreferenceSettings.class).putExtra("showNotification", true);
        PreferenceSettings settings = open(PreferenceSettings.class, intent);
        assertEquals("Account", settings.getActionBar().getTitle());
        assertTrue(settings.findViewById(R.id.sign_out_btn).isShown());
        assertEquals("teacher@school.example", ((TextView) settings.findViewById(R.id.email_text)).getText().toString());
        assertEquals("secret", ((TextView) settings.findViewById(R.id.password_text)).getText().toString());
        assertEquals("Not signed in", ((TextView) settings.findViewById(R.id.log_stat)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.sc_url).getVisibility());
        assertTrue(settings.findViewById(R.id.notification_hint).isShown());
        assertEquals("Service pauses tonight", ((TextView) settings.findViewById(R.id.notification_msg)).getText().toString());

        // Signing out must drop the temporary cloud password, start the portal on page 2 with
        // CLEAR_TOP, and finish this screen.
        settings.findViewById(R.id.sign_out_btn).performClick();
        assertNull(Common.getCloudTempPassword(prefs));
        Intent portal = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.galsario.remote.PortalClassroomActivity", portal.getComponent().getClassName());
        assertEquals(2, portal.getIntExtra("PORTAL_PAGE", 0));
        assertTrue((portal.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void moreShowsTheHelpPagesAboutAndAcknowledgements() throws Exception {
        PreferenceMore more = open(PreferenceMore.class, new Intent(app, PreferenceMore.class));
        assertEquals("Gestures|Questions|Computer list|Hosting a session|Finding a computer|About|Acknowledgements|",
                titles(more));
        // Seven titles drive seven header clicks on the same activity. Each branch below checks
        // one page by its index in the title order asserted above.
        String[] titles = titles(more).split("\\|");
        for (int i = 0; i < titles.length; i++) {
            Fragment page = page(more, i);
            assertEquals(titles[i], more.getActionBar().getTitle());
            assertTrue(titles[i], page.getView().isShown());
            if (i == 0) {
                assertEquals(1, ((ViewGroup) page.getView().findViewById(R.id.fragment_gesture)).getChildCount());
            } else if (i == 1) {
                assertEquals("Visit https://support.example/tickets/new", text(page, R.id.ticket_link));
            } else if (i == 2) {
                assertTrue(text(page, R.id.offline_stream_txt).contains(" 30 "));
            } else if (i == 3) {
                assertTrue(page instanceof HelpPersonal.HostSessionFragment);
            } else if (i == 4) {
                assertTrue(text(page, R.id.help_discovery3_content).contains("Classroom"));
            } else if (i == 5) {
                assertEquals("Version 2.6.6.4 (build 86650)", text(page, R.id.version_info));
            } else {
                WebView web = (WebView) page.getView().findViewById(R.id.acknowledgement);
                assertEquals("file:///android_asset/AcknowledgementsPersonal.htm", shadowOf(web).getLastLoadedUrl());
            }
        }
        // Opening the asset throws if the file the acknowledgements page loads is not packaged.
        app.getAssets().open("AcknowledgementsPersonal.htm").close();
    }

    @Test
    public void moreWithoutNetworkSignsOutToThePortalHome() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the More screen does not stay open: it starts the portal on page
        // 1 and finishes during setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        PreferenceMore more = open(PreferenceMore.class, new Intent(app, PreferenceMore.class));
        Intent portal = shadowOf(more).getNextStartedActivity();
        assertEquals("com.galsario.remote.PortalClassroomActivity", portal.getComponent().getClassName());
        assertEquals(1, portal.getIntExtra("PORTAL_PAGE", 0));
        assertTrue(more.isFinishing());
    }

    @Test
    public void aboutFromThePortalTogglesScAndClearsTheOtherModesPasswords() {
        // Both modes get a password pair, so the test can see which pair each toggle clears.
        Common.setScPassword(prefs, "sc");
        Common.setScTempPassword(prefs, "sc-temp");
        Common.setCloudPassword(prefs, "cloud");
        Common.setCloudTempPassword(prefs, "cloud-temp");
        // The controller is kept so the activity can be recreated later in the test.
        ActivityController<PreferenceAbout> turns = Robolectric.buildActivity(PreferenceAbout.class, new Intent(app, PreferenceAbout.class)).setup();
        PreferenceAbout about = turns.get();
        assertEquals("General|", titles(about));
        PreferenceFragment page = (PreferenceFragment) page(about, 0);
        for (String key : new String[] { "SP_KEY_USE_SC", "HINTCHECK", "AUTOLOCK", "SP_KEY_RUN_BACKGROUND",
                "SP_KEY_COMPATIBLE_MODE", "SP_KEY_NETWORK_DEGRADATION", "USRTRACK" }) {
            assertNotNull(key, page.findPreference(key));
        }

        // Turning sc on clears the sc pair and leaves the cloud password; turning it back off
        // clears the cloud pair.
        tap(page, "SP_KEY_USE_SC");
        assertTrue(Common.isUseSc(app));
        assertNull(Common.getScPassword(prefs));
        assertNull(Common.getScTempPassword(prefs));
        assertEquals("cloud", Common.getCloudPassword(prefs));
        tap(page, "SP_KEY_USE_SC");
        assertFalse(Common.isUseSc(app));
        assertNull(Common.getCloudPassword(prefs));
        assertNull(Common.getCloudTempPassword(prefs));
        tap(page, "SP_KEY_NETWORK_DEGRADATION");
        assertEquals(Integer.valueOf(0), ShadowJNILib.options.get(12));

        // turned, the screen still reports the change when it closes
        about = turns.recreate().get();
        about.finish();
        assertEquals(101, shadowOf(about).getResultCode());
    }

    @Test
    public void experimentalPageMailsTheLogAndOnlyThatMailCarriesIt() {
        // A line is logged first so there is log content for the mail to carry.
        LoggerFactory.getLogger("ST-Main").info("log for the mail");
        PreferenceSettings settings = open(PreferenceSettings.class, new Intent(app, PreferenceSettings.class));
        // Header 2 is Experimental features, by the title order checked in the first test.
        PreferenceFragment experimental = (PreferenceFragment) page(settings, 2);
        tap(experimental, "SEND_LOG_BY_EMAIL");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support-education@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The log goes out as a content URI stream attached to an ACTION_SEND intent.
        assertEquals("content", ((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Called directly with false, the mailer starts a send intent with no stream, so only the
        // log mail carries an attachment.
        SupportMailer.sendEmail(settings, false, null);
        assertNull(shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void appCompatHostsOpenFromTheirManifestEntries() throws Exception {
        // hosts, keys and counts are parallel. Each host must show its key, and its list must have
        // exactly that many adapter rows: 9 for the main host, 7 for the portal host.
        Class<?>[] hosts = { PreferenceMainActivity.class, PreferencePortalActivity.class };
        String[] keys = { "SP_KEY_NETWORK_DEGRADATION", "SP_KEY_USE_SC" };
        int[] counts = { 9, 7 };
        for (int i = 0; i < hosts.length; i++) {
            Intent intent = new Intent().setClassName(app, hosts[i].getName());
            // getActivityInfo throws NameNotFoundException for a host that is not declared in the
            // manifest, failing the test before the host is opened.
            app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            // asSubclass only satisfies open's Activity bound; the cast to AppCompatActivity is
            // what needs the host to use the support action bar.
            AppCompatActivity host = (AppCompatActivity) open(hosts[i].asSubclass(Activity.class), intent);
            assertNotNull(host.getSupportActionBar());
            PreferenceFragmentCompat page = (PreferenceFragmentCompat) host.getSupportFragmentManager()
                    .findFragmentById(R.id.preference_content);
            assertNotNull(page.findPreference(keys[i]));
            assertEquals(counts[i], page.getListView().getAdapter().getItemCount());
        }
    }
}
