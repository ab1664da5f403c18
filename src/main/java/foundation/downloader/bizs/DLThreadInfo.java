package foundation.downloader.bizs;

import java.util.concurrent.Future;

/**
 * One byte range of a download. start moves on as bytes arrive, so a stored thread resumes from
 * there; begin keeps where the range began.
 */
class DLThreadInfo {
    String id;
    String baseUrl;
    long begin;
    long start;
    long end;
    Future<?> future;

    DLThreadInfo(String id, String baseUrl, long begin, long start, long end) {
        this.id = id;
        this.baseUrl = baseUrl;
        this.begin = begin;
        this.start = start;
        this.end = end;
    }
}
