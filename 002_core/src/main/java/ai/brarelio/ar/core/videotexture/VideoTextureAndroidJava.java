/*
 * Decodes an H.264 track from an in-memory MP4 into a native texture and paces it against a clock
 * that the caller drives. The constructor finds the track and picks a decoder, then posts setup to
 * one static handler thread that all instances share. On that thread the codec's callbacks feed
 * samples in and add each decoded output buffer to a concurrent queue. update() advances the
 * clock, takes frames from that queue, drops late ones and renders the frame covering the clock
 * onto a SurfaceTexture, whose frame listener copies the image into a native FBO on the handler
 * thread; setTimeRange() seeks and restarts, and release() posts teardown to the same thread.
 */
package ai.brarelio.ar.core.videotexture;

import ai.brarelio.ar.core.ByteArrayMediaDataSource;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

class VideoTextureAndroidJava {
    private static final String TAG = VideoTextureAndroidJava.class.getSimpleName();

    /**
     * Multiplying nanoseconds by this gives microseconds, so a 16_666_667 ns step adds 16_666 µs
     * once the sum is cast back to long.
     */
    private static final double NS_TO_US = 1.0 / 1000.0;
    private static final String VIDEO_MIME = "video/avc";

    /**
     * Created by the first constructed instance and then reused by later ones; setup, codec
     * callbacks, frame listeners, teardown and native lambdas are posted to it.
     */
    private static HandlerThread handlerThread;
    private static Handler handler;

    private final ByteArrayMediaDataSource videoFileSource;
    private final MediaExtractor mediaExtractor;

    private int videoTrackIndex = -1;
    private MediaFormat videoTrackMediaFormat;
    private float frameRate = 30.0f;
    private long videoDurationUs = 0;

    /**
     * Length of one frame in µs; update() treats each frame as covering its presentation time up
     * to that time plus this length.
     */
    private long frameDurationUs = 0;
    /**
     * Playback clock in µs, moved forward by update() and reset by restart() or
     * leaveFirstFrameToUpdate().
     */
    private long currentTimestampUs = 0;
    private long startTimestampUs = 0;
    /**
     * Samples at or past this time go to the decoder as end of stream, and update() stops once the
     * clock passes it.
     */
    private long endTimestampUs = 0;

    /**
     * Buffer info of the frame currently on the surface; its presentation time anchors the
     * coverage checks in update().
     */
    private MediaCodec.BufferInfo currentBufferInfo;

    private boolean isPaused = true;
    private boolean didFinishPlayback = false;

    /**
     * Pairs a decoder output buffer index with its info until the buffer is handed back to the
     * codec, either rendered or dropped.
     */
    class OutputFrame {
        private MediaCodec.BufferInfo bufferInfo;
        private int bufferIndex;

        private OutputFrame(int bufferIndex, MediaCodec.BufferInfo bufferInfo) {
            this.bufferInfo = bufferInfo;
            this.bufferIndex = bufferIndex;
        }

        /**
         * Holds no buffer; used only for the end-of-stream marker, which update() compares by
         * identity.
         */
        public OutputFrame() {

        }

