package com.github.mjdev.libaums.partition;

import com.github.mjdev.libaums.fs.FileSystem;

/**
 * Stand-in for a libaums partition (the library is not served here): the one partition of the
 * folder-backed stick, holding its file system.
 */
public class Partition {
    private final FileSystem mFileSystem;

    public Partition(FileSystem fileSystem) {
        mFileSystem = fileSystem;
    }

    public FileSystem getFileSystem() {
        return mFileSystem;
    }
}
