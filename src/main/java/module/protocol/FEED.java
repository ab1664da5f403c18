/*
 * Holds one media item of a feed and converts it to and from JSON. fromJson fills the public
 * fields from a server object, and toJson builds an object that uses the same keys. Several fields
 * are read from keys whose names differ from the field: createTime from createtime, authorLevel
 * from level, isPublished from isuploaded, shootDate from create_date, exposureCompensate from
 * compensate, shutterSpeed from speed, and altitude from height. Nested stream entries go through
 * STREAM's own fromJson and toJson, and comments go through MediaComment.getListFromJsonArr.
 * toJson writes comment_count but not the comment list itself.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FEED implements Serializable{
    /**
     * The JSON key for filename; it is the same literal that fromJson and toJson use.
     */
    public static final String KEY_FILENAME = "filename";

    public String filename;

    public int type;
    public String title;
    public String createTime;
    public String fileurl;
    public String thumbnail;
    public String shareurl;
    public String viewerurl;
    public String author_id;
    public String author_name;
    public String author_avatar;
    public int share;
    public int favor;
    public int shared;
    public int favored;
    public int removed;
    public int authorLevel;

    public boolean isPublished;

    public int viewCount;
    public String description;
    public String equipment;
    public String shootDate;
    public double longitude;
    public double latitude;
    public double altitude;
    public String position;
    public String iso;
    public String exposureCompensate;
    public String shutterSpeed;
    public int commentCount;
    /**
     * keywords and streamlist start empty and fromJson only appends to them, so calling fromJson
     * twice on the same object leaves duplicate entries.
     */
    public ArrayList<String> keywords=new ArrayList<>();
    public ArrayList<STREAM> streamlist=new ArrayList<>();
    /**
     * fromJson replaces this list as a whole instead of appending to it.
     */
    public List<MediaComment> commentList = new ArrayList<>(1);

    public FEED(){}

    public void fromJson(JSONObject itemObject)throws JSONException{
        // A null object leaves every field at its current value. A missing key gives an empty
        // string from optString and 0 from optInt, so absent data never throws here.
        if(itemObject!=null){
            this.filename = itemObject.optString("filename");
            this.type =itemObject.optInt("type");
            this.title =itemObject.optString("title");
            this.fileurl =itemObject.optString("fileurl");
            this.thumbnail =itemObject.optString("thumbnail");
            this.shareurl =itemObject.optString("shareurl");
            this.author_id =itemObject.optString("author_id");
            this.author_name =itemObject.optString("author_name");
            this.author_avatar =itemObject.optString("author_avatar");
            this.viewerurl =itemObject.optString("viewerurl");
            this.share =itemObject.optInt("share");
            this.favor =itemObject.optInt("favor");
            this.shared =itemObject.optInt("shared");
            this.description =itemObject.optString("description");
            this.favored =itemObject.optInt("favored");
            this.createTime =itemObject.optString("createtime");
            this.removed =itemObject.optInt("removed");
            this.authorLevel =itemObject.optInt("level");
            // Only the exact value 1 counts as published; 0, 2 or a missing key all give false.
            // toJson writes the flag back as 1 or 0.
            this.isPublished = itemObject.optInt("isuploaded") ==1;
            this.viewCount =itemObject.optInt("view_count");

            this.equipment =itemObject.optString("equipment");
            this.position =itemObject.optString("position");
            this.shootDate =itemObject.optString("create_date");
            this.iso =itemObject.optString("iso");
            this.exposureCompensate =itemObject.optString("compensate");
            this.shutterSpeed =itemObject.optString("speed");
            // A missing or non-numeric coordinate defaults to 0.
            this.longitude = itemObject.optDouble("longitude",0);
            this.latitude = itemObject.optDouble("latitude",0);
            this.altitude = itemObject.optDouble("height",0);

            JSONArray json_keywords =itemObject.optJSONArray("keywords");
            if(json_keywords!=null){
                for(int j=0;j<json_keywords.length();j++){
                    this.keywords.add(json_keywords.optString(j));
                }
            }

            JSONArray jsonArray_STREAM=itemObject.optJSONArray("streamlist");;
            if(jsonArray_STREAM!=null){
                for(int j=0;j<jsonArray_STREAM.length();j++){
                    // getJSONObject throws JSONException if an element is not an object, which
                    // ends the parse with the earlier fields already set.
                    JSONObject json_STREAM=jsonArray_STREAM.getJSONObject(j);
                    STREAM streamInfo=new STREAM();
                    streamInfo.fromJson(json_STREAM);
                    this.streamlist.add(streamInfo);
                }
            }

            // An absent commentlist key still produces a list, filled by getListFromJsonArr.
            this.commentList=MediaComment.getListFromJsonArr(itemObject.optJSONArray("commentlist"));
            this.commentCount=itemObject.optInt("comment_count");
        }
    }
    public JSONObject toJson()throws JSONException{
        JSONObject itemObject=new JSONObject();
        itemObject.put("type", type);
        itemObject.put("title", title);
        itemObject.put("fileurl", fileurl);
        itemObject.put("thumbnail", thumbnail);
        itemObject.put("shareurl", shareurl);
        itemObject.put("author_id", author_id);
        itemObject.put("author_name", author_name);
        itemObject.put("author_avatar", author_avatar);
        itemObject.put("viewerurl", viewerurl);
        itemObject.put("share", share);
        itemObject.put("favor", favor);
        itemObject.put("shared", shared);
        itemObject.put("description", description);
        itemObject.put("favored", favored);
        itemObject.put("createtime", createTime);
        itemObject.put("removed", removed);
        itemObject.put("level", authorLevel);
        itemObject.put("filename", filename);
        itemObject.put("isuploaded", isPublished?1:0);
        itemObject.put("view_count", viewCount);

        itemObject.put("equipment", equipment);
        itemObject.put("position", position);
        itemObject.put("create_date", shootDate);
        itemObject.put("iso", iso);
        itemObject.put("compensate", exposureCompensate);
        itemObject.put("speed", shutterSpeed);
        // put with a double throws JSONException for NaN or infinite values, so such a coordinate
        // fails the whole toJson call.
        itemObject.put("longitude", longitude);
        itemObject.put("latitude", latitude);
        itemObject.put("height", altitude);

        JSONArray json_keywords =new JSONArray();
        for(int i=0;i<keywords.size();i++){
            json_keywords.put(keywords.get(i));
        }
        itemObject.put("keywords",json_keywords);

        JSONArray jsonArray_STREAM=new JSONArray();
        for(int i=0;i<streamlist.size();i++){
            STREAM streamInfo=streamlist.get(i);
            JSONObject json_STREAM=streamInfo.toJson();
            jsonArray_STREAM.put(json_STREAM);
        }
        itemObject.put("streamlist",jsonArray_STREAM);
        itemObject.put("comment_count",commentCount);
        return itemObject;
    }
}
