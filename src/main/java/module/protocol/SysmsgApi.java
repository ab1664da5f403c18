/*
 * Groups a SysmsgRequest and a SysmsgResponse into a single HttpApi call with its own static
 * apiURI.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class SysmsgApi extends HttpApi {
    public static String apiURI = "";

    public SysmsgRequest request = new SysmsgRequest();
    public SysmsgResponse response = new SysmsgResponse();
}
