/*
 * Turns the stock horizontal AbsSeekBar into a vertical, spring-back control. Drawing is rotated
 * so progress grows from bottom to top, and the size is fixed to whatever setMeasuredSize
 * supplied. Touches are mapped from the Y coordinate to progress here, and the
 * OnSeekBarChangeListener hears start, each update and stop. Release or cancel then snaps progress
 * back to 50, and D-pad keys are remapped to match the rotation.
 */
package com.galsario.remote.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsSeekBar;

import com.galsario.classroom.R;

public class StVerticalSeekBar extends AbsSeekBar {

	private Drawable thumbDrawable;
	private OnSeekBarChangeListener seekBarListener;
	/**
	 * Set only through setMeasuredSize; both stay 0 until then, so the view measures as 0 by 0.
	 */
	private int measuredHeight;
	private int measuredWidth;

	// interface for setting progress change listener
	public interface OnProgressChangeListener {
		public void onStartTrackingTouch(final StVerticalSeekBar seekBar);

		public void onProgressChanged(final StVerticalSeekBar seekBar, final int progress, final boolean isUser);

		public void onStopTrackingTouch(final StVerticalSeekBar seekBar);
	}

	public interface OnSeekBarChangeListener {
		void onStartTrackingTouch(final StVerticalSeekBar seekBar);

		void onProgressChanged(final StVerticalSeekBar seekBar, final int progress);

		void onStopTrackingTouch(final StVerticalSeekBar seekBar);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener seekBarChangeListener) {
		this.seekBarListener = seekBarChangeListener;
	}

	void notifyStartTracking() {
		if (seekBarListener != null) {
			seekBarListener.onStartTrackingTouch(this);
		}
	}

	void notifyStopTracking() {
		if (seekBarListener != null) {
			seekBarListener.onStopTrackingTouch(this);
		}
	}

	// update thumb position
	void updateThumbPosition(float scale, boolean longPressed) {
		if (thumbDrawable != null) {
			layoutThumb(this.getHeight(), thumbDrawable, scale, Integer.MIN_VALUE);
			invalidate();
		}
	}

	// layout seekbar thumb
	private void layoutThumb(int height, Drawable thumb, float scale, int gap) {
		// Height is the track length because the bar is drawn rotated. For example, height 300, no
		// padding, a 40-wide thumb and offset 5 give 300-40+10=270, so scale 0.5 puts the thumb at
		// 135.
		int available = height - this.getPaddingLeft() - this.getPaddingRight();
		int thumbWidth = thumb.getIntrinsicWidth();
		int thumbHeight = thumb.getIntrinsicHeight();
		available -= thumbWidth;

		// The extra space for the thumb to move on the track
		available += getThumbOffset() * 2;

		int thumbPos = (int) (scale * available);

		int topBound, bottomBound;
		// Integer.MIN_VALUE keeps the thumb's current top and bottom, moving it only along the
		// track.
		if (gap == Integer.MIN_VALUE) {
			Rect oldBounds = thumb.getBounds();
			topBound = oldBounds.top;
			bottomBound = oldBounds.bottom;
		} else {
			topBound = gap;
			bottomBound = gap + thumbHeight;
		}

		thumb.setBounds(thumbPos, topBound, thumbPos + thumbWidth, bottomBound);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Together these map a drawing point (x, y) to screen (y, H - x). With H 300, track start
		// x 0 lands at the bottom and x 300 at the top; this relies on measuredHeight matching the
		// real height.
		canvas.rotate(-90);
		canvas.translate(-measuredHeight, 0);
		super.onDraw(canvas);
	}

	public void setMeasuredSize(int width, int height) {
		measuredWidth = width;
		measuredHeight = height;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	public void setThumb(Drawable thumb) {
		thumbDrawable = thumb;

		super.setThumb(thumb);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passes h as the width and w as the height, so the superclass lays out its track along
		// the view's height.
		super.onSizeChanged(h, w, oldw, oldh);
	}

	public StVerticalSeekBar(Context context) {
		// The two-argument chain runs first; only this constructor also sets the centred progress
		// and the default drawables.
		this(context, null);
		this.setLongClickable(true);
		this.setProgress(50);
		setProgressDrawable(context.getResources().getDrawable(
				R.drawable.xpad_scrollbar_bg_default));
		setThumb(context.getResources().getDrawable(
				R.drawable.xpad_scrollbar_nub));
	}

	public StVerticalSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public StVerticalSeekBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	
	 @Override
     public boolean onTouchEvent(MotionEvent event) {
         // A disabled bar returns false so the touch is not consumed.
         if (!isEnabled()) {
             return false;
         }
         switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
              // Set pressed
              setPressed(true);
              // Notify we respond to a touch screen motion
              notifyStartTracking();
              // Update progress
              updateProgressFromTouch(event);
              break;
  
         case MotionEvent.ACTION_MOVE:
              // Update progress
              updateProgressFromTouch(event);
              // Request disallow intercept touch event
              requestParentNoIntercept();
              break;
  
         // The final touch position is reported before onStopTrackingTouch. The reset to 50 goes
         // only through setProgress, so the listener gets no onProgressChanged for it.
         case MotionEvent.ACTION_UP:
              // Update progress
              updateProgressFromTouch(event);
              // Notify we end our motion to the screen
              notifyStopTracking();
              // Set unpressed
              setPressed(false);
              // Reset the tracking value to be neutral
              setProgress(50);
              break;
  
         case MotionEvent.ACTION_CANCEL:
              // Notify we end our motion to the screen
              notifyStopTracking();
              // Set unpressed
              setPressed(false);
              // Reset the tracking value to be neutral
              setProgress(50);         
              break;
         }
         return true;
     }

	// update progress as touch events
	private void updateProgressFromTouch(MotionEvent event) {
		int height = this.getHeight();
		int availHeight = height - getPaddingBottom() - getPaddingTop();
		int y = (int) event.getY();
		float scale;
		float progress;

		// Maps y to a fraction measured up from the bottom padding. With height 200, padding 10 at
		// each end and max 100, y 100 gives (200-10-100)/180 = 0.5 and progress 50; y above 190
		// gives 0, and y below 10 gives max.
		if (y > height - this.getPaddingBottom()) {
			progress = 0;
		} else if (y < this.getPaddingTop()) {
			progress = 1;
		} else {
			scale = (float) (height - this.getPaddingBottom() - y)
					/ (float) availHeight;
			progress = scale;
		}

		int max = this.getMax();
		setProgress((int) (progress * max));
		
		// Called on every touch update, even when the progress value did not change.
		if (seekBarListener != null) {
			seekBarListener.onProgressChanged(this, this.getProgress());
		}
	}

	// request parent don't intercept touch events
	private void requestParentNoIntercept() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	// up, down, left, right -> right, left, down, up
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events are remapped and dispatched to this view as new events; other
		// actions return false.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			KeyEvent newEvent = null;
			switch (event.getKeyCode()) {
			// Up is sent as right and down as left, matching the rotation that puts the track
			// start at the bottom.
			case KeyEvent.KEYCODE_DPAD_UP:
				newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_RIGHT);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_LEFT);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_DOWN);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_UP);
				break;
			default:
				newEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
						event.getKeyCode());
				break;
			}
			return newEvent.dispatch(this);
		} else {
			return false;
		}
	}
}
