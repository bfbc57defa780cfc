package com.jalsarix.kdy;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
