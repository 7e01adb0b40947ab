package kent.game.assistant;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "agp_ble.game.assistant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavors_agp";
  public static final int VERSION_CODE = 280;
  public static final String VERSION_NAME = "3.2.58";
}
