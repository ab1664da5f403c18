/*
 * Holds one download entry's source, title, local path, size, progress and status fields.
 */
package module.download;

public class DOWNLOAD {
    public String url;
    public String title;
    public String path;
    public long total;
    public int progress;
    public String thumb;
    /**
     * Starts at -1 until a task id is assigned.
     */
    public int task_id = -1;
    public int downloadStatus;
    public String download_id;

}
