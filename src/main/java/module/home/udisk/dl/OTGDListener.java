/*
 * Callbacks for copy progress in bytes and for a copy failure.
 */
package module.home.udisk.dl;

public interface OTGDListener {

    void onDownloadSizeChanged(long totalSize, long downloadSize);

    void onError(String msg);

}
