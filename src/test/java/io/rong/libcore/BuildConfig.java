package io.rong.libcore;

public final class BuildConfig {
    public static final String VERSION_NAME = "5.1.0";
}
