package com.galsario.remote.whiteboard.paintstate;

/**
 * Eraser strokes: drawn like the pen's, as a translucent white trail of the eraser's width.
 */
public class EraserPaintState extends PenPaintState {
    @Override
    public int convertToPaintColor(int color) {
        return 0x80ffffff;
    }
}
