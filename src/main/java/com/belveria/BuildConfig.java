package com.belveria;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
