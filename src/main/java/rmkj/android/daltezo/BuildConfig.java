package rmkj.android.daltezo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "rmkj.android.daltezo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "g_release";
  public static final int VERSION_CODE = 117;
  public static final String VERSION_NAME = "1.1";
}
