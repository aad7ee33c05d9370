package si.evvatec.komunikator;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
