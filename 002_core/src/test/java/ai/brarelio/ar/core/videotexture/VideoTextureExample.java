/*
 * Plays a video through VideoTextureAndroidJava as the engine would, printing what the shadow
 * codec and engine recorded, and gives the tests in this package their helpers. open adds an AVC
 * decoder and builds the texture from MP4 bytes, and codec reaches the shadow behind the texture's
 * codec. play drives update at 60 fps until playback finishes, and onDecoderThread waits until the
 * decoder thread has run its queue. run strings these together: a full play, a time-ranged play, a
 * pause and resume, a lambda on the decoder thread and a release.
 */
package ai.brarelio.ar.core.videotexture;

import ai.brarelio.ar.stubs.DeviceCodecs;
import ai.brarelio.ar.stubs.ShadowMediaCodec;
import ai.brarelio.ar.stubs.ShadowVideoTextureNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the engine's part: mvn -B -q -pl 002_core test -Dtest=VideoTextureExample
 * [-Dvideo=/abs/path.mp4] [-Doffset=ms] [-Dduration=ms]. Without -Dvideo it plays the bundled clip.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTextureExample {
    /**
     * One 60 fps frame in nanoseconds: 1e9 / 60 = 16_666_666.67, rounded up.
     */
    static final long FRAME_NS = 16_666_667;

    @Test
    public void run() throws Exception {
        String video = System.getProperty("video", "");
        // Any number serves here; the shadow engine keys its records by it.
        long engineObject = 42;
        ShadowVideoTextureNative.Engine engine = ShadowVideoTextureNative.engine(engineObject);

        // An empty video property passes null, which open turns into the bundled clip.
        VideoTextureAndroidJava texture = open(video.isEmpty() ? null : Files.readAllBytes(Paths.get(video)), engineObject);
        ShadowMediaCodec codec = codec(texture);
        System.out.println("opened " + texture.getWidth() + "x" + texture.getHeight() + ", "
                + texture.getVideoDuration() + " ms; FBO " + engine.fboWidth + "x" + engine.fboHeight);

        play(texture);
        report("played", codec, engine);

        long offset = Long.getLong("offset", 500), duration = Long.getLong("duration", 1000);
        // Clears the full play's records so the report below shows only the range's frames and
        // drops.
        codec.rendered.clear();
        codec.dropped.set(0);
        texture.setTimeRange(offset, duration);
        play(texture);
        report("played " + offset + " ms + " + duration + " ms", codec, engine);

        texture.setPaused(true);
        System.out.println("paused: " + texture.isPaused() + ", engine told paused: " + engine.paused);
        texture.setPaused(false);
        System.out.println("resumed: paused " + texture.isPaused() + ", finished " + texture.didPlaybackFinish()
                + "; engine told paused " + engine.paused + ", finished " + engine.finished);

        onDecoderThread(() -> System.out.println("lambda ran on: " + Thread.currentThread().getName()));
        texture.release();
        // This wait lets anything already queued on the decoder thread run before the codec's
        // flags are printed.
        onDecoderThread(() -> { });
        System.out.println("released: codec stopped " + codec.stopped + ", released " + codec.released);
    }

    /** The engine's side of opening a texture; null bytes open the bundled clip. */
    static VideoTextureAndroidJava open(byte[] mp4, long engineObject) throws Exception {
        // Added on every call, so the texture finds an AVC decoder in whichever test opens it.
        DeviceCodecs.addAvcDecoder();
        if (mp4 == null) {
            mp4 = VideoTextureExample.class.getResourceAsStream("/clip.mp4").readAllBytes();
        }
        // The texture's error messages begin with the name "clip", as the refusal test checks.
        return new VideoTextureAndroidJava("clip", mp4, engineObject);
    }

    static ShadowMediaCodec codec(VideoTextureAndroidJava texture) {
        // Reads the texture's private mediaCodec field by reflection and returns the shadow
        // Robolectric attached to that codec. Renaming the field breaks every caller.
        return Shadow.extract(ReflectionHelpers.getField(texture, "mediaCodec"));
    }

    /**
     * Unpauses and updates at 60 fps until playback finishes, for at most the video's length and a
     * second. Between frames the decoder thread catches up, as it would in a frame's time.
     */
    static void play(VideoTextureAndroidJava texture) throws InterruptedException {
        texture.setPaused(false);
        // For the bundled 2000 ms clip this allows 2000 * 60 / 1000 + 60 = 180 updates at most;
        // the loop ends earlier once playback finishes.
        for (long i = texture.getVideoDuration() * 60 / 1000 + 60; i > 0 && !texture.didPlaybackFinish(); i--) {
            texture.update(FRAME_NS);
            // After each update, waits until the decoder-thread work it caused has run before the
            // next update.
            onDecoderThread(() -> { });
        }
    }

    /** Runs engine work on the decoder thread and waits for it, and so for all posted before it. */
    static void onDecoderThread(Runnable work) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        VideoTextureAndroidJava.dispatchNativeLambdaOnVideoDecoderThread(ShadowVideoTextureNative.registerLambda(() -> {
            work.run();
            done.countDown();
        }));
        // The 10 s timeout turns a stuck decoder thread into a failure instead of a hung test.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the decoder thread did not run the lambda");
        }
    }

    private static void report(String what, ShadowMediaCodec codec, ShadowVideoTextureNative.Engine engine) {
        System.out.println(what + ": rendered " + codec.rendered + " (µs), dropped " + codec.dropped
                + "; blits so far " + engine.blits + "; engine told paused " + engine.paused + ", finished " + engine.finished);
    }
}
