/*
 * Base for the native renderers: it keeps the session context, reads the render object value from
 * it once at construction, and declares native start and stop.
 */
package com.galsario.remote.player.support;

import com.galsario.remote.SessionContext;

public abstract class VideoRenderJNI {

    protected final SessionContext mContext;
    protected long pRenderObject;

    public VideoRenderJNI(SessionContext context) {
        mContext = context;
        pRenderObject = context.getRenderObject();
    }


    public final native void start();
    public final native void stop();
}
