/*
 * Freehand pen that turns touch events into a Path. updateBufferBitmap sends DOWN, MOVE and UP
 * events to start, move and end, which extend mPath and return dirty rectangles. On UP, the
 * finished path is stored in mHistoryPath with a copy of the Paint; repaintLastCanvas replays this
 * history and clearCanvas empties it. The path and history are transient, so after deserialization
 * readObject gives an empty history and there is no current path.
 */
package com.galsario.remote.whiteboard.paintstate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PenPaintState extends AbstractPaintState {
    private static final Logger logger = LoggerFactory.getLogger("ST-WB");
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    /**
     * The Paint is copied on ACTION_UP, so later changes to the shared Paint do not alter strokes
     * already stored.
     */
    public class PathHistoryEntry {
        public Path path;
        public Paint paint;

        public PathHistoryEntry(Path p, Paint paint) {
            this.path = p;
            this.paint = paint;
        }
    }

    /**
     * Minimum movement on either axis before a point is accepted; smaller moves leave mLastX and
     * mLastY unchanged.
     */
    protected static final float TOUCH_TOLERANCE = 4;
    protected float mLastX;
    protected float mLastY;
    protected transient Path mPath;
    protected transient List<PathHistoryEntry> mHistoryPath = new ArrayList<PathHistoryEntry>();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Field initializers do not run on deserialization, so without this line mHistoryPath
        // would be null.
        mHistoryPath = new ArrayList<PathHistoryEntry>();
    }

    protected RectF start(float x, float y) {
        mPath = new Path();
        mPath.reset();
        
        // begin with a tiny segment so that a single tap leaves a visible dot
        float offset = 0.1f;
        mPath.moveTo(x - offset, y - offset);
        mPath.lineTo(x, y);
        mLastX = x;
        mLastY = y;

        // The dirty rectangle covers only the 0.1-pixel starting segment.
        return new RectF(x - offset, y - offset, x, y);
    }

    protected RectF move(MotionEvent event) {
        if (mPath == null)
            return null;

        RectF bound = null;
        PointF max = null;
        PointF min = null;

        List<PointF> list = new ArrayList<PointF>();
        // Historical samples batched into this MOVE event are handled in order before the current
        // point, so fast strokes keep their intermediate points.
        for (int i = 0; i < event.getHistorySize(); i++) {
            list.add(new PointF(event.getHistoricalX(i), event.getHistoricalY(i)));
        }
        list.add(new PointF(event.getX(), event.getY()));

        min = new PointF(mLastX, mLastY);
        max = new PointF(mLastX, mLastY);
        for (PointF p : list) {
            float x = p.x;
            float y = p.y;
            float dx = Math.abs(x - mLastX);
            float dy = Math.abs(y - mLastY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Uses the previous point as the control and the midpoint as the end, so the
                // stroke is smoothed. For example, a last point of (0,0) and a new point of (10,4)
                // curve to (5,2), and mLast becomes (10,4).
                PointF center = new PointF((mLastX + x) / 2, (mLastY + y) / 2);
                mPath.quadTo(mLastX, mLastY, center.x, center.y);
                
                mLastX = x;
                mLastY = y;

                // Only midpoints widen the bound, and stroke width is not included; if no point
                // passes the tolerance, the rectangle has zero size at the last point.
                min = getMinPoint(min, center);
                max = getMaxPoint(max, center);
            }
        }

        bound = new RectF(min.x, min.y, max.x, max.y);

        return bound;
    }

    protected RectF end(float x, float y) {
        if (mPath == null)
            return null;

        // Joins straight to the lift point; the computed bounds are discarded and end returns
        // null, so UP reports no dirty area.
        mPath.lineTo(x, y);
        computeBounds(new PointF(x, y));

        return null;
    }

    private RectF computeBounds(PointF p) {
        PointF min = new PointF(mLastX, mLastY);
        PointF max = new PointF(mLastX, mLastY);

        min = getMinPoint(min, p);
        max = getMaxPoint(max, p);

        return new RectF(min.x, min.y, max.x, max.y);
    }

    @Override
    public RectF updateBufferBitmap(Canvas c, Paint p, MotionEvent event) {
        RectF dirtyArea = null;

        float x = event.getX();
        float y = event.getY();

        // Other actions, such as ACTION_CANCEL or pointer events with index bits, return null and
        // leave mPath as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dirtyArea = start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                dirtyArea = move(event);
                break;
            case MotionEvent.ACTION_UP:
                dirtyArea = end(x, y);

                // mPath is null only if UP arrives with no earlier DOWN; the stored Path object is
                // kept, and the next DOWN creates a fresh one.
                if (mPath != null)
                    mHistoryPath.add(new PathHistoryEntry(mPath, new Paint(p)));
                break;
        }

        return dirtyArea;
    }

    @Override
    public void updatePreview(Canvas canvas, Paint p, int width, int height) {
        int lineWidth = convertToPaintSize(mSize);
        p.setColor(convertToPaintColor(mColor));
        // A centred dot of half the stroke width, capped to fit; size 5 gives width 17 and radius
        // 8.5.
        int x = width / 2, y = height / 2, radius = Math.min(x, y);
        canvas.drawCircle(x, y, Math.min(radius, lineWidth / 2.0f), p);
    }

    @Override
    public void updateCanvas(Canvas c, Paint p) {
        if (c == null || p == null)
            return;

        // Draws only the stroke in progress; finished strokes are drawn by repaintLastCanvas with
        // their own saved paints.
        if (mPath != null)
            c.drawPath(mPath, p);
    }

    @Override
    public void repaintLastCanvas(Canvas canvas) {
        if (mHistoryPath == null)
            return;

        for (PathHistoryEntry path : mHistoryPath) {
            if (path.path != null && path.paint != null)
                canvas.drawPath(path.path, path.paint);
        }
    }

    @Override
    public void clearCanvas() {
        if (mHistoryPath != null)
            mHistoryPath.clear();
    }

    @Override
    public int convertToPaintSize(int size) {
        // Size 0 gives 2, size 1 gives 5, and size 5 gives 17.
        return 3 * size + 2;

    }

    @Override
    public int convertToPaintColor(int color) {
        // Forces alpha to 0xff, so the pen is always opaque.
        return (color | 0xff000000);

    }

}
