/*
 * Holds a compact feed entry parsed from JSON, which toFeed can widen into a full FEED. fromJson
 * and toJson use lowercase keys that differ from some field names, such as picsize, playtime,
 * createtime and level, and store the published flag as an integer under isuploaded. seedUrl and
 * viewCount are carried by toFeed but are never read from or written to JSON here.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIMPLE_FEED implements Serializable{

    /**
     * Shared by fromJson and toJson so the published flag uses one key in both directions.
     */
    public static final String KEY_IS_PUBLISH = "isuploaded";

    public String author_avatar    ;
    public String author_id        ;
    public String author_name      ;
    public int    favor            ;
    public int    favored          ;
    public String filename         ;
    public int    removed          ;
    public String title            ;
    public String thumbnail        ;
    public String seedUrl          ;
    public int    type             ;
    public int    authorLevel      ;
    public String createTime    ;
    public ArrayList<String> keywords = new ArrayList<String>();
    public long   picSize          ;

    public long   playTime         ;
	public boolean isPublished     ;
    public int    viewCount        ;


	/**
	 * Copies fields one by one into a new FEED, so data must not be null. seedUrl becomes
	 * FEED.fileurl, picSize and playTime are not copied, and keywords is the same list object, so
	 * later changes to either feed's list show in both.
	 */
	public static FEED toFeed(SIMPLE_FEED data) {
		FEED feed = new FEED();
		feed.filename = data.filename;
		feed.author_avatar = data.author_avatar;
		feed.author_id = data.author_id;
		feed.author_name = data.author_name;
		feed.createTime = data.createTime;
		feed.title = data.title;
		feed.thumbnail = data.thumbnail;
		feed.favor = data.favor;
		feed.favored = data.favored;
		feed.keywords = data.keywords;
		feed.isPublished = data.isPublished;
		feed.type = data.type;
		feed.removed = data.removed;
		feed.authorLevel = data.authorLevel;
		feed.fileurl = data.seedUrl;
		feed.viewCount = data.viewCount;
		return feed;
	}

	public void fromJson(JSONObject jSONObject) throws JSONException{

		if(jSONObject != null) {
			JSONArray subItemArray = new JSONArray();
			filename = jSONObject.optString("filename");
			title = jSONObject.optString("title");
			thumbnail = jSONObject.optString("thumbnail");
			author_id = jSONObject.optString("author_id");
			author_name = jSONObject.optString("author_name");
			author_avatar = jSONObject.optString("author_avatar");
			type = jSONObject.optInt("type");
			favor = jSONObject.optInt("favor");
			removed = jSONObject.optInt("removed");
			favored = jSONObject.optInt("favored");
			picSize = jSONObject.optLong("picsize");
			playTime = jSONObject.optLong("playtime");
			createTime = jSONObject.optString("createtime");
			authorLevel = jSONObject.optInt("level");
			// Only the value 1 counts as published; 0, a missing key or any other number gives
			// false.
			isPublished = jSONObject.optInt(KEY_IS_PUBLISH) == 1;
			// Keywords are appended without clearing the list, so calling fromJson twice on one
			// instance duplicates them.
			subItemArray = jSONObject.optJSONArray("keywords");
			if(subItemArray != null) {
				for (int j = 0; j < subItemArray.length(); j++) {
					keywords.add(subItemArray.optString(j));
				}
			}
		}
		
	}
	
	public JSONObject toJson() throws JSONException{
		JSONObject localItemObject = new JSONObject();
		JSONArray itemJSONArray = new JSONArray();
		localItemObject.put("filename",filename);
		localItemObject.put("title",title);
		localItemObject.put("thumbnail",thumbnail);
		localItemObject.put("author_id",author_id);
		localItemObject.put("author_name",author_name);
		localItemObject.put("author_avatar",author_avatar);
		localItemObject.put("type",type);
		localItemObject.put("favor",favor);
		localItemObject.put("favored",favored);
		localItemObject.put("removed",removed);
		localItemObject.put("picsize",picSize);
		localItemObject.put("playtime",playTime);
		localItemObject.put("createtime",createTime);
		localItemObject.put("level",authorLevel);
		// Writes 1 or 0 so that fromJson reads the same flag back.
		localItemObject.put(KEY_IS_PUBLISH, isPublished ? 1 : 0);
		itemJSONArray = new JSONArray();
		for(int j =0;j<keywords.size();j++) {
			itemJSONArray.put(keywords.get(j));
		}
		localItemObject.put("keywords",itemJSONArray);
		return localItemObject;
	}
}
