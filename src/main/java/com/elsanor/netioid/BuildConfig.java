package com.elsanor.netioid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
