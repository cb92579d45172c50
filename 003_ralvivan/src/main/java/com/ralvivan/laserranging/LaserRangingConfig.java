/*
 * Holds build constants for the laser ranging package: a debug flag parsed to true, the package
 * name, the build type, and the version code and name.
 */
package com.ralvivan.laserranging;

public final class LaserRangingConfig {
  public static final boolean DEBUG_ENABLED = Boolean.parseBoolean("true");
  public static final String PACKAGE_NAME = "com.ralvivan.laserranging";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String CODE_NAME = "jdoe";
}
