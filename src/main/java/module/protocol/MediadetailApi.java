/*
 * Pairs a MediadetailRequest with its MediadetailResponse for an HttpApi call; the static apiURI
 * starts empty and is shared by all instances.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class MediadetailApi extends HttpApi {
    public static String apiURI="";
    public MediadetailRequest request=new MediadetailRequest();
    public MediadetailResponse response=new MediadetailResponse();
}
