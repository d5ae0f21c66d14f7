package plus.nadezhda;

public final class BuildConfig {
  public static final String APPLICATION_ID = "plus.nadezhda";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 200;
  public static final String VERSION_NAME = "0.2.0";
}
