package site.galsabex.boundarynotes;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "site.galsabex.boundarynotes";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.3.0";
  public static final int VERSION_CODE = 3;
  public static final String SITE_URL = "https://notes-site.example";
}
