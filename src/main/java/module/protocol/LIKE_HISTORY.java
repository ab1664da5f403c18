/*
 * Maps one liked item to a row of the LIKE_HISTORY table through the Model base class. Each row
 * stores the item's name, title, author, thumbnail, counters, type, keywords and flags.
 */
package module.protocol;

import foundation.activeandroid.Model;
import foundation.activeandroid.annotation.Column;
import foundation.activeandroid.annotation.Table;

import java.util.ArrayList;

//点赞记录
@Table(name = "LIKE_HISTORY")
public class LIKE_HISTORY extends Model {

    /**
     * The column is declared unique, so rows are keyed by filename.
     */
    @Column(name = "filename", unique = true)
    public String filename;

    @Column(name = "title")
    public String title;

    @Column(name = "author_name")
    public String author_name;

    @Column(name = "thumbnail")
    public String thumbnail;

    @Column(name="favor")
    public int favor;

    @Column(name="favored")
    public int favored;

    @Column(name="type")
    public int type;

    @Column(name="keyword")
    public ArrayList<String> keyword;

    @Column(name="removed")
    public long removed;

    @Column(name="time")
    public long time;

    @Column(name="isUpload")
    public boolean isUpload;

    @Column(name="author_avatar")
    public String author_avatar;


}
