/*
 * Pairs an UploadedRequest with an UploadedResponse as one HttpApi call whose static apiURI is a
 * slash.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class UploadedApi extends HttpApi{
    public static String apiURI = "/";

    public UploadedRequest request = new UploadedRequest();
    public UploadedResponse response = new UploadedResponse();
}
