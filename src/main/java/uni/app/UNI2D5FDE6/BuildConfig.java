package uni.app.UNI2D5FDE6;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.app.UNI2D5FDE6";
  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "1.2.0";
  public static final String UTSVersion = "32443546444536";
  public static final String OAK = "YOUR_OAK";
}
