package atbs.bt6000s.boot;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
