package com.zalvazo.smartwatch.mobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