        /**
         * Rendering sends the buffer to the Surface given in configure(), which then fires the
         * SurfaceTexture frame listener.
         */
        private void pushFrameToSurface() {
            try {
                mediaCodec.releaseOutputBuffer(bufferIndex, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Hands the buffer back without rendering; update() uses this for frames the clock has
         * already passed.
         */
        private void releaseBuffer() {
            try {
                mediaCodec.releaseOutputBuffer(bufferIndex, false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queued right after the output frame that carries the end-of-stream flag, so update() can
     * tell that the decoder has no more frames.
     */
    private OutputFrame invalidBuffer = new OutputFrame();

    class MediaCodecCallback extends MediaCodec.Callback {
        /**
         * Runs on the handler thread and fills each free input buffer with one extractor sample,
         * or sends end of stream once samples run out or reach endTimestampUs.
         */
        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index) {
            try {
                ByteBuffer inputBuffer = VideoTextureAndroidJava.this.mediaCodec.getInputBuffer(index);
                if (inputBuffer == null) {
                    Log.d(TAG, name + " onInputBufferAvailable: inputBuffer == null");
                    return;
                }

                int size = mediaExtractor.readSampleData(inputBuffer, 0);
                // A negative size means the extractor has no sample left.
                if (size < 0) {
                    VideoTextureAndroidJava.this.mediaCodec.queueInputBuffer(index, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    long presentationTime = mediaExtractor.getSampleTime();
                    // Stops feeding at the range end: with an end of 2_000_000 µs, a sample at
                    // exactly 2_000_000 is not decoded.
                    if (presentationTime >= endTimestampUs) {
                        Log.d(TAG, "onInputBufferAvailable: END OF STREAM!!");
                        VideoTextureAndroidJava.this.mediaCodec.queueInputBuffer(index, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        // advance() returning false marks this sample as the last one, so it is
                        // queued with the end-of-stream flag.
                        boolean endOfStream = !mediaExtractor.advance();
                        VideoTextureAndroidJava.this.mediaCodec.queueInputBuffer(index, 0, size, presentationTime,
                                endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only queues the frame; timing and rendering are left to the thread that calls update().
         */
        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int index,
                                            @NonNull MediaCodec.BufferInfo info) {
            try {
                frameQueue.add(new OutputFrame(index, info));
                // The marker is added only when the flags equal exactly the end-of-stream flag,
                // and it goes in after that frame.
                if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    frameQueue.add(invalidBuffer);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
            Log.d(TAG, name + "MediaCodecCallback onError: " + e.getDiagnosticInfo());
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
        }
    }

    private MediaCodec mediaCodec;

    /**
     * Written by the codec callback on the handler thread and read by update(), the constructor
     * and restart().
     */
    private final ConcurrentLinkedQueue<OutputFrame> frameQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set by release(); once it is true, the frame listener stops latching and blitting frames.
     */
    private boolean done = false;


    private final String name;

    private final long nativeObject;
    private long externalTextureNative;
    private long fboNative;

    private int externalTextureHandle;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private final int width, height;

    /**
     * Blocks the caller for at least 3000 one-millisecond polls while waiting for the first
     * decoded frame, which it renders so an image exists before playback. Throws
     * IllegalStateException when the data has no video/avc track or the decoder can't be created.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public VideoTextureAndroidJava(String name, byte[] mp4video, long nativeObject) {
        if (handlerThread == null) {
            Log.d(TAG, "creating handler thread");
            handlerThread = new HandlerThread("Video decoder", -1);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        this.name = name;
        this.videoFileSource = new ByteArrayMediaDataSource(mp4video);

        this.nativeObject = nativeObject;

        mediaExtractor = new MediaExtractor();

        try {
            mediaExtractor.setDataSource(videoFileSource);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Takes the first track whose MIME type matches video/avc, ignoring case.
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
            if (mediaFormat.getString(MediaFormat.KEY_MIME).equalsIgnoreCase(VIDEO_MIME)) {
                videoTrackIndex = i;
                videoTrackMediaFormat = mediaFormat;
                break;
            }
        }

        if (videoTrackIndex < 0) {
            throw new IllegalStateException(name + " video doesn't have " + VIDEO_MIME + " track");
        }

        width = videoTrackMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = videoTrackMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

        // The frame rate may be stored as an integer or a float; reading the wrong type throws
        // ClassCastException, so the float read is the fallback.
        try {
            frameRate = videoTrackMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (ClassCastException e) {
            frameRate = videoTrackMediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
        }

        // At 30 fps this gives 1/30 * 1_000_000 = 33_333.33, which is truncated to 33_333 µs.
        frameDurationUs = (long) (1.0 / frameRate * 1_000_000);

        videoDurationUs = videoTrackMediaFormat.getLong(MediaFormat.KEY_DURATION);

        // Until setTimeRange() is called, the range is the whole track starting at 0.
        endTimestampUs = videoDurationUs;

        // This loop only logs decoder names for the MIME type; findDecoderForFormat below makes
        // the actual choice.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);

        for (MediaCodecInfo codecInfo : mediaCodecList.getCodecInfos()) {
            if (!codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].equalsIgnoreCase(VIDEO_MIME)) {
                        Log.d(TAG, "codec name: " + codecInfo.getName());
                    }
                }
            }
        }

        String codec = mediaCodecList.findDecoderForFormat(videoTrackMediaFormat);

        try {
            mediaCodec = MediaCodec.createByCodecName(codec);
        } catch (IOException e) {
            throw new IllegalStateException(name + " can't create decoder " + codec, e);
        }

        // The track is selected before setup is posted, so the first input callback reads from it.
        mediaExtractor.selectTrack(videoTrackIndex);

        // Texture, surface and codec are created on the handler thread, so the codec callbacks and
        // the frame listener run there as well.
        handler.post(() -> {
            Log.d(TAG, "createAndGetExternalTextureHandle " + name + " tid: " + Thread.currentThread().getName());
            externalTextureNative = createAndGetExternalTextureNativeObject(nativeObject);
            externalTextureHandle = getExternalTextureHandle(externalTextureNative);
            fboNative = createAndGetFBONativeObject(nativeObject, width, height);

            surfaceTexture = new SurfaceTexture(externalTextureHandle);
            surface = new Surface(surfaceTexture);

            surfaceTexture.setDefaultBufferSize(width, height);

            // Each rendered buffer arrives here: updateTexImage latches it into the external
            // texture, and the blit copies it into the FBO with flipY 0.
            surfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
                if (done) {
                    return;
                }

                surfaceTexture.updateTexImage();
                blitExternalTextureToFBO(externalTextureNative, fboNative, width, height,0);
            }, handler);

            // Decoded frames go to this surface instead of byte buffers, and the callback is set
            // before start() so the codec runs in asynchronous mode.
            mediaCodec.configure(videoTrackMediaFormat, surface, null, 0);
            mediaCodec.setCallback(new MediaCodecCallback(), handler);

            mediaCodec.start();

            Log.d(TAG, "created new video texture: " + name);
        });

        // Waits for the posted setup and the first decode. This frame is rendered here, and
        // update() never releases it again, because update() only releases frames it fetched
        // itself.
        OutputFrame outputFrame = getNextFrame(true, 3000);
        if (outputFrame == null) {
            leaveFirstFrameToUpdate();
            return;
        }
        currentBufferInfo = outputFrame.bufferInfo;
        outputFrame.pushFrameToSurface();
    }

    /**
     * In blocking mode it sleeps 1 ms after each empty poll and returns null after waitTimeoutMs
     * empty polls, so the real wait is at least that many ms. In non-blocking mode it polls once.
     */
    private OutputFrame getNextFrame(boolean blocking, int waitTimeoutMs) {
        OutputFrame outputFrame = null;

        if (blocking) {
            int i = 0;
            while (outputFrame == null) {
                if (i >= waitTimeoutMs) {
                    Log.d(TAG, "advanceNextFrame: frame queue empty for " + i + "ms - not advancing frame");
                    return null;
                }

                outputFrame = frameQueue.poll();

                if (outputFrame != null) {
                    break;
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
            }
        } else {
            outputFrame = frameQueue.poll();
        }

        return outputFrame;
    }

    /**
     * Does nothing while paused. Example with 33_333 µs frames, pts 0 on screen and the clock
     * moved to 100_000: frames 33_333 and 66_666 are fetched and dropped, and frame 99_999 covers
     * the clock up to 133_332, so it is the only one rendered.
     */
    public void update(long deltaNanoseconds) {
        if (isPaused) return;

        currentTimestampUs += deltaNanoseconds * NS_TO_US;

        OutputFrame outputFrame = null;

        while (true) {
            long frameStartTimestampUs = currentBufferInfo.presentationTimeUs;
            long frameEndTimestampUs = currentBufferInfo.presentationTimeUs + frameDurationUs;

            // Check if frame not ready, and avoid releasing frame
            if (currentTimestampUs < frameStartTimestampUs) {
                break;
            }

            // Check if video should stop
            if (currentTimestampUs > endTimestampUs) {
                Log.d(TAG, "update: END OF STREAM!!! 123");
                // Pausing makes later update() calls return at once until playback is unpaused or
                // restarted.
                setPaused(true);
                setDidFinishPlayback(true);
                return;
            }

            // Check if the current frame still covers the timestamp
            if (currentTimestampUs <= frameEndTimestampUs) {
                break;
            }

            // The frame fetched on the previous pass has already been overtaken by the clock, so
            // it is dropped without rendering.
            if (null != outputFrame) {
                if (isPaused) {
                    return;
                }

                outputFrame.releaseBuffer();
            }

            // The short wait keeps a slow decoder from stalling the caller.
            outputFrame = getNextFrame(true, 30);

            // With no frame available, currentBufferInfo stays on the last fetched frame, and the
            // next update() retries with the advanced clock.
            if (null == outputFrame) {
                return;
            }

            // Reaching the marker means the decoder delivered its last frame before the clock
            // passed endTimestampUs.
            if (invalidBuffer == outputFrame) {
                Log.d(TAG, "update: END OF STREAM!!!");
                setPaused(true);
                setDidFinishPlayback(true);
                return;
            }

            currentBufferInfo = outputFrame.bufferInfo;
        }

        // This stays null when the current frame still covers the clock, so nothing new is
        // rendered.
        if (null != outputFrame) {
            outputFrame.pushFrameToSurface();
        }
    }

    private native long createAndGetExternalTextureNativeObject(long nativeObject);

    private native int getExternalTextureHandle(long externalTextureNativeObject);

    private native long createAndGetFBONativeObject(long nativeObject, int width, int height);

    private native void setPausedNative(long nativeObject, boolean isPaused);

    private native void setDidPlaybackFinishNative(long nativeObject, boolean didFinishPlayback);

    private static native void callNativeLambda(long nativeLambda);

    private static native void blitExternalTextureToFBO(long externalTextureNative, long fboNative, int width, int height, int flipY);

    /**
     * Runs the native callback on the shared decoder thread; if no instance has been constructed
     * yet, the handler is null and the callback is dropped.
     */
    public static void dispatchNativeLambdaOnVideoDecoderThread(long nativeLambda) {
        if (handler != null) {
            handler.post(() -> callNativeLambda(nativeLambda));
        }
    }

    /**
     * Teardown runs on the handler thread after any work already posted there. done is set at
     * once, so frame callbacks that arrive before teardown skip the blit.
     */
    public void release() {
        handler.post(() -> {
            mediaExtractor.release();

            try {
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            mediaCodec.release();
            surfaceTexture.release();
            surface.release();
            // Queued frames are not handed back here, since the codec has already been released.
            frameQueue.clear();
        });

        Log.d(TAG, "release " + name + " tid: " + Thread.currentThread().getName());
        done = true;
    }

    /**
     * Pauses, stores the range and seeks to its start. A duration <= 0, or one running past the
     * track, puts the end 10_000 µs after the track duration: for a 10_000_000 µs track with
     * offset 2000 ms and duration 0, the end 22_000_000 is clipped to 10_010_000.
     */
    public void setTimeRange(long offsetMs, long durationMs) {
        setPaused(true);

        Log.d(TAG, name + " setTimeRange offset: " + offsetMs + "ms, duration: " + durationMs + "ms");

        long startTimeUs = offsetMs * 1000;
        durationMs = (durationMs <= 0) ? videoDurationUs / 1000 + 10_000 : durationMs;
        long endTimeUs = startTimeUs + durationMs * 1000;
        endTimeUs = (endTimeUs > videoDurationUs) ? videoDurationUs + 10_000 : endTimeUs;

        startTimestampUs = startTimeUs;
        endTimestampUs = endTimeUs;

        // The range fields are set first, so restart() seeks to the new start and the input
        // callback uses the new end.
        restart();
    }

    /**
     * Skips the seek when the player is paused and the clock is already at the range start.
     * Otherwise it sets the clock to the first frame decoded after the seek, which can precede
     * startTimestampUs because the seek lands on a sync frame; playback stays paused.
     */
    private void restart() {
        if (isPaused && currentTimestampUs == startTimestampUs) {
            return;
        }

        setPaused(true);

        resetMediaCodec();
        OutputFrame outputFrame = getNextFrame(true, 500);
        if (outputFrame == null) {
            leaveFirstFrameToUpdate();
            return;
        }
        currentBufferInfo = outputFrame.bufferInfo;
        currentTimestampUs = currentBufferInfo.presentationTimeUs;
        outputFrame.pushFrameToSurface();
    }

    /**
     * When the first frame comes later than the wait, the clock starts at the range start, and an
     * empty placeholder frame ending there makes the first update() fetch the late frame.
     */
    private void leaveFirstFrameToUpdate() {
        currentTimestampUs = startTimestampUs;
        currentBufferInfo = new MediaCodec.BufferInfo();
        // With start 0 and 33_333 µs frames, the placeholder spans -33_333 to 0, so any positive
        // step moves the clock past its end.
        currentBufferInfo.presentationTimeUs = startTimestampUs - frameDurationUs;
    }

    /**
     * In asynchronous mode, flush() needs start() before callbacks resume; queued frames are
     * cleared because flush invalidates their buffer indices.
     */
    private void resetMediaCodec() {
        mediaCodec.flush();
        frameQueue.clear();
        mediaExtractor.seekTo(startTimestampUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        mediaCodec.start();
    }

    private void clearFrameQueue() {
        while (!frameQueue.isEmpty()) {
            OutputFrame outputFrame = frameQueue.poll();
            if (null != outputFrame) {
                outputFrame.releaseBuffer();
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * Updates only the Java-side flag, whereas setPaused() also reports the change to native code.
     */
    public void setPausedInternal(boolean paused) {
        isPaused = paused;

        if (!paused) {
            setDidFinishPlayback(false);
        }
    }

    /**
     * Unpausing also clears the finished flag on both the Java and the native side.
     */
    public void setPaused(boolean paused) {
        isPaused = paused;
        setPausedNative(nativeObject, isPaused);

        if (!paused) {
            setDidFinishPlayback(false);
        }
    }

    public boolean didPlaybackFinish() {
        return didFinishPlayback;
    }

    public void setDidFinishPlayback(boolean didPlaybackFinish) {
        this.didFinishPlayback = didPlaybackFinish;
        setDidPlaybackFinishNative(nativeObject, didFinishPlayback);
    }

    /**
     * Converts µs to ms by integer division, so 10_033_333 µs gives 10_033.
     */
    public long getVideoDuration() {
        return videoDurationUs / 1000;
    }
}
