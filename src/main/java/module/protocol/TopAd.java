/*
 * Model row mapped to the TopAd table with title, thumb_url and url columns. It is filled from a
 * JSON object through its constructor or through JSONEntity.extract, which returns a new instance.
 */
package module.protocol;

import foundation.activeandroid.Model;
import foundation.activeandroid.annotation.Column;
import foundation.activeandroid.annotation.Table;

import java.io.Serializable;

import org.json.JSONObject;

import uikit.component.base.JSONEntity;

@Table(name = "TopAd")
public class TopAd extends Model implements Serializable, JSONEntity<TopAd> {

    @Column(name = "title")
    public String title;

    @Column(name = "thumb_url")
    public String thumbUrl;

    @Column(name = "url")
    public String url;

    public TopAd() {

    }

    public TopAd(JSONObject obj) {
        title = obj.optString("title");
        // The JSON key is thumb while the column is thumb_url. Missing keys become empty strings.
        thumbUrl = obj.optString("thumb");
        url = obj.optString("url");
    }

    @Override
    public TopAd extract(JSONObject object) {
        return new TopAd(object);
    }
}
