package com.galsario.remote.player.support;

import android.view.Surface;

import com.galsario.remote.SessionContext;

/**
 * A renderer of the session's video that draws into a Surface it is handed.
 */
public abstract class VideoRenderBase extends VideoRenderJNI {

    public VideoRenderBase(SessionContext context) {
        super(context);
    }

    public abstract void surfaceCreated(Surface surface);

    public abstract void surfaceChanged(Surface surface, int format, int width, int height);

    public abstract void surfaceDestroyed(Surface surface);
}
