package com.brinotia.android.ringtonespicker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
