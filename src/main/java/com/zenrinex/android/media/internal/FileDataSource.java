/*
 * Serves reads from a byte window of a local file, with offsets counted from the window's start,
 * and reports end of source outside it.
 */
package com.zenrinex.android.media.internal;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A local file, or the part of it from start to end, as a data source.
 */
public class FileDataSource extends DataSource {
    private final RandomAccessFile mFile;
    private final long mStart;
    private final long mLength;

    public FileDataSource(String path, long start, long end) throws IOException {
        mFile = new RandomAccessFile(path, "r");
        mStart = start;
        // end is exclusive and capped at the file size, and a window past the end is empty: start
        // 100 in a 1000-byte file gives a length of 900.
        mLength = Math.max(0, Math.min(end, mFile.length()) - start);
    }

    @Override
    public synchronized int readAt(long offset, byte[] data, int count) throws IOException {
        if (offset >= mLength) {
            return -1;
        }
        mFile.seek(mStart + offset);
        return mFile.read(data, 0, (int) Math.min(count, mLength - offset));
    }

    @Override
    public long length() {
        return mLength;
    }

    @Override
    public void close() throws IOException {
        mFile.close();
    }
}
