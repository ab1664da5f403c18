/*
 * Pairs a LogoutRequest with its LogoutResponse for an HttpApi call; the static apiURI starts as
 * "/" and is shared by all instances.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class LogoutApi extends HttpApi {
    public static String apiURI="/";
    public LogoutRequest request=new LogoutRequest();
    public LogoutResponse response=new LogoutResponse();
}
