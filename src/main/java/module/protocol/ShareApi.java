/*
 * Pairs ShareRequest and ShareResponse for HttpApi, with an empty path string.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class ShareApi extends HttpApi{

	public static  String apiURI = "";

	public ShareRequest request  = new ShareRequest();
	public ShareResponse response = new ShareResponse();

}
