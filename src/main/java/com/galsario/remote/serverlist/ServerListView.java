/*
 * A ListView of server items with a fixed footer and either a plain header or, when
 * Common.isAllowedRegion() is true, a pull-to-refresh header. setup must be called before use: it
 * attaches the header, footer and adapter and, in the pull-to-refresh case, builds the arrow
 * animations and measures the header. onTouchEvent steps each gesture through updatePull and
 * finishRefresh. These grow the header, move it between the normal, pull and release states and,
 * when released past the threshold, send REFRESH_MESSAGE to the handler given to setup. An item
 * click either clears another selection or goes to the OnServerClickListener.
 */
package com.galsario.remote.serverlist;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.classroom.R;
import com.galsario.remote.utils.Common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerListView extends ListView implements AdapterView.OnItemClickListener {
    @SuppressWarnings("FieldCanBeLocal")
    private final Logger logger = LoggerFactory.getLogger("ST-View");

    private OnServerClickListener clickListener;
    private View headerView; // The header view
    private View footerView; // The footer view
    private RelativeLayout headerLayout; // Header layout
    private TextView pullText; // Pull to refresh text
    private ImageView arrowImage; // Pull to refresh image
    private TextView updatedAtText; // Last updated time
    private RotateAnimation rotateUpAnimation; // Rotation animation
    private RotateAnimation rotateDownAnimation; // Rotation animation

    private static final int STATE_NORMAL = 1; // Normal state
    private static final int STATE_PULL = 2; // Drop-down Refresh State
    private static final int STATE_RELEASE = 3; // Release drop-down refresh state

    private boolean scrolling = false;
    /**
     * Holds one of the STATE_ constants; setPullState and resetPull keep the header's arrow and
     * text in step with it.
     */
    private int state; // The head view status
    private boolean pulling; // Whether a pull-down is in progress
    private int startY; // Y position where the pull started
    private int headerHeight; // Height of the pull-to-refresh header

    /**
     * Sent as an empty message to the handler from setup when a pull is let go in the release
     * state.
     */
    public static final int REFRESH_MESSAGE = 1028;

    Handler handler;

    private ServerListAdapter adapter;

    public ServerListView(Context context) {
        super(context);
    }

    public ServerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ServerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setServerClickListener(OnServerClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click that deselects another item is used up here and does not reach the listener.
        boolean deselectedSomething = adapter.deselectOthers(null);
        if (deselectedSomething) {
            return;
        }
        if (clickListener != null) {
            // With a header and footer added, getAdapter returns the wrapping adapter, so the
            // click position already counts the header row.
            ServerListItem item = (ServerListItem) getAdapter().getItem(position);
            if (item == null) {
                return;
            }
            clickListener.onServerClick((ServerListAdapter.ServerItemView) view);
        }
    }

    public void setup(ServerListAdapter adapter, Handler handler) {
        this.adapter = adapter;
        this.handler = handler;

        // Only this branch fills headerLayout and the text and arrow fields that the pull methods
        // use, so those methods only work after a setup that took this branch.
        if (Common.isAllowedRegion()) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            headerLayout = (RelativeLayout) mInflater.inflate(R.layout.serverlist_pull_to_refresh_head, this, false);
            headerView = headerLayout;
            pullText = (TextView) headerLayout.findViewById(R.id.pull_to_refresh_text);
            arrowImage = (ImageView) headerLayout.findViewById(R.id.pull_to_refresh_image);
            updatedAtText = (TextView) headerLayout.findViewById(R.id.pull_to_refresh_updated_at);
            addHeaderView(headerLayout, null, false);
        } else {
            headerView = LayoutInflater.from(getContext()).inflate(R.layout.server_list_headerview, null);
            addHeaderView(headerView, null, false);
        }

        footerView = LayoutInflater.from(getContext()).inflate(R.layout.server_list_footerview, null);
        addFooterView(footerView, null, false);

        setAdapter(this.adapter);
        setOnItemClickListener(this);

        if (Common.isAllowedRegion()) {
            // Over-scroll is turned off so that the pull gesture, not the platform's over-scroll
            // effect, handles dragging past the top.
            if (Build.VERSION.SDK_INT >= 9) {
                setOverScrollMode(View.OVER_SCROLL_NEVER);
            }

            rotateUpAnimation = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateUpAnimation.setInterpolator(new LinearInterpolator());
            rotateUpAnimation.setDuration(250);
            rotateUpAnimation.setFillAfter(true);
            rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateDownAnimation.setInterpolator(new LinearInterpolator());
            rotateDownAnimation.setDuration(250);
            rotateDownAnimation.setFillAfter(true);

            state = STATE_NORMAL;
            // The header has not been laid out yet, so it is measured by hand to get its natural
            // height, which updatePull uses as the base height and for the threshold.
            measureView(headerLayout);
            headerHeight = headerLayout.getMeasuredHeight();
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getFooterView() {
        return footerView;
    }

    public void applyLayoutMargins() {
        ViewGroup.MarginLayoutParams listLayout = (ViewGroup.MarginLayoutParams) getLayoutParams();
        listLayout.setMargins(
                (int) getResources().getDimension(R.dimen.server_list_margin_left),
                0,
                (int) getResources().getDimension(R.dimen.server_list_margin_right),
                0
        );

        // The list_header_img view is looked up only in the plain header layout.
        if (!Common.isAllowedRegion())
        {
            ViewGroup.MarginLayoutParams headerLayout = (ViewGroup.MarginLayoutParams) getHeaderView().findViewById(R.id.list_header_img).getLayoutParams();
            headerLayout.topMargin = (int) getResources().getDimension(R.dimen.server_list_margin_top);
        }

        ViewGroup.MarginLayoutParams footerLayout = (ViewGroup.MarginLayoutParams) getFooterView().findViewById(R.id.list_footer_img).getLayoutParams();
        footerLayout.bottomMargin = (int) getResources().getDimension(R.dimen.server_list_margin_top);

        // Cancels any pull in progress without requesting a refresh, and clears the scrolling
        // flag.
        finishRefresh(false);
    }
    
    /**
     * isRelease is true only for ACTION_UP. A refresh is requested only then, and only if the
     * header reached the release state; ACTION_CANCEL resets without one.
     */
    private void finishRefresh(boolean isRelease) {
        if (pulling) {
            if (isRelease && state == STATE_RELEASE) {
                handler.sendEmptyMessage(REFRESH_MESSAGE);
            }
            resetPull();
            smoothScrollToPosition(0);
            pulling = false;
        }
        scrolling = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (Common.isAllowedRegion()) {
            int action = ev.getAction();
            int y = (int) ev.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    startY = y;
                    pulling = false;
                    scrolling = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once a gesture has moved up by more than 5 pixels it counts as scrolling,
                    // and it cannot start a pull until the next ACTION_DOWN.
                    if (!scrolling) {
                        updatePull(ev);
                    }
                    if (pulling) {
                        // While pulling, the list is pinned to its first row so the growing header
                        // stays in view.
                        setSelection(0);
                    } else if (startY - ev.getY() > 5) {
                        scrolling = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    finishRefresh(true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    finishRefresh(false);
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void updatePull(MotionEvent ev) {
        // A pull starts only when the list is at its very top and the finger has moved more than 5
        // pixels down from ACTION_DOWN. startY then moves to this point, so the header grows from
        // zero extra height.
        if (!pulling && headerLayout.getTop() == 0 && getFirstVisiblePosition() == 0 &&
                ev.getY() - startY > 5) {
            pulling = true;
            startY = (int) ev.getY();
        }
        if (pulling) {
            // The header grows by half the drag distance and never drops below its measured
            // height: dragging 90 pixels past startY adds 45.
            int offset = (int) ((ev.getY() - startY) / 2);
            if (offset < 0) {
                offset = 0;
            }

            ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
            params.height = headerHeight + offset;
            headerLayout.setLayoutParams(params);
            // The release threshold is the header height, but never less than 50 pixels. With a
            // 40-pixel header, an offset of 60 enters STATE_RELEASE, 30 gives STATE_PULL and 0
            // goes back to STATE_NORMAL.
            if (offset > (headerHeight > 50 ? headerHeight : 50)) {  // Change status
                setPullState(STATE_RELEASE);
            } else if (offset > 0) {
                setPullState(STATE_PULL);
            } else {
                setPullState(STATE_NORMAL);
            }
        }
    }

    private void setPullState(int state) {
        // Repeating the current state does nothing, so animations are not restarted on every move
        // event.
        if (this.state == state) return;

        switch (state) {
            case STATE_NORMAL:
                resetPull();
                break;
            case STATE_PULL:
                arrowImage.setVisibility(View.VISIBLE);
                pullText.setText(R.string.pull_to_refresh);
                pullText.setVisibility(View.VISIBLE);
                // Coming back from the release state rotates the arrow down again; going into the
                // pull state straight from normal needs no rotation.
                if (this.state != STATE_NORMAL) {
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(rotateDownAnimation);
                }
                break;
            case STATE_RELEASE:
                arrowImage.setVisibility(View.VISIBLE);
                pullText.setText(R.string.release_to_refresh);
                pullText.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.startAnimation(rotateUpAnimation);
                break;
        }
        this.state = state;
    }

    private void resetHeaderHeight() {
        ViewGroup.LayoutParams params = headerLayout.getLayoutParams();
        params.height = headerHeight;
        headerLayout.setLayoutParams(params);
    }

    private void resetPull() {
        // When setPullState moves to STATE_NORMAL, it calls this before updating the field, so the
        // old state is still set and the reset runs.
        if (this.state != STATE_NORMAL) {
            state = STATE_NORMAL;

            resetHeaderHeight();
            pullText.setText("");
            pullText.setVisibility(View.GONE);
            arrowImage.setImageResource(R.drawable.pull_arrow);
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.GONE);
        }
    }

    private void measureView(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Width comes from a zero, unspecified parent spec. Height is exact when the layout params
        // fix a positive height, otherwise unspecified, so the child reports its natural height.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        int lpHeight = params.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    void setLastUpdated(CharSequence lastUpdated) {
        // A null value hides the updated-at text. updatedAtText is set only by the pull-to-refresh
        // branch of setup.
        if (lastUpdated != null) {
            updatedAtText.setVisibility(View.VISIBLE);
            updatedAtText.setText(lastUpdated);
        } else {
            updatedAtText.setVisibility(View.GONE);
        }
    }

    public interface OnServerClickListener {
        void onServerClick(ServerListAdapter.ServerItemView listItem);
    }
}
