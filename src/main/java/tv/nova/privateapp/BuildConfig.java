package tv.nova.privateapp;

public final class BuildConfig {public static final String APPLICATION_ID="tv.nova.privateapp";public static final String BUILD_TYPE="release";public static final boolean DEBUG=false;public static final int VERSION_CODE=189;public static final String VERSION_NAME="4.70";}
