package ai.brarelio.ar;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean videoProcessingEnabled = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "base";
    public static final String LIBRARY_PACKAGE_NAME = "ai.brarelio.ar";
}
