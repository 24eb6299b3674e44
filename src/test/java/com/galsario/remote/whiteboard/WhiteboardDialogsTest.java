/*
 * Drives the whiteboard help pager and the progress dialog inside a Robolectric FragmentActivity.
 * The help dialog is shown through the support fragment manager. The main looper is idled after
 * the show and after clicks, so page changes and the dismissal have run before the views or the
 * fragment manager are read.
 */
package com.galsario.remote.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.galsario.classroom.R;
import com.galsario.remote.whiteboard.dialog.HelpPagerDialog;
import com.galsario.remote.whiteboard.dialog.WhiteboardProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WhiteboardDialogsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh activity
     * and fragment manager.
     */
    private final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    @Test
    public void helpPagerStepsThroughItsPagesAndPopsUpOnlyOnce() {
        // The auto-popup flag starts set and reads as cleared once disableAutoPopup has run for
        // this context.
        assertTrue(HelpPagerDialog.isAutoPopupNeeded(activity));
        HelpPagerDialog.disableAutoPopup(activity);
        assertFalse(HelpPagerDialog.isAutoPopupNeeded(activity));

        HelpPagerDialog dialog = new HelpPagerDialog();
        dialog.setShowCloseButton(true);
        dialog.show(activity.getSupportFragmentManager(), HelpPagerDialog.DIALOG_TAG);
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialog.getView();
        ViewPager pager = (ViewPager) view.findViewById(R.id.wb_help_viewpager);
        Button back = (Button) view.findViewById(R.id.wb_help_back);
        Button next = (Button) view.findViewById(R.id.wb_help_next);
        assertEquals(View.VISIBLE, view.findViewById(R.id.wb_help_close).getVisibility());
        // On the first page the back button is INVISIBLE, so it keeps its space rather than being
        // GONE.
        assertEquals(View.INVISIBLE, back.getVisibility());

        // Seven clicks on next reach page index 7, where next shows the start label. One click on
        // back restores the next label.
        for (int i = 0; i < 7; i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(7, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.start_button), next.getText().toString());
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.next_button), next.getText().toString());
        // From index 6, the first click returns to page 7 and the second, now the start button,
        // dismisses the dialog. After that, its fragment tag no longer resolves.
        next.performClick();
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(HelpPagerDialog.DIALOG_TAG));
    }

    @Test
    public void progressDialogShowsItsMessageWithTheCancelHidden() {
        WhiteboardProgressDialog dialog = new WhiteboardProgressDialog(activity);
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.wb_initializing),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
    }
}
