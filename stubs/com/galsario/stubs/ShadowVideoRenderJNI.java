package com.galsario.stubs;

import com.galsario.remote.player.support.VideoRenderJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's video renderer: started, it has one blank frame of the desktop size to
 * give, and nothing more; its reads wait until it or the session stops.
 */
@Implements(VideoRenderJNI.class)
public class ShadowVideoRenderJNI {
	private volatile boolean stopped = true;
	protected boolean frameGiven = false;

	@Implementation
	protected void start() {
		stopped = false;
		frameGiven = false;
	}

	@Implementation
	protected void stop() {
		stopped = true;
	}

	/** Waits for a stop of the renderer or the session, or an interrupt. */
	protected void awaitStop() {
		while (!stopped && !ShadowJNILib.isSessionStopped()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected boolean isStopped() {
		return stopped || ShadowJNILib.isSessionStopped();
	}
}
