package com.zenrinex.madv.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A size-bounded file cache in one directory. Each entry holds one value, stored in a file named
 * exactly as its key (so a key such as "abc.png" is a file name, and readers may open
 * directory/key directly). Writes go to a temporary file that commit renames into place. When the
 * values exceed maxSize, the least recently used entries are deleted. The recency survives a
 * reopen through the files' modification times, which get() refreshes. A cache opened with
 * another appVersion starts empty.
 */
public final class DiskLruCache {

    private static final String VERSION_FILE = "journal";
    private static final String TMP_SUFFIX = ".tmp";

    private final File directory;
    private final long maxSize;
    /** Entry sizes in bytes, least recently used first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    private long size;
    private long editCount;

    private DiskLruCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating the directory if needed. Only one value per entry
     * is supported.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (valueCount != 1) {
            throw new IllegalArgumentException("valueCount must be 1");
        }
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, maxSize);
        cache.load(String.valueOf(appVersion));
        return cache;
    }

    private void load(String version) throws IOException {
        File versionFile = new File(directory, VERSION_FILE);
        String stored = null;
        if (versionFile.isFile()) {
            BufferedReader reader = new BufferedReader(new FileReader(versionFile));
            try {
                stored = reader.readLine();
            } finally {
                reader.close();
            }
        }
        File[] files = directory.listFiles();
        List<File> values = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(VERSION_FILE) || !file.isFile()) {
                    continue;
                }
                if (!version.equals(stored) || file.getName().endsWith(TMP_SUFFIX)) {
                    file.delete();
                } else {
                    values.add(file);
                }
            }
        }
        if (!version.equals(stored)) {
            FileWriter writer = new FileWriter(versionFile);
            try {
                writer.write(version + "\n");
            } finally {
                writer.close();
            }
        }
        Collections.sort(values, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        for (File file : values) {
            entries.put(file.getName(), file.length());
            size += file.length();
        }
        trimToSize();
    }

    private static void checkKey(String key) {
        if (key == null || key.isEmpty() || key.equals(".") || key.equals("..") || key.equals(VERSION_FILE)
                || key.indexOf('/') >= 0 || key.indexOf('\0') >= 0 || key.endsWith(TMP_SUFFIX)) {
            throw new IllegalArgumentException("key is no plain file name: " + key);
        }
    }

    /**
     * The entry, or null when there is none (or its file is gone). A hit makes it the most
     * recently used.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkKey(key);
        Long length = entries.get(key);
        if (length == null) {
            return null;
        }
        File file = new File(directory, key);
        if (!file.isFile()) {
            entries.remove(key);
            size -= length;
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return new Snapshot();
    }

    /**
     * An editor that writes a new value for key; the old value stays readable until commit.
     */
    public synchronized Editor edit(String key) throws IOException {
        checkKey(key);
        return new Editor(key, new File(directory, key + "." + (editCount++) + TMP_SUFFIX));
    }

    private synchronized void completeEdit(Editor editor) throws IOException {
        if (!editor.tmpFile.exists()) {
            return;
        }
        File dst = new File(directory, editor.key);
        if (!editor.tmpFile.renameTo(dst)) {
            editor.tmpFile.delete();
            throw new IOException("cannot rename to " + dst);
        }
        Long old = entries.put(editor.key, dst.length());
        size += dst.length() - (old == null ? 0 : old);
        trimToSize();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            new File(directory, eldest.getKey()).delete();
            size -= eldest.getValue();
            it.remove();
        }
    }

    /**
     * Values are written through to their files on commit, so there is nothing left to write;
     * this only keeps the size bound.
     */
    public synchronized void flush() throws IOException {
        trimToSize();
    }

    /**
     * A committed entry; its value is the file named as the key in the cache directory.
     */
    public final class Snapshot {
        private Snapshot() {
        }
    }

    public final class Editor {
        private final String key;
        private final File tmpFile;
        private OutputStream out;

        private Editor(String key, File tmpFile) {
            this.key = key;
            this.tmpFile = tmpFile;
        }

        /**
         * An unbuffered stream to the new value; what was written is taken by commit even if the
         * stream is closed only afterwards.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            if (index != 0) {
                throw new IllegalArgumentException("index must be 0");
            }
            if (out != null) {
                out.close();
            }
            out = new FileOutputStream(tmpFile);
            return out;
        }

        public void commit() throws IOException {
            if (out != null) {
                out.close();
            }
            completeEdit(this);
        }
    }
}
