/*
 * No-op OnUploadListener, so callers override only the callbacks they need.
 */
package foundation.fds;

public class SimpleOnUploadListener implements OnUploadListener {
    @Override
    public void onError(String filePath, String errorMsg) {

    }

    @Override
    public void onProgress(String filePath, int percent) {

    }

}
