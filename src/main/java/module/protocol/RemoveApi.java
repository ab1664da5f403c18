/*
 * Pairs RemoveRequest and RemoveResponse for HttpApi, with an empty path string.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class RemoveApi extends HttpApi{

	public static  String apiURI = "";

	public RemoveRequest request  = new RemoveRequest();
	public RemoveResponse response = new RemoveResponse();

}
