package com.galsario.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.galsario.remote.player.support.VideoRenderCanvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's canvas renderer: the first frame is a black desktop-sized picture,
 * after which getBitmap waits until the renderer or the session stops.
 */
@Implements(VideoRenderCanvas.class)
public class ShadowVideoRenderCanvas extends ShadowVideoRenderJNI {

	@Implementation
	protected int getBitmap(Bitmap bitmap, Rect rect) {
		if (isStopped()) {
			return VideoRenderCanvas.ERROR_HALT;
		}
		int width = ShadowJNILib.desktopWidth, height = ShadowJNILib.desktopHeight;
		if (!frameGiven) {
			rect.set(0, 0, width, height);
			if (bitmap.getWidth() < width || bitmap.getHeight() < height) {
				return VideoRenderCanvas.ERROR_BUFFER_TOO_SMALL;
			}
			bitmap.eraseColor(Color.BLACK);
			frameGiven = true;
			return 0;
		}
		awaitStop();
		return VideoRenderCanvas.ERROR_HALT;
	}
}
