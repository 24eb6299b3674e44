package com.galsario.remote.session.trackpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.RelativeLayout;

import com.galsario.remote.session.receiver.DataMessageReceiver;
import com.galsario.remote.utils.ViewUtil;

/**
 * Draws the trackpad's virtual cursor, an arrow whose tip sits at the last point from onTouchAt.
 * It takes no touches, so they reach the pad below it.
 */
public class TrackpadOverlay extends View {
    private final RelativeLayout layout;
    private final Path arrow = new Path();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cursorX = -1;
    private int cursorY = -1;

    public TrackpadOverlay(Context context, RelativeLayout layout, Trackpad trackpad) {
        super(context);
        this.layout = layout;
        int size = ViewUtil.dpToPx(context, 20);
        arrow.moveTo(0, 0);
        arrow.lineTo(0, size);
        arrow.lineTo(size * 0.3f, size * 0.75f);
        arrow.lineTo(size * 0.7f, size * 0.75f);
        arrow.close();
        fill.setColor(Color.WHITE);
        outline.setColor(Color.BLACK);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2);
        setVisibility(View.GONE);
        layout.addView(this, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void release() {
        layout.removeView(this);
    }

    /**
     * The visible part of the screen; the cursor is drawn only inside it.
     */
    public void setScreenSize(int width, int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }

    /**
     * The receiver of the session's data messages; the overlay draws its own pointer, so it needs
     * none of them.
     */
    public void setReceiver(DataMessageReceiver receiver) {
    }

    public void onTouchAt(int x, int y) {
        cursorX = x;
        cursorY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cursorX < 0 || cursorY < 0) return;
        canvas.save();
        canvas.translate(cursorX, cursorY);
        canvas.drawPath(arrow, fill);
        canvas.drawPath(arrow, outline);
        canvas.restore();
    }
}
