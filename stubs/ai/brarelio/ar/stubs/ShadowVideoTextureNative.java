// Stand-in for the native AR engine's JNI side of VideoTextureAndroidJava: its seven native
// methods. No GL: per engine object it keeps the texture and FBO it made, what it was last told
// and how many frames were blitted into the FBO.
package ai.brarelio.ar.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@Implements(className = "ai.brarelio.ar.core.videotexture.VideoTextureAndroidJava", isInAndroidSdk = false)
public class ShadowVideoTextureNative {
    /** What the engine keeps for one of its engine objects. */
    public static class Engine {
        public volatile long externalTexture, fbo;
        public volatile int textureHandle, fboWidth, fboHeight;
        public volatile boolean paused, finished;
        public final AtomicInteger blits = new AtomicInteger();
    }

    private static final AtomicLong ids = new AtomicLong(1);
    private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();
    /** Texture and FBO objects by their native address. */
    private static final Map<Long, Engine> objects = new ConcurrentHashMap<>();
    private static final Map<Long, Runnable> lambdas = new ConcurrentHashMap<>();

    public static Engine engine(long nativeObject) {
        return engines.computeIfAbsent(nativeObject, k -> new Engine());
    }

    /** Registers engine work and gives the id that the engine passes as a native lambda. */
    public static long registerLambda(Runnable work) {
        long id = ids.getAndIncrement();
        lambdas.put(id, work);
        return id;
    }

    @Implementation
    protected long createAndGetExternalTextureNativeObject(long nativeObject) {
        Engine engine = engine(nativeObject);
        engine.externalTexture = ids.getAndIncrement();
        engine.textureHandle = (int) ids.getAndIncrement();
        objects.put(engine.externalTexture, engine);
        return engine.externalTexture;
    }

    @Implementation
    protected int getExternalTextureHandle(long externalTextureNativeObject) {
        return objects.get(externalTextureNativeObject).textureHandle;
    }

    @Implementation
    protected long createAndGetFBONativeObject(long nativeObject, int width, int height) {
        Engine engine = engine(nativeObject);
        engine.fboWidth = width;
        engine.fboHeight = height;
        engine.fbo = ids.getAndIncrement();
        objects.put(engine.fbo, engine);
        return engine.fbo;
    }

    @Implementation
    protected void setPausedNative(long nativeObject, boolean isPaused) {
        engine(nativeObject).paused = isPaused;
    }

    @Implementation
    protected void setDidPlaybackFinishNative(long nativeObject, boolean didFinishPlayback) {
        engine(nativeObject).finished = didFinishPlayback;
    }

    @Implementation
    protected static void callNativeLambda(long nativeLambda) {
        lambdas.remove(nativeLambda).run();
    }

    @Implementation
    protected static void blitExternalTextureToFBO(long externalTextureNative, long fboNative, int width, int height, int flipY) {
        Engine engine = objects.get(fboNative);
        if (engine.externalTexture != externalTextureNative || engine.fboWidth != width || engine.fboHeight != height) {
            throw new IllegalArgumentException("blit into another engine object's FBO");
        }
        engine.blits.incrementAndGet();
    }
}
