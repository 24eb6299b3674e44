/*
 * Shows eight help pages as a full-screen dialog fragment built on a ViewPager, with a row of dot
 * indicators and Back, Next and Close buttons. onActivityCreated sets up the adapter, the dots and
 * the buttons. From then on the page-change listener keeps Back's visibility, Next's label and the
 * single enabled dot in step with the current page. showCloseButton has to be set through
 * setShowCloseButton before onActivityCreated runs, and it is saved to and restored from instance
 * state. Two static helpers read and clear the preference that decides whether the help should
 * open by itself.
 */
package com.galsario.remote.whiteboard.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galsario.classroom.R;
import com.galsario.remote.utils.Common;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpPagerDialog extends DialogFragment {

    private static final Logger LOG = LoggerFactory.getLogger("ST-View");

    public static final String DIALOG_TAG = "DIALOG_WB_HELP";
    /**
     * This key is read by isAutoPopupNeeded and cleared by disableAutoPopup.
     */
    private static final String AUTO_POPUP_KEY = "WB_AUTO_POPUP_HELP";

    private ViewPager viewPager;
    private HelpPagerAdapter pagerAdapter;
    private LinearLayout indicatorLayout;
    private List<View> indicatorViews = new ArrayList<>();

    private Button closeButton;
    private Button backButton;
    private Button nextButton;

    /**
     * The default of false keeps Close GONE unless a caller or saved state turns it on.
     */
    private boolean showCloseButton = false;
    /**
     * Starts as UNDEFINED, so the first configuration change that carries a real orientation
     * counts as a change and refreshes the pages.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.trace("WBHelpPagerDialog::onCreate");

        // Applied in onCreate, before the dialog is built, so the full-screen style takes effect.
        setStyle(STYLE_NORMAL, R.style.ViewPagerFullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LOG.trace("WBHelpPagerDialog::onCreateView");

        return inflater.inflate(R.layout.wb_help_pager_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LOG.trace("WBHelpPagerDialog::onActivityCreated savedInstanceState:" + savedInstanceState);

        // Restores the flag written by onSaveInstanceState() under the same "mIsShowClose" key.
        if(savedInstanceState != null)
            showCloseButton = savedInstanceState.getBoolean("mIsShowClose");

        pagerAdapter = new HelpPagerAdapter(getChildFragmentManager());
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        viewPager = (ViewPager) getView().findViewById(R.id.wb_help_viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);

        // The list and layout are cleared first, so running this again leaves one dot per page
        // rather than a duplicate set.
        indicatorViews.clear();
        indicatorLayout = (LinearLayout) getView().findViewById(R.id.wb_help_indicator);
        indicatorLayout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = 2;
        params.gravity = Gravity.CENTER;

        // One dot per page: with getCount() of 8, that gives eight dots, all disabled at first.
        for(int i = 0; i < pagerAdapter.getCount(); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(R.drawable.indicator_white_selector);
            imageView.setEnabled(false);
            indicatorViews.add(imageView);
            indicatorLayout.addView(imageView, params);
        }
        // Enables the dot for page 0. The catch covers an adapter with no pages, where the list is
        // empty.
        try {
            indicatorViews.get(0).setEnabled(true);
        } catch (IndexOutOfBoundsException e){
        }

        closeButton = (Button) getView().findViewById(R.id.wb_help_close);
        backButton = (Button) getView().findViewById(R.id.wb_help_back);
        nextButton = (Button) getView().findViewById(R.id.wb_help_next);
        closeButton.setOnClickListener(navClickListener);
        backButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // Back starts hidden to match page 0; Close uses GONE so it takes no space when it isn't
        // shown.
        backButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Only onActivityCreated reads this flag, so calling it after that point doesn't change the
     * visible button until the view is built again.
     */
    public void setShowCloseButton(boolean isShow) {
        LOG.trace("WBHelpPagerDialog::setShowCloseButton isShow:" + isShow);
        showCloseButton = isShow;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LOG.trace("WBHelpPagerDialog::onSaveInstanceState");

        outState.putBoolean("mIsShowClose", showCloseButton);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LOG.trace("WBHelpPagerDialog::onConfigurationChanged");

        // The pages are rebuilt only when the orientation actually differs from the last one seen.
        if(orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            // pagerAdapter is assigned in onActivityCreated, so this path relies on that having
            // run first.
            pagerAdapter.refresh();
        }
    }

    public static boolean isAutoPopupNeeded(Context context) {
        LOG.trace("WBHelpPagerDialog::isNeedAutoPopupDlg");

        // Returns true when the key has never been written, so help pops up until disableAutoPopup
        // is called.
        return Common.getPreferences(context).getBoolean(AUTO_POPUP_KEY, true);
    }

    public static void disableAutoPopup(Context context) {
        LOG.trace("WBHelpPagerDialog::disableAutoPopup");

        // commit() writes the value synchronously before returning.
        Common.getPreferences(context).edit().putBoolean(AUTO_POPUP_KEY, false).commit();
    }

    private View.OnClickListener navClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.wb_help_close :
                    dismiss();
                    break;
                case R.id.wb_help_back :
                    // Back is INVISIBLE on page 0, so in normal use this runs only from page 1
                    // onward.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    break;
                case R.id.wb_help_next :
                    // Example with count 8: on index 0 to 6 Next moves one page forward, and on
                    // index 7 it dismisses.
                    int count = viewPager.getAdapter().getCount();
                    int index = viewPager.getCurrentItem();
                    // On the last page, where the label reads start, Next calls dismiss() instead of
                    // advancing.
                    if(index < (count - 1))
                        viewPager.setCurrentItem(index + 1);
                    else
                        dismiss();
                    break;
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            LOG.trace("WBHelpPagerDialog::onPageSelected position:" + position);

            final int count = viewPager.getAdapter().getCount();

            // With 8 pages: position 0 hides Back and shows the next label, position 7 shows Back
            // and the start label, and positions 1 to 6 show Back and the next label.
            if(position == 0) {
                backButton.setVisibility(View.INVISIBLE);
                nextButton.setText(R.string.next_button);
            } else if(position == (count - 1)) {
                backButton.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.start_button);
            } else {
                backButton.setVisibility(View.VISIBLE);
                nextButton.setText(R.string.next_button);
            }
            // Every dot is disabled first, then only the dot for the selected page is enabled.
            for(View imageView : indicatorViews)
                imageView.setEnabled(false);
            // A position with no matching dot is ignored, leaving all dots disabled.
            try {
                indicatorViews.get(position).setEnabled(true);
            } catch (IndexOutOfBoundsException e){}
        }
    };

    // Fragment Adapter
    private class HelpPagerAdapter extends FragmentPagerAdapter {

        public HelpPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each position maps to its own layout, wb_help_view0 to wb_help_view7. getCount must
            // stay equal to the number of cases.
            switch(position) {
                case 0 :
                    return HelpPageFragment.newInstance(R.layout.wb_help_view0);
                case 1 :
                    return HelpPageFragment.newInstance(R.layout.wb_help_view1);
                case 2 :
                    return HelpPageFragment.newInstance(R.layout.wb_help_view2);
                case 3 :
                    return HelpPageFragment.newInstance(R.layout.wb_help_view3);
                case 4 :
                    return HelpPageFragment.newInstance(R.layout.wb_help_view4);
                case 5 :
                    return HelpPageFragment.newInstance(R.layout.wb_help_view5);
                case 6 :
                    return HelpPageFragment.newInstance(R.layout.wb_help_view6);
                case 7 :
                    return HelpPageFragment.newInstance(R.layout.wb_help_view7);
            }
            return null;
        }

        @Override
        public int getItemPosition(Object object){
            // POSITION_NONE tells the pager that no existing page keeps its place.
            // notifyDataSetChanged in refresh() therefore tears down and re-adds every page,
            // rebuilding its view.
            return POSITION_NONE;
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Sets how many pages, indicator dots and getItem cases there are; all three must
            // agree.
            return 8;
        }
    }

    public static class HelpPageFragment extends Fragment {

        private int layoutRes;

        private static final String EXTRA_INDEX_KEY = "EXTRA_INDEX";

        /**
         * The value stored under EXTRA_INDEX_KEY is a layout resource id, not a page index.
         * Keeping it in the arguments lets a fragment recreated by the system read it back in
         * onCreate.
         */
        public final static HelpPageFragment newInstance(int extra) {

            HelpPageFragment fragment = new HelpPageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_INDEX_KEY, extra);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layoutRes = getArguments().getInt(EXTRA_INDEX_KEY);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflates whichever layout id was passed to newInstance.
            return inflater.inflate(layoutRes, container, false);
        }
    }
}
