/*
 * Joins a TagListApiRequest with a TagListApiResponse as one HttpApi call that has a static
 * apiURI.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class TagListApi extends HttpApi {
    public static String apiURI = "";

    public TagListApiRequest request = new TagListApiRequest();
    public TagListApiResponse response = new TagListApiResponse();
}
