package com.zenrinex.android.media.internal;

import java.io.Closeable;

/**
 * Data buffer a buffered stream may hold. RtspBufferedStream keeps its packets in its own queue and
 * only ever closes one of these, so there is nothing here to release.
 */
public class Buffer implements Closeable {
    @Override
    public void close() {
    }
}
