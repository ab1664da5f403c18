/*
 * Mutable state of one download, shared by DLProxy, DLEngine and its DLTask: url, paths, sizes,
 * status, listener.
 */
package foundation.downloader.fresh;

public class DLInfo {
    /** 远程URL地址 */
    String url;
    /** 目标下载地址 */
    String destPath;
    /** 文件总大小 */
    long length;
    /** 已下载大小 */
    long curLength;
    /** 当前状态 */
    DLTask.Status curStatus = DLTask.Status.Idle;
    DLProxyListener listener;
    String tmpDestPath;

}
