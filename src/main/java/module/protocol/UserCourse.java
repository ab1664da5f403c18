/*
 * Describes one course entry and builds lists of them from a server reply; single entries can also
 * travel between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package module.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCourse implements Parcelable {

    public String id;
    public int type;
    public String title;
    public String desc;
    public String coverUrl;
    public String dataUrl;
    public String time;

    /**
     * Returns null, not an empty list, when json has no "result" array, and json itself must not
     * be null. Entries that are not JSON objects are skipped, so the list can be shorter than the
     * array.
     */
    public static List<UserCourse> extractList(JSONObject json){
        JSONArray jarray = json.optJSONArray("result");
        if(jarray == null){
            return null;
        }
        int N = jarray.length();
        List<UserCourse> list= new ArrayList<>(N);
        for(int i=0; i < N; i++){
            JSONObject jo = jarray.optJSONObject(i);
            if(jo!=null){
                UserCourse uc = new UserCourse();
                uc.type = jo.optInt("type");
                uc.id  =jo.optString("id");
                uc.title = jo.optString("title");
                // Several JSON keys differ from the field names: "des", "thumbnail", "url" and
                // "createtime" feed desc, coverUrl, dataUrl and time.
                uc.desc = jo.optString("des");
                uc.coverUrl = jo.optString("thumbnail");
                uc.dataUrl = jo.optString("url");
                uc.time = jo.optString("createtime");
                list.add(uc);
            }
        }
        return list;


    }

    public UserCourse() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in exactly the order the Parcel constructor reads them; adding a field means
     * changing both, or every later field is read shifted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.type);
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeString(this.coverUrl);
        dest.writeString(this.dataUrl);
        dest.writeString(this.time);
    }

    protected UserCourse(Parcel in) {
        this.id = in.readString();
        this.type = in.readInt();
        this.title = in.readString();
        this.desc = in.readString();
        this.coverUrl = in.readString();
        this.dataUrl = in.readString();
        this.time = in.readString();
    }

    public static final Creator<UserCourse> CREATOR = new Creator<UserCourse>() {
        @Override
        public UserCourse createFromParcel(Parcel source) {
            return new UserCourse(source);
        }

        @Override
        public UserCourse[] newArray(int size) {
            return new UserCourse[size];
        }
    };
}
