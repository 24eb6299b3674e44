/*
 * Decodes an H.264 stream with an Android MediaCodec that renders straight to a Surface. Creating
 * the surface starts a control thread. For each format that readFormat yields, that thread reports
 * the size, builds and starts a decoder, and spawns an output thread. It then feeds input buffers
 * from readBuffer until no data is returned, and sends end-of-stream. The output thread releases
 * each decoded buffer to the surface and exits at end-of-stream; the control thread then joins it
 * and releases the decoder. mMediaCodec and mSurface are shared between these threads, and
 * surfaceDestroyed calls stop and then waits for the control thread.
 */
package com.galsario.remote.player.support;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.galsario.remote.SessionContext;
import com.galsario.remote.player.IDesktopRenderer;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoRenderMediaCodec extends VideoRenderBase {
    private static final String MIME_VIDEO_AVC = "video/avc";
    private static final String TAG = "ST-Video";

    private IDesktopRenderer.Callback mCallback;
    private Thread mCodecControlThread;
    private MediaCodec mMediaCodec;
    private Thread mOutputThread;
    private Surface mSurface;

    private static final Logger mLogger = LoggerFactory.getLogger(TAG);

    public VideoRenderMediaCodec(SessionContext context) {
        super(context);
    }

    @Override
    public void surfaceCreated(Surface surface) {
        mLogger.trace("");
        mSurface = surface;
        // start() runs before the control thread is created, so it comes before the first
        // readFormat call.
        start();
        mCodecControlThread = new Thread(mInputRunnable);
        mCodecControlThread.setName("CodecControl");
        mCodecControlThread.start();
    }

    @Override
    public void surfaceChanged(Surface surface, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(Surface surface) {
        mLogger.trace("");
        // stop() is called before the join, and the join is repeated after each interrupt until
        // the control thread has exited.
        stop();
        while(true) {
            try {
                mCodecControlThread.join();
                break;
            } catch (InterruptedException e) {
                mLogger.warn("VideoRenderMediaCodec::surfaceDestroyed", e);
            }
        }
        mCodecControlThread = null;
    }

    public void setCallback(IDesktopRenderer.Callback callback) {
        mCallback = callback;
    }


    private final Runnable mInputRunnable = new Runnable() {
        @Override
        public void run() {

            mLogger.info("VideoRenderMediaCodec::InputRunnable::run+ start polling raw data for MediaCodec");

            VideoFormat format = new VideoFormat();

            VideoBufferInfo bufferInfo = new VideoBufferInfo();
            // Each true result begins a new decoding session at that format's size; a false result
            // ends the thread.
            while (readFormat(format)) {

                mLogger.trace("VideoRenderMediaCodec::InputRunnable::run width:" + format.width + " height:" + format.height);
                // The listener hears the new size before the decoder is configured.
                if (mCallback != null) {
                    mCallback.onDisplaySizeChanged(format.width, format.height);
                }

                try {
                    mMediaCodec = MediaCodec.createDecoderByType(MIME_VIDEO_AVC);
                    MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_VIDEO_AVC, format.width, format.height);
                    // Passing mSurface makes the decoder draw its output frames on the surface;
                    // with no crypto and flags of 0, the codec is set up as a decoder.
                    mMediaCodec.configure(mediaFormat, mSurface, null, 0);
                    mMediaCodec.start();

                    // The array is fetched once and indexed by the values that dequeueInputBuffer
                    // returns.
                    ByteBuffer[] inputBuffers =  mMediaCodec.getInputBuffers();

                    mOutputThread = new Thread(mOutputRunnable);
                    // The output thread starts only after start(), because it dequeues from
                    // mMediaCodec straight away.
                    mOutputThread.start();

                    int index;
                    for (;;) {

                        // A timeout of -1 waits without limit for a free input buffer, so a
                        // negative index is not expected and is treated as an error.
                        index = mMediaCodec.dequeueInputBuffer(-1);

                        if (index >= 0) {
                            // The queue call uses the offset, size and pts left in bufferInfo; a
                            // result of zero or less means the input has run out.
                            long readBytes = readBuffer(inputBuffers[index], bufferInfo);
                            if (readBytes > 0) {
                                mMediaCodec.queueInputBuffer(index, bufferInfo.offset, bufferInfo.size, bufferInfo.pts, 0);
                            }
                            else {
                                mLogger.trace("VideoRenderMediaCodec::InputRunnable::run buffer empty and quit");
                                // An empty buffer flagged as end-of-stream lets the decoder drain
                                // and finally hand the output thread the EOS buffer it waits for.
                                mMediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                break;
                            }
                        } else {
                            throw new AssertionError("dequeueInputBuffer failed: " + index);
                        }
                    }

                    for(;;) {
                        try {
                            // The decoder is stopped and released only after the output thread has
                            // finished using it.
                            mOutputThread.join();
                            break;
                        }
                        catch (InterruptedException e) {
                            mLogger.error("VideoRenderMediaCodec::InputRunnable::run join output thread", e);
                        }
                    }

                    mMediaCodec.stop();
                    mMediaCodec.release();
                    mMediaCodec = null;

                } catch (Exception e) {
                    e.printStackTrace();
                    // Cleanup runs only when a codec exists; if createDecoderByType threw, there
                    // is nothing to stop or release.
                    if (mMediaCodec != null) {
                        // Stopping the codec wakes the output thread so that it can be joined.
                        try {
                            mMediaCodec.stop();
                        } catch (IllegalStateException ise) {
                            mLogger.error("VideoRenderMediaCodec::InputRunnable::run stop codec", ise);
                        }
                        if (mOutputThread != null) {
                            for(;;) {
                                try {
                                    mOutputThread.join();
                                    break;
                                }
                                catch (InterruptedException ie) {
                                    mLogger.error("VideoRenderMediaCodec::InputRunnable::run join output thread", ie);
                                }
                            }
                        }
                        mMediaCodec.release();
                        mMediaCodec = null;
                    }
                }
            }
            mLogger.warn("VideoRenderMediaCodec::run read format failed, exiting");
        }
    };

    private final Runnable mOutputRunnable = new Runnable() {
        @Override
        public void run() {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (;;) {
                int status = 0;
                try {
                    // Blocks with no timeout until a decoded buffer or an info code is ready; an
                    // IllegalStateException, such as after the codec is stopped, ends the loop.
                    status = mMediaCodec.dequeueOutputBuffer(info, -1);
                }
                catch(IllegalStateException e) {
                    mLogger.error("VideoRenderMediaCodec::OutputRunnable::run dequeue output buffer status:" + status, e);
                    break;
                }

                if (status >= 0) {
                    // The end-of-stream buffer is returned without being rendered, and then the
                    // thread ends.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                        mLogger.debug("EOS received, exit output loop");
                        mMediaCodec.releaseOutputBuffer(status, false);
                        break;
                    }
                    // Passing true renders the buffer on the configured surface as it goes back to
                    // the codec.
                    mMediaCodec.releaseOutputBuffer(status, true);
                } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // These info codes are only logged, and the loop keeps waiting.
                    mLogger.trace("VideoRenderMediaCodec::OutputRunnable::run INFO_OUTPUT_BUFFERS_CHANGED");
                } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = mMediaCodec.getOutputFormat();
                    mLogger.trace("VideoRenderMediaCodec::OutputRunnable::run INFO_OUTPUT_FORMAT_CHANGED mime:" + format.getString(MediaFormat.KEY_MIME) + " width:" + format.getInteger(MediaFormat.KEY_WIDTH) + " height:" + format.getInteger(MediaFormat.KEY_HEIGHT));
                } else if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    mLogger.trace("VideoRenderMediaCodec::OutputRunnable::run INFO_TRY_AGAIN_LATER");
                } else {
                    // Any other negative code ends the output thread.
                    mLogger.error("VideoRenderMediaCodec::OutputRunnable::run unexpected return value: " + status);
                    break;
                }
            }
        }
    };

    /**
     * Filled by readFormat; width and height are read only after it returns true.
     */
    public static class VideoFormat {
        public int width;
        public int height;
    }

    /**
     * Filled for each buffer by readBuffer and passed straight to queueInputBuffer.
     */
    public class VideoBufferInfo {
        public int offset;
        public int size;
        public long pts;
    }

    private native boolean readFormat(VideoFormat format);
    private native long readBuffer(ByteBuffer buffer, VideoBufferInfo info);
}
