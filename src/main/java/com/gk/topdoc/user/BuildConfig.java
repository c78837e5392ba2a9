package com.gk.topdoc.user;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
