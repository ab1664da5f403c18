package com.zenrinex.madv.common;

import foundation.activeandroid.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 带缓冲区的 RandomAccessFile 写入封装，数据先写入缓冲区，缓冲区满时再分段写入文件
 * 使用时：new BufferedRandomAccessFile() 然后 seek() + write() + close() 即可
 */
public class BufferedRandomAccessFile implements Closeable {

    private RandomAccessFile ras;
    private byte[] buf;
    private int count;
    private Callback callback;

    public BufferedRandomAccessFile(RandomAccessFile ras) {
        // Uses an 8192-byte buffer and no flush callback.
        this(ras, 8192, null);
    }

    public BufferedRandomAccessFile(RandomAccessFile ras, int bufferSize, Callback callback) {
        if (ras == null || !(ras instanceof RandomAccessFile)) {
            throw new IllegalArgumentException("ras illegal");
        }

        if (bufferSize <= 0) {
            throw new IllegalArgumentException("size illegal");
        }

        this.ras = ras;
        this.buf = new byte[bufferSize];
        this.callback = callback;
    }

    private void checkNotClosed() throws IOException {
        // close() sets buf to null, so a null buf marks the stream as closed.
        if (buf == null) {
            throw new IOException("BufferedRandomAccessFile is closed");
        }
    }

    /**
     * Flush any buffered data to the underlying stream.
     *
     * @throws IOException
     * if an error occurs.
     */
    private void flushInternal() throws IOException {
        if (count > 0 && buf != null) {
            ras.write(buf, 0, count);
            count = 0;
            Log.e("Kestrel", "ras size =-> " + ras.length());
        }
    }

    /**
     * Sets the file-pointer offset, measured from the beginning of this file,
     * at which the next read or write occurs.
     *
     * @param offset
     * The offset position, measured in bytes from the beginning of
     * the file, at which to set the file pointer.
     * @throws IOException
     * If an I/O error occurs.
     */
    public synchronized void seek(long offset) throws IOException {
        // Buffered bytes are flushed at the current file position before the pointer moves.
        if (ras != null) {
            flushInternal();
            ras.seek(offset);
        }
    }

    /**
     * Closes this buffered stream.
     *
     * @throws IOException
     * if an error occurs while closing this stream.
     */
    @Override
    public synchronized void close() throws IOException {
        // After the first close, buf is null, so a second close skips both the flush and the
        // callback.
        try {
            if (buf != null) {  // Allows double close()
                flushInternal();

                if (callback != null) {
                    callback.onFlush();
                }
            }
        } finally {
            buf = null;
            if (ras != null) {
                ras.close();
                ras = null;
            }
        }
    }

    /**
     * Writes bytes to the buffer; data at least as large as the buffer is written to the file directly.
     *
     * @throws IOException
     * if this stream is closed or another IOException occurs.
     */
    public synchronized void write(byte[] data, int offset, int byteCount) throws IOException {
        checkNotClosed();

        byte[] buffer = this.buf;
        // A write at least as large as the buffer flushes pending bytes first to keep them in
        // order, then goes straight to the file. With 8192 bytes, a 10000-byte write bypasses the
        // buffer.
        if (byteCount >= buffer.length) {
            flushInternal();
            ras.write(data, offset, byteCount);
            if (callback != null) {
                callback.onFlush();
            }
        } else {
            // Data that does not fit in the remaining space forces a flush first. With count 8000
            // in 8192, a 500-byte write flushes because only 192 bytes are free.
            if (byteCount > (buffer.length - count)) {
                flushInternal();
                if (callback != null) {
                    callback.onFlush();
                }
            }
            System.arraycopy(data, offset, buffer, count, byteCount);
            count += byteCount;
        }
    }

    public interface Callback {
        void onFlush();
    }
}
