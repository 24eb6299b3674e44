package com.galsario.remote.session.scrollbar;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.galsario.remote.utils.InputEventHelper;
import com.galsario.remote.utils.StVerticalSeekBar;
import com.galsario.remote.utils.ViewUtil;

/**
 * The on-screen scroll bar at the right edge: a self-centring seek bar. While its thumb is pulled
 * away from the middle, the remote desktop scrolls that way, faster the further it is pulled.
 */
public class ScrollbarController implements StVerticalSeekBar.OnSeekBarChangeListener {
    private static final int CENTER = 50;
    private static final long REPEAT_MS = 100;

    private final StVerticalSeekBar bar;
    private final Handler handler = new Handler();
    private int progress = CENTER;

    /**
     * Sends one wheel step per period while the thumb is off centre; above the centre scrolls up.
     */
    private final Runnable scroller = new Runnable() {
        @Override
        public void run() {
            int step = (progress - CENTER) / 10;
            if (step != 0) {
                InputEventHelper.sendScroll(0, step);
            }
            handler.postDelayed(this, REPEAT_MS);
        }
    };

    public ScrollbarController(Context context, RelativeLayout root) {
        bar = new StVerticalSeekBar(context);
        int width = ViewUtil.dpToPx(context, 40);
        int height = ViewUtil.dpToPx(context, 240);
        bar.setMeasuredSize(width, height);
        bar.setOnSeekBarChangeListener(this);
        bar.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        root.addView(bar, params);
    }

    public boolean isShown() {
        return bar.getVisibility() == View.VISIBLE;
    }

    public void show() {
        bar.setVisibility(View.VISIBLE);
    }

    public void hide() {
        bar.setVisibility(View.GONE);
        onStopTrackingTouch(bar);
    }

    /**
     * Keeps the bar clear of views on the right edge, such as the trackpad's buttons.
     */
    public void setRightOffset(int width) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bar.getLayoutParams();
        params.rightMargin = width;
        bar.setLayoutParams(params);
    }

    @Override
    public void onStartTrackingTouch(StVerticalSeekBar seekBar) {
        handler.removeCallbacks(scroller);
        handler.post(scroller);
    }

    @Override
    public void onProgressChanged(StVerticalSeekBar seekBar, int progress) {
        this.progress = progress;
    }

    @Override
    public void onStopTrackingTouch(StVerticalSeekBar seekBar) {
        handler.removeCallbacks(scroller);
        progress = CENTER;
    }
}
