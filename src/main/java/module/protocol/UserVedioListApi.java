/*
 * Bundles a UserVideoListRequest and a UserVideoListResponse for one HttpApi call; the constructor
 * creates both, so neither field starts null.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class UserVedioListApi extends HttpApi {
	public static String apiURI = "";
	public UserVideoListRequest request;
	public UserVideoListResponse response;

	public UserVedioListApi()
	{
		request	= new UserVideoListRequest();
		response = new UserVideoListResponse();
	}
}
