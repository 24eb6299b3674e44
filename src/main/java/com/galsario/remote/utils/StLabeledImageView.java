package com.galsario.remote.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image button that also shows a word: android:text, in android:textSize and android:textColor,
 * right of its image. The view draws the word itself, so the word stays with the button when the
 * code sets another image, disables or hides it.
 */
public class StLabeledImageView extends ImageView {
    // obtainStyledAttributes wants the attribute ids in ascending order
    private static final int[] WORD_ATTRS = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text};

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final ColorStateList textColor;
    private final String word;
    private final int wordRight;

    public StLabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, WORD_ATTRS);
        paint.setTextSize(a.getDimension(0, paint.getTextSize()));
        ColorStateList color = a.getColorStateList(1);
        textColor = color != null ? color : ColorStateList.valueOf(paint.getColor());
        word = a.getString(2);
        a.recycle();

        // The right padding grows by a gap and the word, which is drawn in that room.
        paint.setTextAlign(Paint.Align.RIGHT);
        wordRight = getPaddingRight();
        setPadding(getPaddingLeft(), getPaddingTop(),
                wordRight + getPaddingLeft() + (int) Math.ceil(paint.measureText(word)), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(textColor.getColorForState(getDrawableState(), textColor.getDefaultColor()));
        canvas.drawText(word, getWidth() - wordRight, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
    }
}
