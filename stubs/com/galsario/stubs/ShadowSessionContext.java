package com.galsario.stubs;

import com.galsario.remote.SessionContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's session object behind SessionContext: it always has a render object,
 * plays in the render and decoder types the app set as options 0 and 13 (canvas and the common
 * decoder if unset), and gives the zoom to the engine's input mapping.
 */
@Implements(SessionContext.class)
public class ShadowSessionContext {

	@Implementation
	protected int realize(int sessionId) {
		return 0;
	}

	@Implementation
	protected long getRenderObject() {
		return 1;
	}

	@Implementation
	protected int getRenderType() {
		Integer type = ShadowJNILib.options.get(0);
		return type != null ? type : SessionContext.RenderTypes.CANVAS;
	}

	@Implementation
	protected int getDecoderType() {
		Integer type = ShadowJNILib.options.get(13);
		return type != null ? type : SessionContext.DecoderTypes.COMMON;
	}

	@Implementation
	protected void _setZoom(float zoom, float panX, float panY) {
		ShadowJNILib.setZoom(zoom, panX, panY);
	}
}
