package com.synoza.appdialog;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
