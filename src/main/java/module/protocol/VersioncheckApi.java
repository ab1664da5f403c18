/*
 * Pairs a VersioncheckRequest with a VersioncheckResponse for one HttpApi call; both are created
 * in the constructor.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class VersioncheckApi extends HttpApi {
	public static String apiURI = "";
	public VersioncheckRequest request;
	public VersioncheckResponse response;

	public VersioncheckApi()
	{
		request	= new VersioncheckRequest();
		response = new VersioncheckResponse();
	}
}
