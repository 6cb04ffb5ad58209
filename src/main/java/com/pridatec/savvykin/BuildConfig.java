package com.pridatec.savvykin;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.pridatec.savvykin.debug";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.38-debug";
  public static final int VERSION_CODE = 38;
  // A setting: the system property justmypick.backend points a run at its own backend.
  public static final String PRODUCT_AI_BASE_URL = System.getProperty("justmypick.backend", "http://10.0.2.2:8787/");
  public static final boolean STORE_BILLING_ENABLED = false;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
