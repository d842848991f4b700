package jp.ne.obbelor.googleplay_toyfli;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
}
