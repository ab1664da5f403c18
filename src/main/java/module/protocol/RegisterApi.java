/*
 * Pairs RegisterRequest and RegisterResponse for HttpApi, with an empty path string.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class RegisterApi extends HttpApi{

	public static  String apiURI = "";

	public RegisterRequest request  = new RegisterRequest();
	public RegisterResponse response = new RegisterResponse();

}
