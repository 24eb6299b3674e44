/*
 * Checks the program's start under Robolectric in one test. The launch intent is taken from the
 * manifest and must name FirstActivity. That activity's first screen is a warning dialog, which
 * must wait for a choice and must finish the activity on either button. PortalClassroomActivity is
 * then built directly and must open on its home page. A local CloudServer is started only so its
 * address can be printed, then stopped, and report prints each step so a run shows what was
 * reached.
 */
package com.galsario.remote;

import static com.galsario.remote.Runs.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.galsario.classroom.R;
import com.galsario.stubs.CloudServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start under Robolectric, its host here (README: mvn -B -q test -Dtest=StartTest):
 * the manifest's application and launcher, the screen that the launcher reaches, and the portal
 * behind that integrity check; it reports each, and where the cloud stand-in listens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Prefixes every line with "[start]" so these lines can be picked out of the test output.
     */
    private static void report(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void launcherWarnsAndThePortalOpensBehindTheCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        report("application " + app.getClass().getName());
        // The launcher is found through the package manager, as the platform finds it, not by
        // naming a class, so the assert below checks the manifest itself.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(FirstActivity.class, launcher);
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(warning).getMessage().toString();
        report("launcher " + launcher.getSimpleName() + " reached: dialog \"" + shadowOf(warning).getTitle() + "\": " + message);
        // The message must be the cracked_warn_desc string formatted with "Google Play".
        assertEquals(app.getString(R.string.cracked_warn_desc, "Google Play"), message);
        // Two seconds of main-looper time pass with no activity started, which shows the dialog
        // does not move on by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(first).getNextStartedActivity());
        press(warning, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the market page for this package and finishes the launcher.
        assertEquals("market://details?id=com.galsario.classroom", shadowOf(first).getNextStartedActivity().getDataString());
        assertTrue(first.isFinishing());
        // A second launcher is built because the first one has finished; the negative button must
        // finish this one as well.
        first = Robolectric.buildActivity(launcher, launch).setup().get();
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());

        PortalClassroomActivity portal = Robolectric.buildActivity(PortalClassroomActivity.class).setup().get();
        int page = ((ViewPager) portal.findViewById(R.id.view_pager)).getCurrentItem();
        report("behind the check, PortalClassroomActivity shows page " + page + " (0 student, 1 home, 2 teacher)");
        // The report lists 0 student, 1 home and 2 teacher; PAGE_HOME must be the page shown
        // first.
        assertEquals(PortalClassroomActivity.PAGE_HOME, page);

        CloudServer cloud = new CloudServer();
        report("cloud stand-in (stubs/com/galsario/stubs/CloudServer) listens at " + cloud.address()
                + ": that address goes in the sign-in or join address field; the own-server (SC) mode that shows"
                + " those fields is the portal menu's Settings > \"" + app.getString(R.string.settings_use_sc) + "\"");
        // Stopping the server frees its port before the test ends.
        cloud.stop();
    }
}
