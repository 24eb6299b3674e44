/*
 * Displays decoded video with OpenGL ES 1.x. A decoder writes frames into a Surface that wraps a
 * SurfaceTexture; the decoder is MediaCodec-based or native, chosen by the decoder argument. Each
 * new frame requests a render, and drawFrame latches the frame into an external OES texture and
 * draws it on a quad the size of the display, panned and scaled. GL resources follow the context's
 * life: onContextCreated makes the texture and creates or reattaches the SurfaceTexture, and
 * destroyResources or onContextDestroyed detaches or releases it. Pan and scale are shared with
 * setTransform under the object's lock.
 */
package com.galsario.remote.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.galsario.remote.SessionContext;
import com.galsario.remote.graphics.RendererView;
import com.galsario.remote.graphics.SimpleSurfaceHolder;
import com.galsario.remote.graphics.egl.IRenderer;
import com.galsario.remote.player.support.VideoRenderBase;
import com.galsario.remote.player.support.VideoRenderMediaCodec;
import com.galsario.remote.player.support.VideoRenderNative;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Objects;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopGLRenderer implements IRenderer, IDesktopRenderer {

    private final static String TAG = "ST-Video";
    private final static Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Texture coordinates, paired by index with the vertices in vertexBuffer: vertex (0,0) samples
     * (0,1) and vertex (width,height) samples (1,0), before the SurfaceTexture matrix in mtx is
     * applied.
     */
    private final static float[] SQUARE_COORDS = {
        0.0f, 1.0f,
        1.0f, 1.0f,
        1.0f, 0.0f,
        0.0f, 0.0f,
    };

    private ViewGroup container;

    private RendererView glView;

    private SurfaceTexture surfaceTexture;

    private VideoRenderBase videoRender;
    private Callback callback;

    /**
     * Written by setTransform and read by drawFrame, always inside synchronized(this), so a frame
     * sees one consistent pan and scale.
     */
    private float offsetX;
    private float offsetY;
    private float scale;
    private int displayWidth;
    private int displayHeight;

    private final float[] mtx = new float[16];


    /**
     * Carries the Surface built on surfaceTexture; the callbacks added to it in the constructor
     * are the only place videoRender gains or loses a Surface.
     */
    private final SimpleSurfaceHolder holder = new SimpleSurfaceHolder();

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    /**
     * True whenever surfaceTexture is null or not attached to a GL context. onContextCreated only
     * reattaches when this is true.
     */
    private boolean mDetached = true;

    /**
     * 0 means no texture is outstanding; onContextCreated asserts this before generating a new
     * one.
     */
    private final int[] textureIds = new int[1];

    /**
     * callback is used here without a null check, so setCallback must run before glView's surface
     * first changes size.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            callback.onSurfaceChanged(width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    /**
     * Each frame the decoder writes asks glView for one render, which matches the on-demand render
     * mode set in the constructor.
     */
    private final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            glView.requestRender();
        }
    };

    public DesktopGLRenderer(Context context, SessionContext sessionContext, int decoder) {

        glView = new RendererView(context);

        glView.getHolder().addCallback(surfaceCallback);
        glView.setZOrderMediaOverlay(true);
        glView.setPreserveEGLContextOnPause(true);
        glView.setEGLConfigChooser(false);

        glView.setRenderer(this);
        // render only when requested
        glView.setRenderMode(0);

        scale = 1.0f;

        // Decoder value 4 picks the MediaCodec render; any other value picks the native one.
        if (decoder == 4) {
            videoRender = new VideoRenderMediaCodec(sessionContext);
        } else {
            videoRender = new VideoRenderNative(sessionContext);
        }

        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                videoRender.surfaceCreated(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                videoRender.surfaceDestroyed(holder.getSurface());
            }
        });

        displayWidth = sessionContext.getDisplayWidth();
        displayHeight = sessionContext.getDisplayHeight();

        // 256 direct bytes hold 64 floats, of which only the 8 quad coordinates are used; native
        // byte order is needed because GL reads the buffer memory directly.
        ByteBuffer bb = ByteBuffer.allocateDirect(256);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();

        // The quad spans the display in pixels, with corners (0,0), (w,0), (w,h), (0,h) drawn as a
        // fan of two triangles; a 1920x1080 display puts the far corner at (1920,1080).
        float[] verts = {
                0.0f, 0.0f,
                displayWidth, 0.0f,
                displayWidth, displayHeight,
                0.0f, displayHeight
        };

        vertexBuffer.put(verts);
        // put advances the position to 8, so it is rewound, or glVertexPointer would start reading
        // past the data.
        vertexBuffer.position(0);

        bb = ByteBuffer.allocateDirect(256);
        bb.order(ByteOrder.nativeOrder());
        texCoordBuffer = bb.asFloatBuffer();
        texCoordBuffer.put(SQUARE_COORDS).position(0);

    }

    /**
     * Latches the newest frame, loads its texture matrix and draws the quad, placing display point
     * v at s*v + (x,y): with s=2 and pan (-100,-50), point (100,100) lands at view pixel
     * (100,150).
     */
    @Override
    public boolean drawFrame() {

        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);

        // updateTexImage needs the GL context the SurfaceTexture is attached to; it swaps in the
        // latest frame and makes mtx valid for that frame.
        surfaceTexture.updateTexImage();

        surfaceTexture.getTransformMatrix(mtx);


        GLES10.glMatrixMode(GLES10.GL_TEXTURE);
        GLES10.glLoadMatrixf(mtx, 0);

        float x;
        float y;

        float s;

        // All three values are copied under the lock, so a concurrent setTransform can't mix an
        // old pan with a new scale.
        synchronized (this) {
            x = offsetX;
            y = offsetY;

            s = scale;
        }
        GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
        GLES10.glLoadIdentity();
        // The translate is issued before the scale, so scaling is about the origin and the pan is
        // in unscaled view pixels.
        GLES10.glTranslatef(x, y, 0);
        GLES10.glScalef(s, s, 1);


        GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, vertexBuffer);
        GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, texCoordBuffer);
        GLES10.glDrawArrays(GLES10.GL_TRIANGLE_FAN, 0, 4);

        return true;
    }

    /**
     * glOrthof(0, width, height, 0) gives pixel units with y pointing down, so (0,0) is the
     * top-left; a 1080x1920 view shows point (540,960) at its centre.
     */
    @Override
    public void onSurfaceChanged(int width, int height) {
        LOG.debug("DesktopTextureView::onSurfaceChanged width:" + width + " height:" + height);

        GLES10.glViewport(0, 0, width, height);

        GLES10.glMatrixMode(GLES10.GL_PROJECTION);
        GLES10.glLoadIdentity();
        GLES10.glOrthof(0.0f, (float) width, (float) height, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Runs for every new context: it makes a fresh texture name, builds or reattaches the
     * SurfaceTexture on it, and binds it with linear filtering; GL_REPLACE makes the texture
     * colour replace the black glColor4f.
     */
    @Override
    public void onContextCreated(EGL egl, GL gl) {

        LOG.debug("DesktopTextureView::onSurfaceCreated");

        GLES10.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES10.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
        GLES10.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);

        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

        // destroyResources or onContextDestroyed must have zeroed the previous name before this
        // runs.
        if (textureIds[0] != 0)
            throw new AssertionError("we have a leaked GL texture");

        GLES10.glGenTextures(1, textureIds, 0);

        if (surfaceTexture == null) {
            createSurfaceTexture();
        } else {
            // Reattaching needs the detached state left by destroyResources; the existing
            // SurfaceTexture takes the new name, so the decoder's Surface stays the same.
            if (!mDetached)
                throw new AssertionError("SurfaceTexture is not in detached state");

            surfaceTexture.attachToGLContext(textureIds[0]);

            mDetached = false;
        }

        GLES10.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0]);
        GLES10.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES10.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES11.glTexEnvi(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES10.GL_REPLACE);

    }

    @Override
    public void onContextDestroyed() {
        LOG.debug("DesktopTextureView::onContextDestroyed");

        // Release the SurfaceTexture if it is still attached to the lost context.
        if (!mDetached) {
            releaseSurfaceTexture();
            // The texture name went with the lost context, so only the stored value is cleared,
            // letting the next onContextCreated pass its check.
            textureIds[0] = 0;
        }
    }

    @Override
    public void destroyResources() {
        LOG.debug("DesktopTextureView::onBeforeContextDestroy");

        // The OpenGL context is still alive here and can be used to cleanup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From API 16, detaching keeps the SurfaceTexture and its Surface alive while the
            // context goes; older versions lack detachFromGLContext and release everything
            // instead.
            surfaceTexture.detachFromGLContext();
            mDetached = true;
        } else {
            releaseSurfaceTexture();
        }
        // The name is deleted while the context is still current, then zeroed for the next
        // onContextCreated.
        GLES10.glDeleteTextures(1, textureIds, 0);
        textureIds[0] = 0;
    }

    private void createSurfaceTexture() {
        surfaceTexture = new SurfaceTexture(textureIds[0]);
        mDetached = false;

        surfaceTexture.setOnFrameAvailableListener(frameListener);


        holder.setSurface(new Surface(surfaceTexture));

    }

    /**
     * The holder's Surface is released before the SurfaceTexture it wraps. The state is left
     * detached and null, so the next onContextCreated builds a new one.
     */
    final void releaseSurfaceTexture() {
        holder.releaseSurface();
        surfaceTexture.release();
        surfaceTexture = null;
        mDetached = true;
    }

    @Override
    public boolean pause() {
        // Pauses glView. If a SurfaceTexture exists, it is released by a DesktopReleaseTask
        // scheduled on glView and awaited, leaving surfaceTexture null so the next
        // onContextCreated builds a new one.
        glView.onPause();
        glView.releaseGlSync();

        if (surfaceTexture != null) {
            RendererView.RenderTask releaseTask = new DesktopReleaseTask(this, Objects.requireNonNull(glView));
            releaseTask.schedule();
            releaseTask.await();
        }
        return true;
    }

    @Override
    public boolean resume() {
        glView.onResume();
        return true;
    }

    @Override
    public void setTransform(float panX, float panY, float scale) {
        // Uses the same lock drawFrame reads under, then asks for a render, since glView draws
        // only on request.
        synchronized (this) {
            offsetX = panX;
            offsetY = panY;

            this.scale = scale;
        }
        glView.requestRender();
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;

        // Only the MediaCodec render gets the wrapper, so only it can resize the quad through
        // onDisplaySizeChanged.
        if(videoRender instanceof VideoRenderMediaCodec) {
            ((VideoRenderMediaCodec)videoRender).setCallback(new CallbackWrapper(callback));
        }
    }

    @Override
    public void attachToContainer(ViewGroup container, ViewGroup.LayoutParams params) {
        // A View can have one parent only, so it leaves the old container first; index 0 places it
        // beneath the other children, and a null container just detaches it.
        if (this.container != null) {
            this.container.removeView(glView);
        }

        this.container = container;

        if (this.container != null) {
            this.container.addView(glView, 0, params);
        }
    }

    /**
     * Passes both events to delegate; a display size change also rewrites the quad, so 1280x720
     * moves its far corner to (1280,720) for the next drawFrame.
     */
    class CallbackWrapper implements Callback {
        final Callback delegate;

        public CallbackWrapper(Callback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onSurfaceChanged(int width, int height) {
            delegate.onSurfaceChanged(width, height);
        }

        @Override
        public void onDisplaySizeChanged(int width, int height) {
            delegate.onDisplaySizeChanged(width, height);
            displayWidth = width;
            displayHeight = height;
            if (vertexBuffer != null) {
                vertexBuffer.put(new float[] {
                    0.0F, 0.0F,
                    displayWidth, 0.0f,
                    displayWidth, displayHeight,
                    0.0f, displayHeight
                });
                vertexBuffer.position(0);
            }
        }
    }
}
