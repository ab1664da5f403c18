package com.github.mjdev.libaums.fs;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the libaums stream factory (the library is not served here): reads a file of the
 * folder that stands for the stick. Once the file is gone (the stick pulled out) a read fails, as
 * a USB transfer would.
 */
public class UsbFileStreamFactory {
    public static InputStream createBufferedInputStream(final UsbFile file, FileSystem fs) throws IOException {
        return new BufferedInputStream(new FilterInputStream(new FileInputStream(file.mFile)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (!file.mFile.exists()) {
                    throw new IOException("device gone: " + file.mFile);
                }
                return super.read(b, off, len);
            }
        });
    }
}
