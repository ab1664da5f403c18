package foundation.fds;

/**
 * Callback for upload progress and failures, keyed by the file path.
 */
public interface OnUploadListener {

    /**
     * Invoke when upload task fails.
     * @param filePath  The path of the file being uploaded.
     * @param errorMsg    The error msg.
     */
    public void onError(String filePath, String errorMsg);


    /**
     * Invoked during an upload when the transferred amount changed.
     * @param filePath  The path of the file being uploaded.
     * @param percent  The current progress.
     */
    public void onProgress(String filePath, int percent);


}
