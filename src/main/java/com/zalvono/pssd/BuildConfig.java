package com.zalvono.pssd;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvono.beedrive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "global";
  public static final int VERSION_CODE = 361;
  public static final String VERSION_NAME = "1.4.0";
  public static final String DOCUMENTS_AUTHORITY = "com.zalvono.beedrive.documents";
  public static final boolean SKIP_FLAG = false;
  public static final int COMPATIBILITY_MAJOR_VERSION = 3;
  public static final int COMPATIBILITY_MINOR_VERSION = 0;
}
