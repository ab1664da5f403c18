package com.github.mjdev.libaums.fs;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the libaums stream factory (the library is not served here): reads a file of the
 * folder that stands for the stick.
 */
public class UsbFileStreamFactory {
    public static InputStream createBufferedInputStream(UsbFile file, FileSystem fs) throws IOException {
        return new BufferedInputStream(new FileInputStream(file.mFile));
    }
}
