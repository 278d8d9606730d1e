/*
 * Tests VideoTextureAndroidJava against Robolectric shadows of the media codec, the extractor and
 * the texture's native engine calls, using VideoTextureExample's helpers to open a texture, play
 * it and wait on its decoder thread. Each test opens with its own engine object number, so no two
 * tests share the records ShadowVideoTextureNative keeps per number. Results are read from those
 * records: the presentation times the shadow codec rendered or dropped, and the blits, FBO size
 * and paused and finished flags the engine was given. Calling onDecoderThread before an assertion
 * makes work already posted to the decoder thread finish first.
 */
package ai.brarelio.ar.core.videotexture;

import static ai.brarelio.ar.core.videotexture.VideoTextureExample.FRAME_NS;
import static ai.brarelio.ar.core.videotexture.VideoTextureExample.codec;
import static ai.brarelio.ar.core.videotexture.VideoTextureExample.onDecoderThread;
import static ai.brarelio.ar.core.videotexture.VideoTextureExample.open;
import static ai.brarelio.ar.core.videotexture.VideoTextureExample.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ai.brarelio.ar.stubs.ShadowMediaCodec;
import ai.brarelio.ar.stubs.ShadowVideoTextureNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The bundled clip: 160x120, 2 s at 30 fps, a sync frame every 10 frames. */
@RunWith(RobolectricTestRunner.class)
public class VideoTextureAndroidJavaTest {
    private static List<Long> frames(int from, int to) {
        List<Long> times = new ArrayList<>();
        for (int i = from; i < to; i++) {
            // Microseconds of frame i at 30 fps, truncated by integer division: frame 1 is 33_333,
            // frame 3 is 100_000 and frame 15 is 500_000.
            times.add(i * 1_000_000L / 30);
        }
        return times;
    }

