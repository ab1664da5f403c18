package foundation.downloader.bizs;

import foundation.downloader.interfaces.IDListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State of one download: where it comes from, where it goes, how far it got and its threads.
 */
class DLTaskInfo {
    String baseUrl;
    String realUrl;
    String dirPath;
    String fileName;
    File file;
    String disposition;
    String location;
    String mimeType;
    long totalBytes;
    long currentBytes;
    int redirect;
    boolean isResume;
    boolean hasListener;
    IDListener listener;
    List<DLHeader> requestHeaders = new ArrayList<>();
    final List<DLThreadInfo> dlThreadInfoList = new ArrayList<>();

    synchronized void addDLThread(DLThreadInfo threadInfo) {
        dlThreadInfoList.add(threadInfo);
    }

    synchronized void removeDLThread(DLThreadInfo threadInfo) {
        dlThreadInfoList.remove(threadInfo);
    }
}
