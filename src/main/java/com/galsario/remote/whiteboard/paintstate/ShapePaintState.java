/*
 * Paint state for shapes whose preview and conversions depend on a ShapeType. updatePreview hands
 * drawing to the shape type, and the size and color conversions switch on it. ShapeStampRadioGroup
 * sets the stamp icon and index on the object returned by getType.
 */
package com.galsario.remote.whiteboard.paintstate;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.galsario.remote.whiteboard.menu.ShapeType;

public class ShapePaintState extends AbstractPaintState {
    /**
     * The constructor accepts null; the preview and conversions would then throw
     * NullPointerException.
     */
    private ShapeType mShapeType;

    public ShapePaintState(ShapeType shapeType) {
        mShapeType = shapeType;
    }

    public void setType(ShapeType shapeType) {
        mShapeType = shapeType;
    }

    public ShapeType getType() {
        return mShapeType;
    }

    @Override
    public void updatePreview(Canvas canvas, Paint p, int width, int height) {
        mShapeType.drawShape(canvas, p, this,  width, height);
    }

    @Override
    public int convertToPaintSize(int size) {
        // Most shapes use size+1, while ICON uses 2*size+20; for example, size 3 gives 4 for most
        // shapes and 26 for ICON.
        int paintSize = size + 1;
        switch (mShapeType) {
            case ICON:
                paintSize = (int) (size * 2.0f + 20.0f);
                break;
            default:
                break;
        }
        return paintSize;
    }

    @Override
    public int convertToPaintColor(int color) {
        // For ICON, the picked color is replaced by the fixed 0xff010101, so stamps ignore the
        // color choice.
        color = (color | 0xff000000);

        switch (mShapeType) {
            case ICON:
                color = 0xff010101;
                break;
            default:
                break;
        }
        return color;
    }

}
