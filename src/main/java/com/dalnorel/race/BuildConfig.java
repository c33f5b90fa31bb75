package com.dalnorel.race;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
