/*
 * Displays decoded video through a TextureView. The view's SurfaceTexture is wrapped in a Surface
 * and handed to a MediaCodec or native render, chosen by decoder, which follows the texture's
 * create, resize and destroy events. Pan and zoom become the TextureView's own transform matrix,
 * set on the UI thread, instead of a redraw. Display size changes arrive through onViewSizeChanged
 * or, for the MediaCodec render, through CallbackWrapper.
 */
package com.galsario.remote.player;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.galsario.remote.SessionContext;
import com.galsario.remote.player.support.VideoRenderBase;
import com.galsario.remote.player.support.VideoRenderMediaCodec;
import com.galsario.remote.player.support.VideoRenderNative;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureViewRenderer implements TextureView.SurfaceTextureListener, IDesktopRenderer {

    private final static Logger LOG = LoggerFactory.getLogger("ST-Video");

    private final TextureView textureView;
    private Surface surface;

    private VideoRenderBase videoRender;
    private Callback callback;
    private ViewGroup container;


    /**
     * Written under synchronized(this) in setTransform and read by applyTransform on the UI
     * thread.
     */
    private float offsetX;
    private float offsetY;
    private float scale;

    private int displayWidth;
    private int displayHeight;

    public TextureViewRenderer(Context context, SessionContext sessionContext, int decoder) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);

        // Decoder value 4 picks the MediaCodec render; any other value picks the native one.
        if (decoder == 4) {
            videoRender = new VideoRenderMediaCodec(sessionContext);
        } else {
            videoRender = new VideoRenderNative(sessionContext);
        }

        displayWidth = sessionContext.getDisplayWidth();
        displayHeight = sessionContext.getDisplayHeight();

        scale = 1.0F;
    }

    @Override
    public boolean pause() {
        LOG.trace("");
        return true;
    }

    @Override
    public boolean resume() {
        LOG.trace("");
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LOG.debug("width:{}, height:{}", width, height);
        this.surface = new Surface(surface);
        // callback may not be set yet when the texture appears, so it is checked before use.
        if(callback!=null) {
            callback.onSurfaceChanged(width, height);
        }
        videoRender.surfaceCreated(this.surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LOG.debug("");
        if(callback!=null) {
            callback.onSurfaceChanged(width, height);
        }
        videoRender.surfaceChanged(this.surface, 0, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LOG.debug("");
        videoRender.surfaceDestroyed(this.surface);
        this.surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void setTransform(float pandX, float panY, float scale) {
        synchronized (this) {
            offsetX = pandX;
            offsetY = panY;
            this.scale = scale;
        }
        // View transforms are changed on the UI thread, so the work is posted; each posted run
        // reads the latest stored values.
        textureView.post(new Runnable() {
            @Override
            public void run() {
                applyTransform();
            }
        });
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;

        if(videoRender instanceof VideoRenderMediaCodec) {
            ((VideoRenderMediaCodec)videoRender).setCallback(new CallbackWrapper(callback));
        }
    }

    @Override
    public void attachToContainer(ViewGroup container, ViewGroup.LayoutParams params) {
        if (this.container != null) {
            this.container.removeView(textureView);
        }

        this.container = container;

        if (this.container != null) {
            this.container.addView(textureView, 0, params);
        }
    }


    /**
     * Maps display pixels to view pixels times zoom, undoing the TextureView's stretch to its own
     * size: a 1920-wide display in a 960-wide view at zoom 1.5 gives scaleX 1920*1.5/960 = 3.
     * Scaling is about (0,0), and the pan is added afterwards in view pixels.
     */
    private void applyTransform() {
        int width = textureView.getWidth();
        int height = textureView.getHeight();
        float scaleX = ((float) displayWidth * scale) / (float) width;
        float scaleY = ((float) displayHeight * scale) / (float) height;
        Matrix matrix = textureView.getTransform(null);
        matrix.setScale(scaleX, scaleY, 0.0F, 0.0F);
        matrix.postTranslate(offsetX, offsetY);
        textureView.setTransform(matrix);
        textureView.invalidate();
    }

    public void onViewSizeChanged(final int width, final int height) {
        LOG.trace("this:0x{} width:{} height:{}", Integer.toHexString(hashCode()), width, height);
        // Only a real size change updates the fields and posts, on the UI thread, both a new
        // transform and the display-size callback.
        if (displayWidth != width || displayHeight != height) {

            displayWidth = width;
            displayHeight = height;

            textureView.post(new Runnable() {
                @Override
                public void run() {
                    applyTransform();
                    if (callback != null) {
                        callback.onDisplaySizeChanged(width, height);
                    }
                }
            });
        }
    }

    /**
     * Null-tolerant pass-through for the MediaCodec render; the display size it stores takes
     * effect at the next applyTransform, such as after a setTransform.
     */
    class CallbackWrapper implements Callback {
        final Callback delegate;

        public CallbackWrapper(Callback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            LOG.trace("width:{}, height:{}", width, height);
            if(delegate!=null) {
                delegate.onSurfaceChanged(width, height);
            } else {
                LOG.warn("NPE callback");
            }
        }

        @Override
        public void onDisplaySizeChanged(int width, int height) {
            LOG.trace("width:{}, height:{}", width, height);
            if(delegate!=null) {
                delegate.onDisplaySizeChanged(width, height);
            } else {
                LOG.warn("NPE callback");
            }
            displayWidth = width;
            displayHeight = height;
        }
    }
}
