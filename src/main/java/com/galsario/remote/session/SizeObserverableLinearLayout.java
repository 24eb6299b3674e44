/*
 * A LinearLayout that reports each size change to a single optional listener after the framework's
 * own handling, passing the new and old width and height.
 */
package com.galsario.remote.session;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SizeObserverableLinearLayout extends LinearLayout
{
    public interface OnSizeChangeListener {
        public void onSizeChanged2(int w, int h, int oldw, int oldh);
    }

    private OnSizeChangeListener sizeListener;

    public SizeObserverableLinearLayout(Context context) {
        this(context, null);
    }

    public SizeObserverableLinearLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void setOnSizeChangeListener(OnSizeChangeListener l) {
        // Only one listener is held; setting a new one replaces the old, and null turns reporting
        // off.
        this.sizeListener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (sizeListener != null) {
            sizeListener.onSizeChanged2(w, h, oldw, oldh);
        }
    }
}
