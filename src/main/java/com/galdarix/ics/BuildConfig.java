package com.galdarix.ics;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
