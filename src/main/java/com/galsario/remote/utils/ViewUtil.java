/*
 * Caches the display metrics and a single-pane or multi-pane flag in static fields, and offers
 * stateless helpers for sizes, framework resource ids, text styling, the soft keyboard and list
 * padding. initDisplayInfo fills the cached metrics that getScreenHeight reads. setMultiPane sets
 * the flag that the two setup methods read. Each setter has to run before its readers for them to
 * see its value.
 */
package com.galsario.remote.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.preference.PreferenceActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Display facts and small view helpers shared by the screens.
 */
public class ViewUtil {

    /**
     * Filled in place by initDisplayInfo. Until then every field is 0, which getScreenHeight
     * treats as not yet known.
     */
    private static final DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Starts false, so setupPreferenceActivity and setupView strip list padding until
     * setMultiPane(true) is called.
     */
    private static boolean multiPane = false;

    public static void initDisplayInfo(Display display, Context context) {
        display.getMetrics(displayMetrics);
    }

    public static boolean isTablet(Context context) {
        // Masking leaves only the size class. Large and xlarge both pass the >= test, while small,
        // normal and undefined (0) do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenHeight(Context context) {
        // Before initDisplayInfo has run, the height comes from the context's resources instead of
        // the cache.
        if (displayMetrics.heightPixels == 0) {
            return context.getResources().getDisplayMetrics().heightPixels;
        }
        return displayMetrics.heightPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and at density 1.33 gives
        // 13.3, so 13.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A framework drawable by name; 0 when the platform has none. */
    public static int getDrawableId(String name) {
        return Resources.getSystem().getIdentifier(name, "drawable", "android");
    }

    /** A framework view id by name; 0 when the platform has none. */
    public static int getInternalViewId(String name) {
        return Resources.getSystem().getIdentifier(name, "id", "android");
    }

    /** Shows full with its first occurrence of part in color. */
    public static void setHighlightText(TextView view, String full, String part, int color) {
        SpannableString text = new SpannableString(full);
        // Only the first match is coloured: full "a-b-b" with part "b" gives start 2 and a span
        // over [2, 3). When part is absent, the text is set without a span.
        int start = full.indexOf(part);
        if (start >= 0) {
            text.setSpan(new ForegroundColorSpan(color), start, start + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
    }

    public static void underlineText(TextView view) {
        // ORing keeps any paint flags already set on the view.
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public static void styleAsLink(TextView view) {
        underlineText(view);
        view.setTextColor(view.getLinkTextColors());
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** In landscape the keyboard pans the form instead of squeezing it. */
    public static void adjustToDisplay(Display display, Activity activity) {
        // A fresh DisplayMetrics is used, so the cache filled by initDisplayInfo is left as it
        // was. A square display counts as portrait and gets resize.
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        activity.getWindow().setSoftInputMode(dm.widthPixels > dm.heightPixels
                ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    public static void setMultiPane(boolean isMultiPane) {
        multiPane = isMultiPane;
    }

    public static boolean isMultiPane() {
        return multiPane;
    }

    /** Headers span the whole width of a single pane. */
    public static void setupPreferenceActivity(PreferenceActivity activity) {
        if (!multiPane) {
            activity.getListView().setPadding(0, 0, 0, 0);
        }
    }

    /** A fragment's list in a single pane spans the whole width. */
    public static void setupView(View view, Activity activity) {
        ListView list = (ListView) view.findViewById(android.R.id.list);
        if (list != null && !multiPane) {
            list.setPadding(0, 0, 0, 0);
        }
    }
}
