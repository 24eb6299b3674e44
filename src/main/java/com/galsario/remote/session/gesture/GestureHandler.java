/*
 * Maps screen touches through the current zoom state into video coordinates for the cursor
 * notifier, and supplies listeners that turn pinches into zoom calls and multi-finger drags into
 * scroll events. setZoomControl has to run before sendTouchPoint is called or a pinch reaches the
 * zoom listener, because both read zoomControl. Subclasses decide what happens when a gesture
 * starts and ends.
 */
package com.galsario.remote.session.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.galsario.remote.bean.ServerInfoBean;
import com.galsario.remote.gesture.GestureDetector;
import com.galsario.remote.gesture.MultiGestureDetector;
import com.galsario.remote.hotkey.CursorPositionNotifier;
import com.galsario.remote.utils.InputEventHelper;
import com.galsario.remote.zoom.ZoomControl;
import com.galsario.remote.zoom.ZoomState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GestureHandler {
	private final static Logger LOG = LoggerFactory.getLogger("ST-View");
	protected ZoomControl zoomControl;
	protected ServerInfoBean serverInfo;

	public GestureHandler(Context context, ServerInfoBean serverInfo) {
		this.serverInfo = serverInfo;
	}

	public void setZoomControl(ZoomControl zoomControl) {
		this.zoomControl = zoomControl;
	}

	/**
	 * Converts the point with the zoom state that is current at the time of the call, and moves
	 * the shared cursor only when the converted point lies inside the video; points outside are
	 * dropped without notice.
	 */
	public void sendTouchPoint(float screenX, float screenY) {
		ZoomState zoomState = zoomControl.getState();
		PointF virtualPoint = zoomState.screenToVideo(screenX, screenY);
		if (!zoomState.isOutsideVideo(virtualPoint.x, virtualPoint.y)) {
			CursorPositionNotifier.getInstance().setPosition(virtualPoint);
		}
	}
	
    protected class ZoomGestureListener implements MultiGestureDetector.OnFingerZoomListener {
        private float startZoom;
        private final double LN_2 = Math.log(2.0);
        private PointF focusPoint = new PointF();

		@Override
		public void onZoomBegin(MotionEvent event) {
			// Records the midpoint of the first two pointers and the zoom at gesture start, and
			// onZoom always zooms relative to these, so the begin event has to carry at least two
			// pointers.
			focusPoint.x = (event.getX(0) + event.getX(1)) / 2;
			focusPoint.y = (event.getY(0) + event.getY(1)) / 2;
			startZoom = zoomControl.getState().getZoom();
		}


		@Override
		public void onZoom(MotionEvent event, float scaleFactor) {
			try {
	            // Takes the base-2 log of the scale and multiplies it by 1.5: scale 2 gives +1.5
	            // and scale 0.5 gives -1.5. Offsets within 0.001 are skipped, e.g. scale 1.0003
	            // gives about 0.00065.
	            float dv = (float) (Math.log(scaleFactor) / LN_2 * 1.5);
	            if (Math.abs(dv) > 0.001)
	                zoomControl.zoomAt(startZoom + dv, focusPoint.x, focusPoint.y);
			} catch (Exception ex) {
				LOG.error("StOnZoomListener::onZooming ex:"+ ex.toString());
			}
		}

		@Override
		public void onZoomEnd(MotionEvent event) {
		}
    }

    protected class ScrollGestureListener implements MultiGestureDetector.OnFingerScrollListener {
    @Override
    public void onScroll(MotionEvent event, float dx, float dy, int pointerCount) {
        // Counts 1 and 3 scroll vertically and counts 2 and 4 scroll horizontally, with the deltas
        // truncated to int; any other count sends nothing.
        switch (pointerCount) {
        case 1:
            InputEventHelper.sendScroll(0, (int) dy);
            break;
        case 2:
            InputEventHelper.sendScroll((int) dx, 0);
            break;
        case 3:
            // scroll up/down(y direction)
            InputEventHelper.sendScroll(0, (int) dy);
            break;
        case 4:
            // scroll right/left(x direction)
            InputEventHelper.sendScroll((int) dx, 0);
            break;
        }
    }

    @Override
    public void onScrollBegin(MotionEvent event) {
    }

    @Override
    public void onScrollEnd(MotionEvent event) {
    }
}
    
	public abstract void onGestureStart(GestureDetector detector);

	public abstract void onGestureEnd(GestureDetector detector);
}
