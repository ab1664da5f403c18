package com.github.mjdev.libaums.fs;

import java.io.File;

/**
 * Stand-in for a libaums file system (the library is not served here): the folder that stands for
 * the stick; its sizes are those of the volume the folder lies on.
 */
public class FileSystem {
    private final File mRoot;

    public FileSystem(File root) {
        mRoot = root;
    }

    public UsbFile getRootDirectory() {
        return new UsbFile(mRoot);
    }

    public long getCapacity() {
        return mRoot.getTotalSpace();
    }

    public long getFreeSpace() {
        return mRoot.getFreeSpace();
    }
}
