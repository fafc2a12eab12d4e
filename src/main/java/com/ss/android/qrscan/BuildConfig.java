package com.ss.android.qrscan;

public final class BuildConfig {
}
