package br.com.cytavo.rchub;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.rchub";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "2.4.0";
  public static final String DEFAULT_HUB_TOKEN = "YOUR_HUB_TOKEN";
}
