/*
 * Pairs an AudiosRequest and AudiosResponse with endpoint path "/" for HttpApi.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class AudiosApi extends HttpApi {

public static String apiURI =  "/";
    public AudiosRequest request = new AudiosRequest();
    public AudiosResponse response = new AudiosResponse();


    public AudiosApi() {
        super();
    }
}
