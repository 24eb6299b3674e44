/*
 * Slides a view by a fixed offset over 300 ms and then moves it for real. The animation only draws
 * the view displaced, so when it ends the listener lays the view out at its old position plus the
 * deltas.
 */
package com.galsario.remote.session;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TranslateAnimationHelper extends TranslateAnimation {

    private View target;
    private int deltaX;
    private int deltaY;

    public TranslateAnimationHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslateAnimationHelper(View target, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);

        this.target = target;
        // Deltas are truncated to whole pixels; from 0 to 50.7 gives deltaX 50.
        deltaX = (int) (toXDelta - fromXDelta);
        deltaY = (int) (toYDelta - fromYDelta);

        setAnimationListener(listener);
        setDuration(300);
    }

    @Override
    public void start() {
        target.startAnimation(this);
    }

    private AnimationListener listener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            int centerX = target.getLeft();
            int centerY = target.getTop();

            int left = centerX + deltaX;
            int top = centerY + deltaY;
            int width = target.getWidth();
            int height = target.getHeight();

            // Clearing the animation before layout drops the drawn offset so the view is not
            // shifted twice; a view at left 100 with deltaX 50 ends at left 150.
            target.clearAnimation();
            target.layout(left, top, left + width, top + height);
        }
    };

}
