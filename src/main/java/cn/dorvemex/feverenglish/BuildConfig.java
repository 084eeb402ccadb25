package cn.dorvemex.feverenglish;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
