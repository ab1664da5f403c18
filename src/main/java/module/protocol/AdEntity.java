/*
 * Wraps one ad JSON object, keeping the raw object plus its link, cover image and title. Only
 * "ad_switch" equal to 1 shows the ad. A null object leaves every field null and showAd false.
 */
package module.protocol;

import com.zenrinex.madv.utils.MD5Util;

import org.json.JSONObject;

public class AdEntity {
    public String h5Url;
    public String coverUrl;
    public JSONObject jsonData;
    public boolean showAd;
    public String title;

    public AdEntity(JSONObject obj) {
        if (obj != null) {
            jsonData = obj;
            h5Url = obj.optString("url");
            coverUrl = obj.optString("pic_detail");
            showAd = obj.optInt("ad_switch") == 1;
            title = obj.optString("title");
        }
    }

    public String generateDestFileName() {
        // The same cover URL always yields the same MD5 name.
        return MD5Util.getMD5ForString(coverUrl);
    }
}
