package com.zenrinex.android.media.internal;

import android.os.Handler;

import com.zenrinex.android.media.BandwidthEstimator;

import java.io.Closeable;
import java.io.IOException;

/**
 * Random-access byte source under a parser. Subclasses read a local file, an HTTP resource or an
 * RTSP session. mNotify, when given, receives message 7 on an I/O failure.
 */
public abstract class DataSource implements Closeable {

    public enum DataAvailability {
        AVAILABLE
    }

    protected Handler mNotify;
    protected BandwidthEstimator mBandwidthEstimator;

    /**
     * Reads up to count bytes at offset into data. Returns the number of bytes read, or -1 at the
     * end of the source.
     */
    public abstract int readAt(long offset, byte[] data, int count) throws IOException;

    public abstract long length() throws IOException;

    /**
     * Moves a streaming source to a new play position (a time in microseconds for RTSP). Sources
     * read by offset through readAt have no position of their own.
     */
    public void seek(long position) throws IOException {
    }

    protected short peekShort(byte[] buf, int offset) {
        return (short) (((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff));
    }

    protected int peekInt(byte[] buf, int offset) {
        return ((buf[offset] & 0xff) << 24) | ((buf[offset + 1] & 0xff) << 16)
                | ((buf[offset + 2] & 0xff) << 8) | (buf[offset + 3] & 0xff);
    }

    protected long peekLong(byte[] buf, int offset) {
        return ((long) peekInt(buf, offset) << 32) | (peekInt(buf, offset + 4) & 0xffffffffL);
    }
}
