/*
 * Pairs a FeedbackRequest with its FeedbackResponse for an HttpApi call; the static apiURI starts
 * empty and is shared by all instances.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class FeedbackApi extends HttpApi {
    public static String apiURI="";
    public FeedbackRequest request=new FeedbackRequest();
    public FeedbackResponse response=new FeedbackResponse();
}
