/*
 * Pairs a LoginRequest with its LoginResponse for an HttpApi call; the static apiURI starts empty
 * and is shared by all instances.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class LoginApi extends HttpApi {
    public static String apiURI="";
    public LoginRequest request=new LoginRequest();
    public LoginResponse response=new LoginResponse();
}
