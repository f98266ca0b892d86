package mpds.infolluvia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
