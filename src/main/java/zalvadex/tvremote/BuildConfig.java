package zalvadex.tvremote;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "zalvadex.tvremote";
  public static final String BUILD_TYPE = "release";
  public static final String BASE_URL = "https://license.example";
  public static final String SIGNING_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3P8DrFRzpM9Z7phw2RusCCPPNkuGwMXPP6dTfwbC1gFzbOYHjcdPYzXv65hGLjci9cpmFM4gvxchJYLEPfkBxwD4tQaqQhYH0NwZya3z/jeV08yNiFZZE3FSXLS9yJzmhOw/s3tsow1oQhR6YaKy8Sy9flMfCbkjxK9k88KldJwpbVaPIN+DfjgnohNxRMKHIYLG5VykmG4SmFj0WAfy+01l4IzHM8EmeGKBtGO4hv9Y/4uJ3oYZyHU2+nl8p/EgBpIFF8e0rhVHwQ9jBEzoAYllrnzFxRpmc5Cn1iyd+myJPgQy9KuXI+FvpM7Fkj5cbjyaTZ6TRBLtqcZTkcomGwIDAQAB";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.1.5";
}
