/*
 * Runs a loop that pulls frames from a VideoRenderCanvas into an RGB_565 bitmap and draws them
 * onto a Surface, scaled and offset. When the canvas reports that the bitmap is too small, the
 * loop replaces it with a larger one. Each size change goes to the callback, and any other nonzero
 * result ends the loop. setTransform changes where the frame is placed from another thread and
 * then redraws. The object's monitor guards the bitmap, the rects, the size and the transform,
 * because both paths read them. stopAndJoin stops the canvas and waits for the loop to finish.
 */
package com.galsario.remote.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Surface;

import com.galsario.remote.player.support.VideoRenderCanvas;
import com.galsario.remote.utils.ThreadHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Thread render the bitmap directly to the surface.
 */
public class VideoRenderThread extends ThreadHelper {

    private static final String LOG_TAG = "ST-Video";
    private final Logger logger = LoggerFactory.getLogger(LOG_TAG);

    private Surface surface;
    private final VideoRenderCanvas renderCanvas;
    private Bitmap bitmap;
    /**
     * Bitmap filtering smooths the image whenever scale is not 1.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Marks the part of the bitmap that holds the current frame, because the bitmap itself may be
     * wider after rounding.
     */
    private final Rect sourceRect = new Rect();
    private final Rect destRect = new Rect();
    private float offsetX = 0F;
    private float offsetY = 0F;
    private float scale = 1F;
    private int width;
    private int height;
    
    private IDesktopRenderer.Callback callback;

    public VideoRenderThread(Surface surface, int width, int height, VideoRenderCanvas renderCanvas) {
        this.surface = surface;
        this.renderCanvas = renderCanvas;
        this.bitmap = createBitmap(width, height);
        setThreadName(LOG_TAG);

    }

    // Bitmap width is rounded up to a multiple of 16
    private  Bitmap createBitmap(int width, int height) {
        logger.trace("width:{} height:{}", width, height);
        // For example, a width of 1000 becomes (1000 + 15) & 0xFFF0 = 1008, while 1024 stays 1024.
        return Bitmap.createBitmap((width + 0xF) & 0xFFF0, height, Bitmap.Config.RGB_565);
    }


    @Override
    public void run() {

        logger.debug("+");

        Rect bitmapRect = new Rect();
        for (;;) {



            // When the result is ERROR_BUFFER_TOO_SMALL, the loop sizes the replacement bitmap
            // from bitmapRect.
            int ret = renderCanvas.getBitmap(bitmap, bitmapRect);
            // Any result other than 0 or the too-small code, such as ERROR_HALT, ends the loop.
            if (ret != 0 && ret != VideoRenderCanvas.ERROR_BUFFER_TOO_SMALL) {
                break;
            }
            else if (ret == VideoRenderCanvas.ERROR_BUFFER_TOO_SMALL) {
                Bitmap newBitmap = createBitmap(bitmapRect.width(), bitmapRect.height());
                // The swap is done under the lock because drawFrame, called from setTransform on
                // another thread, may be drawing the old bitmap.
                synchronized (this) {
                    bitmap.recycle();
                    bitmap = newBitmap;
                }
                // Retries the read with the larger bitmap.
                continue;
            }

            // ret == 0
            boolean sizeChanged;
            synchronized (this) {
                sourceRect.set(bitmapRect);
                // Width and height start at 0, so the first frame always counts as a size change
                // and reaches the callback.
                sizeChanged = this.width != bitmapRect.width() || this.height != bitmapRect.height();
                this.width  = bitmapRect.width();
                this.height = bitmapRect.height();
            }

            if (sizeChanged) {
                // Copying to a local means a concurrent setCallback(null) cannot clear it between
                // the null check and the call.
                IDesktopRenderer.Callback callback = this.callback;
                if (callback != null) { callback.onDisplaySizeChanged(this.width, this.height); }
            }

            drawFrame();
        }

        logger.debug("-");
    }

    public void drawFrame() {
        Canvas canvas = null;
        if (surface == null) {
            logger.warn("No surface to draw");
            return;
        }

        try {
            // From API 23 (M) a hardware-accelerated canvas is used; older versions lock a
            // software canvas over the whole surface.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                canvas = surface.lockHardwareCanvas();
            } else {
                canvas = surface.lockCanvas(null);
            }
        } catch (IllegalArgumentException ex) {
            logger.error("lockCanvas exception:\n", ex);
        } catch (IllegalStateException ex) {
            logger.error("lockCanvas exception:\n", ex);
        } catch (Surface.OutOfResourcesException ex) {
            logger.error("lockCanvas exception:\n", ex);
        } catch (Exception ex) {
            logger.error("lockCanvas exception:\n", ex);
        }
        // If locking failed, the frame is skipped and nothing is posted.
        if (canvas != null) {
            // Clears to opaque black so that any area outside the scaled frame does not show old
            // content.
            canvas.drawColor(0xFF000000);

            synchronized (this) {
                // Example: a 1280x720 frame with scale 0.5 and offset (10, 20) lands in (10, 20,
                // 650, 380).
                destRect.set((int) offsetX, (int) offsetY, (int) (width * scale + offsetX), (int) (height * scale + offsetY));
                canvas.drawBitmap(bitmap, sourceRect, destRect, paint);
            }
            surface.unlockCanvasAndPost(canvas);
        } else {
            logger.warn("lock canvas failed");
        }
    }

    public void setTransform(float offsetX, float offsetY, float scale) {
        synchronized (this) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scale = scale;
        }
        // Redraws at once on the caller's thread so the new placement shows without waiting for
        // the next frame.
        drawFrame();
    }


    public void setCallback(IDesktopRenderer.Callback callback) {
        this.callback = callback;
    }

    public void stopAndJoin() {
        // Stops the canvas first, then waits for the thread; an interrupt does not cut the wait
        // short, the join is simply retried.
        renderCanvas.stop();
        for(;;) {
            try {
                join();
                break;
            } catch (InterruptedException ignored) {

            }
        }
    }
}
