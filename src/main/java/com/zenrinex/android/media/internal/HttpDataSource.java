/*
 * Serves reads of a byte window of an HTTP resource through a one-block cache. readAt and length
 * are synchronized because both go through fetch, which replaces the cached block and may set the
 * length. The window's length comes from the Content-Range of the first reply, so length() costs a
 * one-byte request when nothing has been fetched yet.
 */
package com.zenrinex.android.media.internal;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A resource on an HTTP server as a data source. Bytes are fetched with Range requests in blocks,
 * and the last block is kept, so that small reads of box headers cost no extra request.
 */
public class HttpDataSource extends DataSource {
    private static final int BLOCK_SIZE = 64 * 1024;

    private final String mUrl;
    private final long mStart;
    private long mLength = -1;
    private final long mEnd;
    private byte[] mBlock = new byte[0];
    private long mBlockOffset = -1;

    public HttpDataSource(String url, long start, long end, Handler notify) {
        mUrl = url;
        mStart = start;
        mEnd = end;
        mNotify = notify;
    }

    @Override
    public synchronized int readAt(long offset, byte[] data, int count) throws IOException {
        if (offset >= length()) {
            return -1;
        }
        count = (int) Math.min(count, mLength - offset);
        // A miss fetches at least a block from the requested offset, clipped to the window's end.
        // After length() has cached only byte 0, an 8-byte read at 0 fetches 65536 bytes, and
        // later reads inside them need no request.
        if (mBlockOffset < 0 || offset < mBlockOffset || offset + count > mBlockOffset + mBlock.length) {
            fetch(offset, (int) Math.min(Math.max(count, BLOCK_SIZE), mLength - offset));
        }
        System.arraycopy(mBlock, (int) (offset - mBlockOffset), data, 0, count);
        return count;
    }

    @Override
    public synchronized long length() throws IOException {
        if (mLength < 0) {
            fetch(0, 1);
        }
        return mLength;
    }

    private void fetch(long offset, int count) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            long from = mStart + offset;
            // The Range end is inclusive, hence the minus one.
            connection.setRequestProperty("Range", "bytes=" + from + "-" + (from + count - 1));
            int code = connection.getResponseCode();
            // Only 206 is accepted, so a server that ignores Range and answers 200 fails the read.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + mUrl);
            }
            if (mLength < 0) {
                // Content-Range: bytes from-to/total
                String range = connection.getHeaderField("Content-Range");
                // A missing or malformed Content-Range throws a RuntimeException, which is turned
                // into an IOException below without sending message 7.
                long total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
                mLength = Math.max(0, Math.min(mEnd, total) - mStart);
            }
            byte[] block = new byte[count];
            int read = 0;
            InputStream in = connection.getInputStream();
            while (read < count) {
                int n = in.read(block, read, count - read);
                if (n < 0) {
                    throw new IOException("short read from " + mUrl);
                }
                read += n;
            }
            // The cached block changes only after a complete read, so a failed fetch leaves the
            // previous block usable.
            mBlock = block;
            mBlockOffset = offset;
        } catch (IOException e) {
            if (mNotify != null) {
                mNotify.sendEmptyMessage(7);
            }
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("bad reply from " + mUrl, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void close() {
        // Closing only drops the cached block; a later read fetches again.
        mBlock = new byte[0];
        mBlockOffset = -1;
    }
}
