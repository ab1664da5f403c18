/*
 * Gives one process-wide event bus for download events, created lazily on first request.
 */
package module.download;

import foundation.eventbus.EventBus;

public class DownloadEventbus extends EventBus {
    /**
     * volatile makes the instance built by one thread fully visible to the others.
     */
    private volatile static DownloadEventbus defaultInstance;

    public static DownloadEventbus getDownloadEvent() {
        // Double-checked locking: the lock is taken only while the instance is still null.
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new DownloadEventbus();
                }

            }
        }
        return defaultInstance;
    }
}
