/*
 * Drawing logic for each whiteboard shape, used to paint a sample of the shape into a width by
 * height area. Each constant overrides drawShape and delegates to one private helper. Every helper
 * starts with applyPaint, which resets style, colour, stroke width and dash from the
 * ShapePaintState. Because of that reset, changes a helper makes to the shared Paint never carry
 * over to the next call. Each constant also holds a mutable icon and index on the enum singleton,
 * so a value set by one caller is seen by every user of that constant.
 */
package com.galsario.remote.whiteboard.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.galsario.remote.whiteboard.paintstate.ShapePaintState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ShapeType {
	OVAL { 
		@Override
		public void drawShape(Canvas canvas,Paint paint, ShapePaintState shapePaintState, int width, int height) {
			super.drawOval2(canvas, paint, shapePaintState, width, height);
		}
	},
	RECT { 
		@Override
		public void drawShape(Canvas canvas,Paint paint, ShapePaintState shapePaintState, int width, int height) {
			super.drawRect2(canvas, paint, shapePaintState, width, height);
		}
	},
	LINE { 
		@Override
		public void drawShape(Canvas canvas,Paint paint, ShapePaintState shapePaintState, int width, int height) {
			super.drawLine(canvas, paint, shapePaintState, width, height);
		}
	},
	ARROW { 
		@Override
		public void drawShape(Canvas canvas,Paint paint, ShapePaintState shapePaintState, int width, int height) {
			super.drawArrow(canvas, paint, shapePaintState, width, height);
		}
	},
	ICON { 
		@Override
		public void drawShape(Canvas canvas,Paint paint, ShapePaintState shapePaintState, int width, int height) {
			super.drawIcon(canvas, paint, shapePaintState, width, height);
		}
	};
	
	private static final Logger logger = LoggerFactory
			.getLogger("ST-WB");
	
	/**
	 * Shared by every constant: 5 pixels on, 5 off, repeated, starting 1 pixel into the pattern.
	 */
	private static final PathEffect dashEffect = new DashPathEffect(new float[]{5,5,5,5}, 1);
	
	/**
	 * Instance fields of the enum constant itself, so they act as global state per shape type.
	 */
	private Drawable mIconDrawbale;
	private int mIconIndex;
	
	public void setIcon(Drawable drawable){
	        mIconDrawbale = drawable;
	}

	public void setIconIndex (int index) {
		mIconIndex = index;
	}
	
	public int getIconIndex () {
		return mIconIndex;
	}
	
	public Drawable getIcon(){
	        return mIconDrawbale;
	}
	
	private void drawOval2(Canvas canvas,Paint paint, ShapePaintState shapePaintState, int width, int height) {
		logger.trace("ShapeType::drawOval() canvas.width:"+width+"  canvas.height:"+height);
		applyPaint(paint,shapePaintState);
		// Radius is a third of the shorter side; for 300 by 150 that is min(100, 50) = 50, centred
		// at (150, 75).
		int radius = Math.min(width/3,height/3);
		// Redundant with applyPaint's STROKE but keeps the circle an outline even if applyPaint
		// changes.
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(width/2, height/2, radius, paint);
	}
	
	private void drawRect2(Canvas canvas,Paint paint, ShapePaintState shapePaintState, int width, int height) {
		logger.trace("ShapeType::drawRect() canvas.width:"+width+"  canvas.height:"+height);
		applyPaint(paint,shapePaintState);
		// Middle half of the area; for 200 by 100 the rectangle spans (50, 25) to (150, 75).
		canvas.drawRect(width*0.25f, height*0.25f, width*0.75f, height*0.75f, paint);
	}
	
	private void drawLine(Canvas canvas,Paint paint, ShapePaintState shapePaintState, int width, int height) {
		applyPaint(paint,shapePaintState);
		// Diagonal from the upper right quarter point to the lower left one.
		canvas.drawLine(width*0.75f, height*0.25f, width*0.25f, height*0.75f, paint);
	}
	
	private void drawArrow(Canvas canvas,Paint paint, ShapePaintState shapePaintState, int width, int height) {
		applyPaint(paint,shapePaintState);

		float x = width*0.75f;
		float y = height*0.25f;
		canvas.drawLine(x, y, width*0.25f, height*0.75f, paint);
		
		// arrow head at the upper-right end of the line, sized by the stroke width
		float unit = (float)(Math.sqrt(2.0)*0.25);
		// With unit about 0.354 and stroke width 10, aw = ah = 20 × 0.354, about 7.07. The head's
		// tip is then about 6.4 pixels right of and 16.6 above the line's end.
		float aw = (paint.getStrokeWidth()+10)*unit;
		float ah = (paint.getStrokeWidth()+10)*unit;
		
		// The head is a filled path, so the width only affects its outline. The dash is cleared so
		// the triangle is drawn solid even for dashed shapes.
		paint.setStrokeWidth(1);
		
		Path arrowFlash = new Path();
		arrowFlash.moveTo(x-aw-1, y-ah+2);
		arrowFlash.lineTo(x+aw+18*unit, y-ah-27*unit);
		arrowFlash.lineTo(x+aw+1, y+ah);
		arrowFlash.close();
		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(arrowFlash,paint);
	}
	
	private void drawIcon(Canvas canvas,Paint paint, ShapePaintState shapePaintState, int width, int height) {
		applyPaint(paint,shapePaintState);
		// Uses the icon of the state's own type, not this constant's. It must be a BitmapDrawable
		// or null, or the cast throws.
		BitmapDrawable iconDraw = ((BitmapDrawable)shapePaintState.getType().getIcon());
		if (iconDraw != null) {
			Bitmap iconBT = iconDraw.getBitmap();
			// The stroke width doubles as the icon's square side, so it must be at least 1 pixel
			// for createScaledBitmap.
			int iWidth = (int)paint.getStrokeWidth();
			int iHeight = (int)paint.getStrokeWidth();
			iconBT = Bitmap.createScaledBitmap(iconBT, iWidth, iHeight, false);
			// Offsets centre the scaled icon; for a 200-wide area and a 40-pixel icon, x is (200 −
			// 40) × 0.5 = 80.
			canvas.drawBitmap(iconBT, (width-iWidth)*0.5f, (height-iHeight)*0.5f, paint);
		}
	}
	
	public abstract void drawShape(Canvas canvas, Paint paint, ShapePaintState shapePaintState, int width, int height);
	
	private void applyPaint(Paint paint, ShapePaintState shapePaintState) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(shapePaintState.convertToPaintColor(shapePaintState.getColor()));
		paint.setStrokeWidth(shapePaintState.convertToPaintSize(shapePaintState.getSize()));
		if(shapePaintState.isDash()){
			paint.setPathEffect(dashEffect);
		}
		else paint.setPathEffect(null);
	}
}
