/*
 * Holds the app's build constants: an enabled flag parsed from text, the package name, build type,
 * version code and name, and an owner tag.
 */
package com.ralvivan.samcard.config;

/**
 * App配置信息
 **/
public final class AppConfig {
    public static final boolean ENABLED = Boolean.parseBoolean("true");
    public static final String PACKAGE_NAME = "com.ralvivan.samcard_modela";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String OWNER_TAG = "devuser";
}
