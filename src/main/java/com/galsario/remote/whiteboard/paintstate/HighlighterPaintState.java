/*
 * Draws like the pen with the same stroke-width mapping, but replaces the pen's opaque alpha with
 * a fixed translucent one.
 */
package com.galsario.remote.whiteboard.paintstate;

import android.graphics.Paint;

public class HighlighterPaintState extends PenPaintState {

    public HighlighterPaintState() {
        super();
    }

    @Override
    public void updatePaint(Paint p) {
        super.updatePaint(p);
    }

    @Override
    public int convertToPaintSize(int size) {
        return super.convertToPaintSize(size);
    }

    @Override
    public int convertToPaintColor(int color) {
        // Keeps the RGB bits and sets alpha to 0x60, for example 0xff0000ff becomes 0x600000ff;
        // this replaces the pen's forced-opaque alpha.
        color = (color & 0x00ffffff) | 0x60000000;

        return color;
    }
}
