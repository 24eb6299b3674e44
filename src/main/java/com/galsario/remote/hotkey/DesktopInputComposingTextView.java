/*
 * Shows the IME's in-progress composition as a half-transparent overlay that follows the remote
 * cursor. As a TextWatcher on itself it fades in once it holds text and fades out when emptied, so
 * callers only need to set its text. As an Observer of the cursor position it converts each
 * video-space point to screen space through the ZoomControl and moves itself there by changing its
 * RelativeLayout margins. setZoomControl must be called before the first non-null update, and
 * setViewport supplies the bounds used to keep it on screen.
 */
package com.galsario.remote.hotkey;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.remote.utils.ViewUtil;
import com.galsario.remote.zoom.ZoomControl;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopInputComposingTextView extends TextView implements TextWatcher, Observer {

	private final Logger logger = LoggerFactory.getLogger("ST-View");

	/**
	 * Viewport bounds in pixels used to clamp the overlay; both stay 0 until setViewport is
	 * called.
	 */
	private int viewportWidth;
	private int viewportHeight;
	/**
	 * Gap left above the cursor when the overlay has to flip above it: 40dp converted to pixels.
	 */
	private final int marginPx;
	private ZoomControl zoomControl;

	/**
     * Instantiates a new desktop input composing text view.
     * 
     * @param context
     *            the context
     */
	public DesktopInputComposingTextView(Context context) {
		super(context);
		this.setBackgroundColor(Color.argb(128, 0, 0, 0));
		this.setTextColor(Color.WHITE);
		this.setPadding(6, 6, 6, 6);
		// Registering itself as its own watcher lets text changes drive visibility; it starts GONE
		// because it holds no text yet.
		this.addTextChangedListener(this);
		this.setVisibility(View.GONE);
		marginPx = ViewUtil.dpToPx(context,40);
	}

    public void setZoomControl(ZoomControl zoomControl){
        this.zoomControl = zoomControl;
    }

	public void setViewport(int width, int height) {
		this.viewportWidth = width;
		this.viewportHeight = height;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object data) {

		// A null point means the position was cleared, so the overlay stays where it is.
		if (data == null) {
			logger.trace("DesktopInputComposingTextView::update data:null");
			return;
		}

		PointF point = (PointF)data;

		// The point arrives in video coordinates; the current zoom state maps it to screen pixels.
		PointF transPoint = zoomControl.getState().videoToScreen(point.x,point.y);

		int x = (int) transPoint.x;
		// The overlay goes 20px below the cursor by default.
		int y = (int) transPoint.y + 20;

		// If the overlay's bottom would pass the viewport, it moves marginPx above the cursor
		// instead, e.g. height 50, viewport height 1000, screen y 960: 50 + 980 > 1000, so y
		// becomes 960 - marginPx.
		if (getHeight() + y > viewportHeight){
            y = (int) transPoint.y - marginPx;
        }
		// When it would overflow on the right it is pinned flush to the viewport's right edge
		// rather than flipped.
		if (getWidth() + x > viewportWidth){
            x = viewportWidth - getWidth();
        }

		// The cast relies on this view living in a RelativeLayout, as the default params below
		// assume.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
		params.topMargin = y;
		params.leftMargin = x;

		this.setLayoutParams(params);
	}

	/**
	 * Anchors the overlay at the parent's top-left; the 160px top margin holds only until the
	 * first cursor update sets new margins.
	 */
	public static RelativeLayout.LayoutParams getDefaultLayoutParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		params.topMargin = 160;
		return params;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
	 */
	@Override
	public void afterTextChanged(Editable s) {

		// The view's own visibility is checked, so the fade runs only when visibility really changes.
		if (TextUtils.isEmpty(s) && this.getVisibility() == View.VISIBLE) {
			// Emptying the text, for example when a commit clears it, is what hides the overlay.
			this.startAnimation(AnimationUtils.loadAnimation(this.getContext(),
					android.R.anim.fade_out));
			this.setVisibility(View.GONE);
		} else if (!TextUtils.isEmpty(s) && this.getVisibility() != View.VISIBLE) {
			this.startAnimation(AnimationUtils.loadAnimation(this.getContext(),
					android.R.anim.fade_in));
			this.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int,
	 * int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}
