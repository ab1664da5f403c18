/*
 * One music track, stored as a row of the MUSIC table through the Model base and exchanged with
 * the server as JSON with name, type and url. Name is a unique column. The playing, selected and
 * download fields carry no Column annotation, so they live only in memory.
 */
package module.protocol;

import foundation.activeandroid.Model;
import foundation.activeandroid.annotation.Column;
import foundation.activeandroid.annotation.Table;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

//音乐
@Table(name = "MUSIC")
public class AUDIOS extends Model implements Serializable {
    /**
     * Shared constant so the column name can be referenced outside the annotation.
     */
    public static final String URL = "Url";
    @Column(name = "Name",unique = true)
    public String name;
    @Column(name = URL)
    public String url;
    @Column(name = "Type")
    public String type;
    public boolean isNative; //true:内置的音乐
    public boolean musicPlaying; // true :正在播放该音乐
    public boolean musicSelected; // true: 已选中
    public boolean musicDownloading;// true:正在下载中
    public long musicTotalLength;
    public long musicDownloadedLength;
    public int musicDownloadProgress;
    @Column(name = "LocalPath")
    public String musicLocalPath;


    public AUDIOS() {
        super();
    }

    /**
     * optString turns missing keys into empty strings; a null object leaves every field unchanged.
     */
    public void fromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {
            name = jsonObject.optString("name");
            type = jsonObject.optString("type");
            url = jsonObject.optString("url");

        }
    }

    /**
     * Writes only the three server fields; local path and runtime state are left out, and a null
     * field leaves its key absent.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject localItemObject = new JSONObject();
        localItemObject.put("name", name);
        localItemObject.put("type", type);
        localItemObject.put("url", url);
        return localItemObject;
    }

}
