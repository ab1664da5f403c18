/*
 * Pairs a TagsRequest and a TagsResponse as one HttpApi call whose static apiURI is set to a
 * slash.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class TagsApi extends HttpApi {
    public static String apiURI = "/";

    public TagsRequest request = new TagsRequest();
    public TagsResponse response = new TagsResponse();
}
