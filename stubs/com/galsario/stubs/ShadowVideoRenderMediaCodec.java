package com.galsario.stubs;

import com.galsario.remote.player.support.VideoRenderMediaCodec;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's H.264 source: one stream of the desktop size whose data never comes;
 * its reads end when the renderer or the session stops.
 */
@Implements(VideoRenderMediaCodec.class)
public class ShadowVideoRenderMediaCodec extends ShadowVideoRenderJNI {

	@Implementation
	protected boolean readFormat(VideoRenderMediaCodec.VideoFormat format) {
		if (frameGiven || isStopped()) {
			awaitStop();
			return false;
		}
		format.width = ShadowJNILib.desktopWidth;
		format.height = ShadowJNILib.desktopHeight;
		frameGiven = true;
		return true;
	}

	@Implementation
	protected long readBuffer(ByteBuffer buffer, VideoRenderMediaCodec.VideoBufferInfo info) {
		awaitStop();
		return 0;
	}
}
