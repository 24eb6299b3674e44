package com.galsario.stubs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Surface;

import com.galsario.remote.player.support.VideoRenderNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's native-window renderer: it paints the attached surface black once,
 * the only picture it has.
 */
@Implements(VideoRenderNative.class)
public class ShadowVideoRenderNative extends ShadowVideoRenderJNI {
	@Implementation
	protected void attachSurface(Surface surface) {
		try {
			Canvas canvas = surface.lockCanvas(null);
			canvas.drawColor(Color.BLACK);
			surface.unlockCanvasAndPost(canvas);
		} catch (RuntimeException e) {
			// a surface that cannot be drawn on stays as it is
		}
	}

	@Implementation
	protected void detachSurface() {
	}
}
