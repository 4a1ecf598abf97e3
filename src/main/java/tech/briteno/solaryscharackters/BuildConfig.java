package tech.briteno.solaryscharackters;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "tech.briteno.solaryscharackters.accounttest";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "Alpha 1.01";
    public static final int VERSION_CODE = 58;

    public static final String API_BASE_URL = "https://api.backend.example";
    public static final String PRIVATE_HTTPS_HOSTS = "";
    public static final boolean TABLET_BETA = false;
}
