package com.weldenia.kangzhanguan;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
