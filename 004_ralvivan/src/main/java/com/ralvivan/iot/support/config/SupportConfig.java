/*
 * Holds fixed build settings: an enabled switch parsed from the literal "true" (so always true), a
 * package name, the debug build type, version code and name, and a label.
 */
package com.ralvivan.iot.support.config;

public final class SupportConfig {
    public static final boolean ENABLED =  Boolean.parseBoolean("true");
    public static final String SU_PACKAGE =  "com.ralvivan.iot.support.su";
    public static final String BUILD_TYPE =  "debug";
    public static final int VERSION_CODE =  1;
    public static final String VERSION_NAME =  "1.0";
    public static final String LABEL =  "sampleuser";

}
