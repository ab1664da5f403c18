/*
 * Pairs a profile-update request and response with the /profileupdate path for sending through
 * HttpApi.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class ProfileupdateApi extends HttpApi{

	public static  String apiURI = "/profileupdate";

	public ProfileupdateRequest request  = new ProfileupdateRequest();
	public ProfileupdateResponse response = new ProfileupdateResponse();

}
