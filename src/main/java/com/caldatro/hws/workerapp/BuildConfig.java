package com.caldatro.hws.workerapp;

/**
 * Build constants that an Android build generates; the Maven build has no generator for them.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.caldatro.hws.workerapp";
}
