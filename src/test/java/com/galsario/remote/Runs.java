package com.galsario.remote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galsario.remote.progress.LoginManager;
import com.galsario.remote.progress.ProgressManager;
import com.galsario.remote.serverlist.ServerListManager;
import com.galsario.stubs.CloudServer;
import com.galsario.stubs.ShadowJNILib;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the portal and computer-list runs share: the cloud stand-in trusted, the app's singletons
 * made anew for each run's application, and waiting on the app's threads from the main looper.
 */
final class Runs {
    static {
        try {
            System.setProperty("javax.net.ssl.trustStore", CloudServer.keyStore().getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Runs() {
    }

    /**
     * A run's application is new, so the singletons that keep an application are made anew; the
     * engine stand-in starts afresh too.
     */
    static void freshApp() throws Exception {
        ShadowJNILib.reset();
        LoginManager.getInstance(RuntimeEnvironment.getApplication()).clearInstance();
        ProgressManager.getInstance(RuntimeEnvironment.getApplication()).releaseInstance();
        java.lang.reflect.Field list = ServerListManager.class.getDeclaredField("instance");
        list.setAccessible(true);
        list.set(null, null);
    }

    /** Runs the main looper until done holds, while the app's threads work. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for an alert (not a progress) to show, and returns it. */
    static AlertDialog alert() {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the activity to start another one and returns its intent. */
    static Intent nextStarted(Activity activity) {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The page of this kind that the activity holds. */
    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
