/*
 * Ties an UploadReportRequest to an UploadReportResponse as one HttpApi call with its static
 * apiURI.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class UploadReportApi extends HttpApi{
    public static String apiURI = "";

    public UploadReportRequest request = new UploadReportRequest();
    public UploadReportResponse response = new UploadReportResponse();
}
