package com.welravex.blood;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welravex.blood";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "2.7.3";
  public static final String ADMOB_BANNER_INFERIOR = "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_ID";
  public static final String ADMOB_BANNER_INFERIOR_TEST = "ca-app-pub-3940256099942544/6300978111";
  public static final String ADMOB_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~APP_ID";
  public static final String ADMOB_INTERSTICIAL = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_ID";
  public static final String ADMOB_INTERSTICIAL_TEST = "ca-app-pub-3940256099942544/1033173712";
  public static final String ADMOB_VIDEO = "ca-app-pub-XXXXXXXXXXXXXXXX/VIDEO_ID";
  public static final String ADMOB_VIDEO_TEST = "ca-app-pub-3940256099942544/5224354917";
  public static final String EMAIL_APP = "contact@mail.example";
  public static final String PASS_EMAIL_APP = "YOUR_EMAIL_PASSWORD";
}
