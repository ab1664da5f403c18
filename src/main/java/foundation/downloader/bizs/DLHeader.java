package foundation.downloader.bizs;

/**
 * One extra request header sent when a download resolves its URL.
 */
public final class DLHeader {
    public String key;
    public String value;

    public DLHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
