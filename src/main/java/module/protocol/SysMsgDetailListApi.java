/*
 * Pairs a SysMsgDetailListRequest with its SysMsgDetailListResponse as one HttpApi call that has a
 * class-level apiURI.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class SysMsgDetailListApi extends HttpApi {
    public static String apiURI = "";

    public SysMsgDetailListRequest request = new SysMsgDetailListRequest();
    public SysMsgDetailListResponse response = new SysMsgDetailListResponse();
}
