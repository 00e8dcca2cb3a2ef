package com.cyrovan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyrovan";
  public static final String BUILD_TYPE = "release";
  public static final String SHOPWARE_API = "https://shop.example/store-api";
  public static final String SHOPWARE_BACKEND = "https://shop.example/app/index.php";
  public static final String SHOPWARE_ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";
  public static final String SHOPWARE_FRONTURL = "https://shop.example";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.6";
}
