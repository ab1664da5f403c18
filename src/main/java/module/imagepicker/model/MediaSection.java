/*
 * Plain holder for one gallery section: a list of MVMedia items, a title and a createTime long.
 * Each value is read and written only through its accessors, and nothing is checked or derived
 * here.
 */
package module.imagepicker.model;

import com.zenrinex.madv.media.MVMedia;

import java.util.List;

/**
 * The medias of one day in the gallery lists, with the day's title.
 */
public class MediaSection {
    private List<MVMedia> data;
    private String title;
    private long createTime;

    public List<MVMedia> getData() {
        return data;
    }

    public void setData(List<MVMedia> data) {
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
