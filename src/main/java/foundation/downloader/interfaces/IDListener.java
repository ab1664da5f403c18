/*
 * Callback contract for a download's lifecycle: start, content length, progress, stop, error and
 * the finished file.
 */
package foundation.downloader.interfaces;

import java.io.File;

public interface IDListener {

    void onStart(String url, String path, long totalLen);

    void onGetContentLength(long totalLen);

    void onProgress(long len);

    void onStop(long len);

    void onError(int code, String message);

    void onFinish(File file);
}
