/*
 * Base state for a drawing tool, holding color, size and a dash flag, and serializable.
 * updatePaint and convertToDrawInfo both pass the stored values through convertToPaintSize and
 * convertToPaintColor. Subclasses override these two to produce real stroke widths and colors;
 * here they return their input unchanged. Touch, preview and repaint hooks are empty or abstract
 * here, and the static helpers compute bounding rectangles for dirty areas.
 */
package com.galsario.remote.whiteboard.paintstate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.galsario.remote.utils.TypeConversion;
import com.galsario.remote.whiteboard.WBConsts;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPaintState implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger("ST-WB");
    private static final long serialVersionUID = 1L;

    protected int mColor = Color.BLUE;
    /**
     * Static, so it is shared by all instances; no method in this class assigns mScale, so it
     * stays 1.0f.
     */
    private static int defaultSize = 1;
    protected int mSize = defaultSize;
    private float mScale = 1.0f;
    protected boolean mIsDash = false;

    public int getColor() {
        return mColor;
    }

    public void setColor(int c) {
        mColor = c;
    }

    public void setSize(int s) {
        mSize = s;
    }

    public int getSize() {
        return mSize;
    }

    public float getScale() {
        return mScale;
    }

    public boolean isDash() {
        return mIsDash;
    }

    public void setDashEnable(boolean e) {
        mIsDash = e;
    }

    public void clearCanvas() {
    }

    public void updatePaint(Paint p) {
        if (p != null) {
            p.setColor(convertToPaintColor(mColor));
            p.setStrokeWidth(convertToPaintSize(mSize));
            if (mIsDash) {
                // Dash intervals of 2 on and 4 off at phase 0; a new effect is built on each call.
                PathEffect effect = new DashPathEffect(new float[]{2, 4}, 0);
                p.setPathEffect(effect);
            } else {
                // Clearing the effect matters because the same Paint may be reused after dashed
                // drawing.
                p.setPathEffect(null);
            }
        }
    }

    /**
     * Grows the bound by half the stroke on every side, since strokes are centred on the path,
     * then clamps only left and top to 0 and truncates to ints. For example, (10,10,50,40) with
     * stroke 8 gives (6,6,54,44), and a left of 2 gives 0.
     */
    public static Rect calculateMinBoundByStrokeWidth(RectF bound, float strokeWidth) {
        if (bound == null)
            return null;

        float halfStroke = strokeWidth / 2;
        float left = (float) (bound.left - halfStroke);
        float top = (float) (bound.top - halfStroke);
        float right = (float) (bound.right + halfStroke);
        float bottom = (float) (bound.bottom + halfStroke);
        if (left < 0)
            left = 0;
        if (top < 0)
            top = 0;

        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    public abstract void updatePreview(Canvas canvas, Paint p, int width, int height);

    public void updateCanvas(Canvas canvas, Paint p) {

    }

    public RectF updateBufferBitmap(Canvas c, Paint p, MotionEvent event) {
        return null;
    }

    /**
     * Changes min in place and returns the same object; getMaxPoint works the same way.
     */
    public static PointF getMinPoint(PointF min, PointF p) {
        min.x = (min.x < p.x) ? min.x : p.x;
        min.y = (min.y < p.y) ? min.y : p.y;

        return min;
    }

    public static PointF getMaxPoint(PointF max, PointF p) {
        max.x = (max.x > p.x) ? max.x : p.x;
        max.y = (max.y > p.y) ? max.y : p.y;

        return max;
    }

    public WBConsts.DrawInfo convertToDrawInfo() {
        WBConsts.DrawInfo t = new WBConsts.DrawInfo();
        // Type and subtype stay 0 here; size and color go through the subclass conversions.
        t.type = 0;
        t.subType = 0;

        t.size = (short) convertToPaintSize(getSize());

        int color = convertToPaintColor(getColor());
        // The four bytes from intToBytes are copied into t.color in reverse order.
        byte[] rgb = TypeConversion.intToBytes(color);
        t.color[0] = rgb[3];
        t.color[1] = rgb[2];
        t.color[2] = rgb[1];
        t.color[3] = rgb[0];

        return t;
    }

    public void repaintLastCanvas(Canvas canvas) {

    }

    /**
     * Identity by default; subclasses override it to map menu sizes to stroke widths.
     */
    public int convertToPaintSize(int size) {
        return size;
    }

    public int convertToPaintColor(int color) {
        return color;
    }
}
