package jp.jalrito.ubimemo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
