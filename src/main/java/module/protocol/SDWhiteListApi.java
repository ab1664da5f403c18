/*
 * Pairs the SD white-list request and response types for HttpApi, with an empty path string.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class SDWhiteListApi extends HttpApi{

	public static  String apiURI = "";

	public SDWhiteListRequest request  = new SDWhiteListRequest();
	public SDWhiteListResponse response = new SDWhiteListResponse();

}
