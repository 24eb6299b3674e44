package com.galsario.remote.player;

import android.app.Activity;

import com.galsario.remote.SessionContext;
import com.galsario.remote.bean.ServerBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tied to the desktop screen for the time of a session with the video mode it plays in. The
 * renderers themselves set up all drawing, so it only logs that mode.
 */
public class RendererHelper {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Video");

    public void attach(Activity activity, SessionContext.VideoMode mode, RemoteSurfaceView view, ServerBean server) {
        LOG.debug("RendererHelper::attach render:" + SessionContext.toRenderTypeString(mode.renderType)
                + " decoder:" + SessionContext.toDecoderTypeString(mode.decoderType));
    }

    public void release() {
    }
}
