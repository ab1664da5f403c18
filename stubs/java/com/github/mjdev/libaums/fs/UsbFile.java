package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stand-in for a libaums file (the library is not served here): a file or folder under the
 * folder that stands for the stick.
 */
public class UsbFile {
    final File mFile;

    UsbFile(File file) {
        mFile = file;
    }

    /**
     * The entries sorted by name.
     */
    public UsbFile[] listFiles() throws IOException {
        File[] files = mFile.listFiles();
        if (files == null) {
            throw new IOException("cannot list " + mFile);
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        UsbFile[] usbFiles = new UsbFile[files.length];
        for (int i = 0; i < files.length; i++) {
            usbFiles[i] = new UsbFile(files[i]);
        }
        return usbFiles;
    }

    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    public String getName() {
        return mFile.getName();
    }

    public long getLength() {
        return mFile.length();
    }

    /**
     * A folder does not keep the creation time everywhere, so the time of the last change stands
     * for it.
     */
    public long createdAt() {
        return mFile.lastModified();
    }

    public void delete() throws IOException {
        if (!mFile.delete()) {
            throw new IOException("cannot delete " + mFile);
        }
    }
}
