// Stand-in for the device's hardware video decoder behind android.media.MediaCodec, in callback
// mode. It decodes nothing: each queued sample comes back as an output buffer, and one released
// with render set is handed to the configured Surface's SurfaceTexture as a new frame.
package ai.brarelio.ar.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaCodec.class)
public class ShadowMediaCodec {
    private static final int BUFFER_COUNT = 4;

    @RealObject
    private MediaCodec codec;

    /** Presentation times of the frames rendered to the surface, in the order rendered. */
    public final List<Long> rendered = new CopyOnWriteArrayList<>();
    public final AtomicInteger dropped = new AtomicInteger();
    public volatile boolean stopped, released;

    private final ByteBuffer[] buffers = new ByteBuffer[BUFFER_COUNT];
    /** Buffers the client holds for input, and those it holds as output. */
    private final Set<Integer> inputs = new HashSet<>();
    private final Map<Integer, MediaCodec.BufferInfo> outputs = new HashMap<>();
    private Surface surface;
    private MediaCodec.Callback callback;
    private Handler handler;
    private boolean endOfStream;
    /** Raised by flush, stop and release: callbacks posted before it are dropped. */
    private int generation;

    @Implementation
    protected synchronized void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.surface = surface;
    }

    @Implementation
    protected synchronized void setCallback(MediaCodec.Callback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    @Implementation
    protected synchronized void start() {
        for (int i = 0; i < BUFFER_COUNT; i++) {
            offerInput(i);
        }
    }

    @Implementation
    protected synchronized ByteBuffer getInputBuffer(int index) {
        if (!inputs.contains(index)) {
            throw new IllegalStateException("buffer " + index + " is not held for input");
        }
        if (buffers[index] == null) {
            // Input buffers are 1 MiB each here, whatever the format; a real codec sizes them for
            // the configured stream.
            buffers[index] = ByteBuffer.allocate(1 << 20);
        }
        return buffers[index].clear();
    }

    @Implementation
    protected synchronized void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (!inputs.remove(index)) {
            throw new IllegalStateException("buffer " + index + " is not held for input");
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(offset, size, presentationTimeUs, flags);
        endOfStream |= (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        outputs.put(index, info);
        // The queued sample itself comes back as the output, one per input and in queue order. A
        // real decoder emits decoded frames, possibly after a delay and reordered into
        // presentation order.
        post(() -> callback.onOutputBufferAvailable(codec, index, info));
    }

    @Implementation
    protected synchronized void releaseOutputBuffer(int index, boolean render) {
        MediaCodec.BufferInfo info = outputs.remove(index);
        if (info == null) {
            throw new IllegalStateException("buffer " + index + " is not held as output");
        }
        if (render) {
            rendered.add(info.presentationTimeUs);
            // What a producer does when it queues a frame: the frame-available event.
            SurfaceTexture texture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        } else {
            dropped.incrementAndGet();
        }
        if (!endOfStream) {
            offerInput(index);
        }
    }

    @Implementation
    protected synchronized void flush() {
        generation++;
        inputs.clear();
        outputs.clear();
        endOfStream = false;
    }

    @Implementation
    protected synchronized void stop() {
        flush();
        stopped = true;
    }

    @Implementation
    protected synchronized void release() {
        flush();
        released = true;
    }

    private void offerInput(int index) {
        inputs.add(index);
        post(() -> callback.onInputBufferAvailable(codec, index));
    }

    /** Delivers a callback on the client's handler unless a flush came in between. */
    private void post(Runnable call) {
        int posted = generation;
        handler.post(() -> {
            synchronized (this) {
                if (posted == generation) {
                    call.run();
                }
            }
        });
    }
}
