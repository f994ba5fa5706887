package pt.drasano.motorista;

public final class BuildConfig {
    public static final String APPLICATION_ID = "pt.drasano.motorista";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.4.0";
    public static final int VERSION_CODE = 4;
    public static final boolean DEBUG = false;
    // Default reporting server address
    public static final String DEFAULT_SERVER_URL = "https://reports.example";
}
