/*
 * Exposes the native frame-copy call used by the render thread; getBitmap returns 0 on success or
 * one of the two negative codes declared here.
 */
package com.galsario.remote.player.support;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galsario.remote.SessionContext;

public class VideoRenderCanvas extends VideoRenderJNI {

    public static final int ERROR_HALT = -1;
    public static final int ERROR_BUFFER_TOO_SMALL = -2;

    public VideoRenderCanvas(SessionContext context) {
        super(context);
    }

    public native int getBitmap(Bitmap bitmap, Rect bitmapRect);
}
