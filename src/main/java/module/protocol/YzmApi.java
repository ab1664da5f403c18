/*
 * Pairs a YzmRequest with a YzmResponse for one HttpApi call, creating both in the constructor.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class YzmApi extends HttpApi {
	public static String apiURI = "";
	public YzmRequest request;
	public YzmResponse response;

	public YzmApi()
	{
		request	= new YzmRequest();
		response = new YzmResponse();
	}
}
