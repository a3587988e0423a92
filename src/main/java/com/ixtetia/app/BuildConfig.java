package com.ixtetia.app;

public final class BuildConfig {
    public static final String WEB_URL = "http://10.0.2.2/ixtetia/";
    public static final String APPLICATION_ID = "com.ixtetia.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
