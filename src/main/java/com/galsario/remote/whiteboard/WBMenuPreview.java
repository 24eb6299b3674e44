/*
 * Draws nothing until refresh hands it a paint state. refresh stores the state and invalidates,
 * and each onDraw then lets that state paint its preview onto the canvas at the view's current
 * size, with one reused anti-aliased Paint.
 */
package com.galsario.remote.whiteboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;

/**
 * Shows in a tool menu how the tool's paint state draws.
 */
public class WBMenuPreview extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AbstractPaintState state;

	public WBMenuPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refresh(AbstractPaintState state) {
		this.state = state;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (state != null) {
			state.updatePreview(canvas, paint, getWidth(), getHeight());
		}
	}
}
