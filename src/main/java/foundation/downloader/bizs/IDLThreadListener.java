package foundation.downloader.bizs;

/**
 * Callbacks from a download thread to its task.
 */
interface IDLThreadListener {
    void onProgress(DLThreadInfo threadInfo, long delta);

    void onFlush(DLThreadInfo threadInfo);

    void onFinish(DLThreadInfo threadInfo);

    void onError(DLThreadInfo threadInfo, int errCode, String errorMsg);
}
