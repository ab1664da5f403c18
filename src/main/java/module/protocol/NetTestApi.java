/*
 * Binds a NetTestRequest and NetTestResponse pair to the root path for use through HttpApi.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class NetTestApi extends HttpApi{

	public static  String apiURI = "/";

	public NetTestRequest request  = new NetTestRequest();
	public NetTestResponse response = new NetTestResponse();

}
