/*
 * Gives empty bodies to eight DLProxyListener callbacks, so a subclass overrides only the download
 * events it needs and ignores the rest.
 */
package foundation.downloader.fresh;

public class SimpleDLListener implements DLProxyListener {
    @Override
    public void onPending(String url) {
    }

    @Override
    public void onStart(String url, long totalLength) {
    }

    @Override
    public void onProgress(String url, long totalLength, long offset) {
    }

    @Override
    public void onStop(String url) {
    }

    @Override
    public void onPreComplete(String url, String destPath) {
    }

    @Override
    public void onComplete(String url, String destPath) {
    }

    @Override
    public void onError(String url, DLTask.Error err) {
    }

    @Override
    public void onDelete(String url) {
    }
}
