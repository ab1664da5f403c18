/*
 * Represents one comment on a media file, parsed from server JSON; it has no toJson, so comments
 * only travel from JSON into the app. getListFromJsonArr turns an array into a list, and FEED uses
 * it for its comment list. Equality rests on the comment id, so a list's contains or remove finds
 * a comment by id.
 */
package module.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uikit.component.Util;

public class MediaComment implements Serializable {
    public String id;
    public String userId;
    public String userName;
    public String userAvatar;
    public String time;
    public String content;

    public String filename;//源媒体文件名

    public int authorLevel;

    public MediaComment(){}

    public MediaComment(JSONObject itemObject){
        fromJson(itemObject);
    }

    public void fromJson(JSONObject itemObject){
        if(itemObject!=null){
            this.id =itemObject.optString("id");
            // Key names differ from field names here: the username key fills userId, and nickname
            // fills userName.
            this.userId =itemObject.optString("username");
            this.userName =itemObject.optString("nickname");
            this.userAvatar =itemObject.optString("avatar");
            this.time =itemObject.optString("createtime");
            this.content =itemObject.optString("content");
            this.filename =itemObject.optString("filename");
            authorLevel =itemObject.optInt("level");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaComment item = (MediaComment) o;

        // Only id is compared, so two parsed copies of one comment with different content are
        // equal.
        return id != null ? id.equals(item.id) : item.id == null;

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public static List<MediaComment> getListFromJsonArr(JSONArray itemArray){
        // N comes from Util.getSize. An entry that is not a JSON object is skipped, so the list
        // can end up shorter than N.
        int N=Util.getSize(itemArray);
        List<MediaComment> commentList=new ArrayList<MediaComment>(N);
        for(int i=0;i<N;i++){
            JSONObject itemObject=itemArray.optJSONObject(i);
            if(itemObject!=null){
                commentList.add(new MediaComment(itemObject));
            }
        }
        return commentList;
    }
}
