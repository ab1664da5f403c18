/*
 * Per-download callbacks keyed by url; DLEngine forwards task events here, and DLProxy may call
 * onError with a null url.
 */
package foundation.downloader.fresh;

public interface DLProxyListener {
    void onPending(String url);

    void onStart(String url, long length);

    void onProgress(String url, long length, long curLength);

    void onStop(String url);

    void onPreComplete(String url, String destPath);

    void onComplete(String url, String destPath);

    void onError(String url, DLTask.Error err);

    void onDelete(String url);
}
