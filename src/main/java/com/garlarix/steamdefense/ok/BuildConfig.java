package com.garlarix.steamdefense.ok;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