    /** Engine work that keeps the decoder thread busy until the returned gate opens. */
    private static CountDownLatch holdDecoderThread() {
        CountDownLatch gate = new CountDownLatch(1);
        // Posted as engine work, this lambda holds the decoder thread, so work posted there
        // afterwards waits behind it. If the gate is never opened, the hold ends after 10 s.
        VideoTextureAndroidJava.dispatchNativeLambdaOnVideoDecoderThread(ShadowVideoTextureNative.registerLambda(() -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }));
        return gate;
    }

    @Test
    public void opensTheClipAndBlitsItsFirstFrame() throws Exception {
        VideoTextureAndroidJava texture = open(null, 1);
        // Waits until the decoder thread has handled what opening posted, so the first frame has
        // been rendered and blitted before the checks.
        onDecoderThread(() -> { });
        ShadowVideoTextureNative.Engine engine = ShadowVideoTextureNative.engine(1);

        assertEquals(160, texture.getWidth());
        assertEquals(120, texture.getHeight());
        assertEquals(2000, texture.getVideoDuration());
        // Opening renders frame 0 alone and blits it once into an FBO made at the clip's 160x120
        // size.
        assertEquals(frames(0, 1), codec(texture).rendered);
        assertEquals(1, engine.blits.get());
        assertEquals(160, engine.fboWidth);
        assertEquals(120, engine.fboHeight);
    }

    @Test
    public void aFileWithoutAnAvcTrackIsRefused() throws Exception {
        // This resource holds no AVC track, so opening it has to throw.
        byte[] audioOnly = getClass().getResourceAsStream("/no_avc.mp4").readAllBytes();
        Exception e = assertThrows(IllegalStateException.class, () -> open(audioOnly, 2));
        // The texture was opened under the name "clip", and the message must begin with that name
        // followed by a space.
        assertTrue(e.getMessage(), e.getMessage().startsWith("clip "));
    }

    @Test
    public void playsEveryFrameOnceInOrderThenTellsTheEngineItFinished() throws Exception {
        VideoTextureAndroidJava texture = open(null, 3);
        play(texture);
        ShadowVideoTextureNative.Engine engine = ShadowVideoTextureNative.engine(3);

        // 2 s at 30 fps is 60 frames, each rendered in order and blitted exactly once.
        assertEquals(frames(0, 60), codec(texture).rendered);
        assertEquals(60, engine.blits.get());
        // Finishing also pauses the texture, and the engine is told both.
        assertTrue(texture.didPlaybackFinish() && texture.isPaused());
        assertTrue(engine.finished && engine.paused);
    }

    @Test
    public void aLargeStepReturnsTheSkippedFramesAndRendersTheNewest() throws Exception {
        VideoTextureAndroidJava texture = open(null, 4);
        onDecoderThread(() -> { });
        texture.setPaused(false);
        // 6 * FRAME_NS is 100_000_002 ns, about 100 ms, so frame 3 (100_000 µs) is due and
        // rendered. Frames 1 and 2 (33_333 and 66_666 µs) are released without rendering and count
        // as dropped.
        texture.update(6 * FRAME_NS);

        assertEquals(List.of(0L, 100_000L), codec(texture).rendered);
        assertEquals(2, codec(texture).dropped.get());
    }

    @Test
    public void pausedUpdatesShowNothingNewAndResumingClearsTheFinish() throws Exception {
        VideoTextureAndroidJava texture = open(null, 5);
        ShadowVideoTextureNative.Engine engine = ShadowVideoTextureNative.engine(5);
        texture.setPaused(false);
        assertFalse(engine.paused);
        // The internal setter changes only the texture's own state; the engine keeps the false it
        // was told by setPaused.
        texture.setPausedInternal(true);
        assertTrue(texture.isPaused());
        assertFalse(engine.paused);
        // Ten frames' worth of time passes while paused, yet only frame 0 has been rendered.
        texture.update(10 * FRAME_NS);
        assertEquals(frames(0, 1), codec(texture).rendered);

        play(texture);
        assertTrue(engine.finished);
        // Resuming after playback finished clears the finish on the texture and tells the engine
        // it is no longer finished.
        texture.setPausedInternal(false);
        assertFalse(texture.didPlaybackFinish() || engine.finished);
    }

    @Test
    public void aTimeRangeStartsAtThePreviousSyncFrameAndEndsAtItsEnd() throws Exception {
        VideoTextureAndroidJava texture = open(null, 6);
        ShadowMediaCodec codec = codec(texture);

        // Offset 500 ms is frame 15, and the sync frame at or before it is frame 10. The seek
        // renders frame 10 right after frame 0 from opening.
        texture.setTimeRange(500, 1000);
        assertEquals(frames(10, 11), codec.rendered.subList(1, 2));
        codec.rendered.clear();
        play(texture);
        // Play then renders frames 11 to 44. Frame 45 falls at exactly 1500 ms, the range's end,
        // and is not shown.
        assertEquals(frames(11, 45), codec.rendered);
        assertTrue(texture.didPlaybackFinish());

        // A duration of 0 plays from 1000 ms, which is frame 30 and itself a sync frame, to the
        // clip's last frame, 59.
        texture.setTimeRange(1000, 0);
        play(texture);
        // rendered still holds the 34 frames 11 to 44 from the first range, so this range's frames
        // start at index 34.
        assertEquals(frames(30, 60), codec.rendered.subList(34, codec.rendered.size()));
        assertTrue(texture.didPlaybackFinish());
    }

    @Test
    public void firstFramesLaterThanTheWaitsAreTakenUpByPlay() throws Exception {
        VideoTextureAndroidJava ranged = open(null, 9);
        // From here the decoder thread is held, so what opening late and setting ranged's range
        // post to it waits until the gate opens.
        CountDownLatch gate = holdDecoderThread();
        VideoTextureAndroidJava late = open(null, 10);
        ranged.setTimeRange(500, 1000);
        gate.countDown();
        // Drops what ranged rendered before play, so only play's frames are compared.
        codec(ranged).rendered.clear();
        play(late);
        play(ranged);

        // Even with the held thread, play gives late every frame from 0, and gives ranged the
        // frames from its 500 ms start (frame 15) to 44.
        assertEquals(frames(0, 60), codec(late).rendered);
        assertEquals(frames(15, 45), codec(ranged).rendered);
        assertTrue(late.didPlaybackFinish() && ranged.didPlaybackFinish());
    }

    @Test
    public void afterReleaseTheCodecIsGoneAndLateFramesAreNotBlitted() throws Exception {
        VideoTextureAndroidJava texture = open(null, 7);
        onDecoderThread(() -> { });
        CountDownLatch gate = holdDecoderThread();
        texture.setPaused(false);
        // 3 * FRAME_NS is about 50 ms, so frame 1 (33_333 µs) is due and is rendered while the
        // decoder thread is still held.
        texture.update(3 * FRAME_NS);
        texture.release();
        gate.countDown();
        onDecoderThread(() -> { });

        // Frames 0 and 1 were both rendered, but the release came before the held thread ran
        // again, so the engine counts only frame 0's blit.
        assertEquals(frames(0, 2), codec(texture).rendered);
        assertEquals(1, ShadowVideoTextureNative.engine(7).blits.get());
        assertTrue(codec(texture).stopped && codec(texture).released);
    }

    @Test
    public void engineWorkRunsOnTheDecoderThread() throws Exception {
        open(null, 8);
        String[] thread = new String[1];
        onDecoderThread(() -> thread[0] = Thread.currentThread().getName());
        // Work the engine dispatches runs on the texture's thread named "Video decoder".
        assertEquals("Video decoder", thread[0]);
    }
}
