/*
 * Pairs a FilenameRequest with its FilenameResponse for an HttpApi call; the static apiURI starts
 * as "/" and is shared by all instances.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

public class FilenameApi extends HttpApi {
    public static String apiURI="/";
    public FilenameRequest request=new FilenameRequest();
    public FilenameResponse response=new FilenameResponse();
}
