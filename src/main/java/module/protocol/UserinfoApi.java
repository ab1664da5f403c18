/*
 * Pairs a UserinfoRequest with a UserinfoResponse for one HttpApi call, creating both in the
 * constructor.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class UserinfoApi extends HttpApi {
	public static String apiURI = "/";
	public UserinfoRequest request;
	public UserinfoResponse response;

	public UserinfoApi()
	{
		request	= new UserinfoRequest();
		response = new UserinfoResponse();
	}
}
