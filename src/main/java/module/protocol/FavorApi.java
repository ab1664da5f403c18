/*
 * Pairs a FavorRequest with its FavorResponse for an HttpApi call; the static apiURI starts empty
 * and is shared by all instances.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class FavorApi extends HttpApi {
    public static String apiURI="";
    public FavorRequest request=new FavorRequest();
    public FavorResponse response=new FavorResponse();
}
