package com.pelranix.pelranix;

public final class BuildConfig {
   public static final String APPLE_CLIENT_ID = "YOUR_APPLE_CLIENT_ID";
   public static final String APPLICATION_ID = "com.pelranix.pelranix";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final String PUSHER_CLUSTER = "us3";
   public static final String PUSHER_KEY = "YOUR_PUSHER_KEY";
   public static final String SERVER_URL = "https://prod.mathapp.example";
   public static final int VERSION_CODE = 79;
   public static final String VERSION_NAME = "1.11.11.25";
}
