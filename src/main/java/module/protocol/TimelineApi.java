/*
 * Couples a TimelineRequest with a TimelineResponse as one HttpApi call carrying a static apiURI.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class TimelineApi extends HttpApi {
    public static String apiURI = "";

    public TimelineRequest request = new TimelineRequest();
    public TimelineResponse response = new TimelineResponse();
}
