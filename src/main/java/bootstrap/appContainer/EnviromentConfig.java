/*
 * Selects the runtime environment and API base address: serviceUrl returns a fixed development
 * address when AppConst.DEBUG is set, otherwise the URL of AppConst.sReleaseType.
 */
package bootstrap.appContainer;

public class EnviromentConfig {

    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int ENVIRONMENT_DEVELOPMENT = 2;
    public static final int ENVIRONMENT_MOCKSERVER = 3;


    public static int environment() {
        return ENVIRONMENT_PRODUCTION;
    }

    public static String serviceUrl() {
        return AppConst.DEBUG ? "https://dev.example:8999/index.php" : AppConst.sReleaseType.getApiUrl();
    }
}
