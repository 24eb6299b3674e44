/*
 * A drawing view passes single-finger touches to the current paint state, which draws into its
 * buffer and returns the changed rectangle to invalidate. onDraw paints only while canDraw is set.
 * One second after a touch-up, an idle timer posts clear() to the handler, which empties the
 * canvas and turns drawing off. A touch-down while the timer is marked running stops it and turns
 * drawing back on. initPaint must run before setPaintState or handleTouch, since both use paint.
 */
package com.galsario.remote.whiteboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galsario.remote.whiteboard.paintstate.AbstractPaintState;
import com.galsario.remote.zoom.ZoomState;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handle touch events in the canvas view.
 *
 */
public class WBCanvasView extends View
{
	private AbstractPaintState paintState;
	private Paint paint;
	/**
	 * The handler is bound to the thread that builds the view, so the timer's clear() runs there
	 * and not on the Timer thread.
	 */
	private Handler handler = new Handler();
	private boolean canDraw = true;
	
	public AbstractPaintState getPaintState()
	{
		return paintState;
	}
	
	/**
	 * Init paint properties for the canvas strokes.
	 */
	public void initPaint()
	{
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	public WBCanvasView(Context context)
	{
		this(context, null, 0);
	}
	
	public WBCanvasView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public WBCanvasView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Set current paint state to the view.
	 * 
	 * @param state the paint state
	 */
	public void setPaintState(AbstractPaintState state)
	{
		paintState = state;
		
		if (null != paintState)
		{
			paintState.updatePaint(paint);
		}
	}
	
	/**
	 * Clear the current canvas
	 */
	public void clear()
	{
		if (null != paintState)
		{
			paintState.clearCanvas();
		}
		// Drawing stays off until an ACTION_DOWN finds the idle timer marked running. After the
		// timer fires, running stays true, so the next touch-down turns drawing back on.
		canDraw = false;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
	    if (canDraw && paintState != null)
	    {
	    	paintState.repaintLastCanvas(canvas);
			paintState.updateCanvas(canvas, paint);
	    }
	}

	public boolean handleTouch(MotionEvent event, ZoomState zoomState)
	{
		if (getVisibility() != View.VISIBLE)
		{
			return false;
		}
		else if (event.getPointerCount() != 1)
		{
			return false;
		}
		
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(idleTimer.isRunning()){
				idleTimer.stop();
				canDraw = true;
			}
		}else if(MotionEvent.ACTION_UP == event.getAction()){
			// A timer is started only when none is marked running, so repeated touch-ups do not
			// stack timers.
			if(!idleTimer.isRunning())
				idleTimer.start(handler);
		}else if(MotionEvent.ACTION_MOVE == event.getAction())
		{
			
		}
		
		
		if (paintState != null)
		{
			// The stroke width is scaled by zoom and rounded; for example, a converted size of 4
			// at zoom 1.5 gives 6.
			paint.setStrokeWidth(Math.round(paintState.
					convertToPaintSize(paintState.getSize()) * zoomState.getZoom()));
			RectF val = paintState.updateBufferBitmap(null, paint, event);
			if (val != null)
			{
				// Only the changed area, widened by the stroke width, is redrawn.
				invalidate(AbstractPaintState.calculateMinBoundByStrokeWidth(val,
						paint.getStrokeWidth()));
			}
		}
		// Every single-pointer touch on a visible view is reported as handled, even with no paint
		// state.
		return true;
	}
	
	// Clears the canvas once the delay has passed after the last touch-up.
	private class IdleTimer
	{
		/**
		 * Delay in milliseconds before the idle clear.
		 */
		private final int delay = 1000;
		private Timer timer;
		private TimerTask task;
		private boolean running = false;
		
		public void start(final Handler handler){
			// A new Timer is made on each start because a cancelled Timer cannot schedule again.
			final Timer current = new Timer();
			timer = current;
			task = new TimerTask() {
				@Override
				public void run() {
					// The task runs once, so its Timer thread can end here.
					current.cancel();
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							WBCanvasView.this.clear();
						}
					});
					
				}
			};
			timer.schedule(task, delay);
			running = true;
		}
		
		public void stop(){
			timer.cancel();
			running = false;
		}
		
		public boolean isRunning(){
			return running;
		}
	};
	private IdleTimer idleTimer = new IdleTimer();
}
