/*
 * Pairs a LoginthirdpartyRequest with its LoginthirdpartyResponse for an HttpApi call; the static
 * apiURI starts empty and is shared by all instances.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class LoginthirdpartyApi extends HttpApi {
    public static String apiURI="";
    public LoginthirdpartyRequest request=new LoginthirdpartyRequest();
    public LoginthirdpartyResponse response=new LoginthirdpartyResponse();
}
