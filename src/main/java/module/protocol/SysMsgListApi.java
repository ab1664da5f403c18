/*
 * Binds a SysMsgListRequest and a SysMsgListResponse together as one HttpApi call with a static
 * apiURI.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class SysMsgListApi extends HttpApi {
    public static String apiURI = "";

    public SysMsgListRequest request = new SysMsgListRequest();
    public SysMsgListResponse response = new SysMsgListResponse();
}
