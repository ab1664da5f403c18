/*
 * Per-task download events; DLEngine implements them, passes itself to each DLTask and relays them
 * to listeners. onStart returns whether downloading may begin.
 */
package foundation.downloader.fresh;

public interface DLListener {
    void onPending(DLTask task);

    /**
     * 返回是否允许开始下载，如果空间不足则不允许下载
     */
    boolean onStart(DLTask task);

    void onProgress(DLTask task);

    void onStop(DLTask task);

    /** 正式下载完成之前去除掉最后一个字节 */
    void onPreComplete(DLTask task);

    /** 真正下载完成 */
    void onComplete(DLTask task);

    void onError(DLTask task, DLTask.Error err);

    void onDelete(DLTask task);
}
