/*
 * Runs a three-page swipeable portal whose pages, left to right, are the student join screen, a
 * home screen and the teacher login screen. onCreate reads an optional starting page from the
 * launching intent, attaches the fragment adapter to the pager and then moves to that page. The
 * home fragment's two buttons call back into the hosting activity's showPage to jump to the
 * teacher or student page. Back presses step one page to the left until the student page is
 * reached. The action bar menu opens the preference screen.
 */
package com.galsario.remote;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.galsario.classroom.R;
import com.galsario.remote.preference.PreferenceAbout;
import com.galsario.remote.utils.ViewUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalClassroomActivity extends FragmentActivity {
    /**
     * Pager positions, which getItem maps to fragments; onBackPressed depends on them being
     * ordered student 0, home 1, teacher 2.
     */
    public final static int PAGE_STUDENT = 0;
    public final static int PAGE_HOME = 1;
    public final static int PAGE_TEACHER = 2;

    /**
     * Intent extra key whose int value should be one of the PAGE_ constants; onCreate reads it to
     * pick the starting page.
     */
    public final static String EXTRA_PORTAL_PAGE = "PORTAL_PAGE";

    private static final Logger LOG = LoggerFactory.getLogger("ST-Login");


    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Starting position when the intent carries no page extra, so the portal opens on the middle
     * home page.
     */
    private int initialPage = PAGE_HOME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // getExtras can return null when the intent has no extras at all, hence the check before
        // reading the page.
        if(bundle != null && bundle.containsKey(EXTRA_PORTAL_PAGE)) {
            initialPage = bundle.getInt(EXTRA_PORTAL_PAGE, PAGE_HOME);
        }


        final ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayUseLogoEnabled(true);

        setContentView(R.layout.portal_classroom_layout);
        pageChangeListener = new PageChangeListener();

        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Called after setAdapter, because the pager has no pages to move to until an adapter is
        // attached.
        viewPager.setCurrentItem(initialPage);

        ViewUtil.initDisplayInfo(getWindowManager().getDefaultDisplay(),getApplicationContext());
    }

    /**
     * Moves the pager to the given position for the home fragment's buttons; any exception from
     * the pager is only printed, so a failed jump leaves the current page in place.
     */
    public void showPage(int page) {

        try {
            viewPager.setCurrentItem(page);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back only leaves the activity from the student page; elsewhere it moves one page left,
        // so from teacher it takes three presses: 2 to 1, 1 to 0, then finish.
        if(viewPager.getCurrentItem() == PAGE_STUDENT) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.portal_actionbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the settings item starts anything, with request code 6; returning true for every
        // item marks each one as handled.
        if (menuItem.getItemId() == R.id.menu_setting) {
            startActivityForResult(new Intent(this, PreferenceAbout.class), 6);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    private  class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }


    /**
     * Builds each page's fragment on demand; getItem and getCount must stay consistent with the
     * PAGE_ constants.
     */
    private class PagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch(i) {
                case PAGE_STUDENT:
                    return new PortalJoinFragment();

                case PAGE_HOME:
                    return new HomeFragment();

                case PAGE_TEACHER:
                    return new PortalLoginFragment();
            }

            // Reached only for positions outside 0 to 2, which the pager does not request while
            // getCount returns 3.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }


    /**
     * Middle page; its buttons cast getActivity() to PortalClassroomActivity, so this fragment
     * only works when hosted by that activity.
     */
    public static class HomeFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view =  inflater.inflate(R.layout.portal_home, container, false);

            View teacherButton = view.findViewById(R.id.teacher_txt);
            // The listener is attached only when the inflated layout contains this view; otherwise
            // the button is skipped without error.
            if(teacherButton != null) {
                teacherButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((PortalClassroomActivity) getActivity()).showPage(PAGE_TEACHER);
                    }
                });
            }

            View studentButton = view.findViewById(R.id.student_txt);
            if(studentButton != null) {
                studentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((PortalClassroomActivity) getActivity()).showPage(PAGE_STUDENT);
                    }
                });
            }


            return view;
        }
    }
}
