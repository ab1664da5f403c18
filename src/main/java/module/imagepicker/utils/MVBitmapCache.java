/*
 * Keeps decoded thumbnail and snapshot bitmaps in a process-wide two-level cache: an in-memory LRU
 * bounded by bitmap byte count, and a DiskLruCache in the app's thumbnail directory. init must run
 * once with a Context before sharedInstance() returns anything but null, and later init calls
 * return that first instance. Reads check memory first, then decode the file named by the key from
 * the cache directory, and copy each hit into memory. Writes go to disk through a DiskLruCache
 * editor, either compressing a Bitmap to PNG or copying raw bytes. Media items map to keys by
 * appending ".png" or "snapshot.png" to their storage key.
 */
package module.imagepicker.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.common.DiskLruCache;
import com.zenrinex.madv.media.MVMedia;

import foundation.helper.FilesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MVBitmapCache {

    /**
     * Memory budget of 5 MiB measured in bitmap bytes through sizeOf; for example, a 256x256
     * ARGB_8888 bitmap takes 262,144 bytes, so about 20 of them fit.
     */
    static final int MEM_CACHE_DEFAULT_SIZE = 5 * 1024 * 1024;
    /**
     * Upper bound of 256 MiB passed as the maximum size to DiskLruCache.open.
     */
    static final int DISK_CACHE_DEFAULT_SIZE = 1024 * 1024 * 256;
    private Context context;
    private LruCache<String, Bitmap> memCache;
    private DiskLruCache diskCache;
    private String cacheDirectoryPath;

    public String getCacheDirectoryPath() {
        return cacheDirectoryPath;
    }

    /**
     * Stays null until init runs, so sharedInstance() called earlier returns null.
     */
    static MVBitmapCache sharedInstance = null;

    /**
     * Synchronized so that two concurrent first calls still create one instance; only the first
     * caller's Context is kept, and later arguments are ignored.
     */
    public static synchronized MVBitmapCache init(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new MVBitmapCache(context);
        }
        return sharedInstance;
    }

    public static synchronized MVBitmapCache sharedInstance() {
        return sharedInstance;

    }

    private MVBitmapCache(Context context) {
        this.context = context;
        initMemCache();
        initDiskLruCache();
    }

    private void initMemCache() {
        memCache = new LruCache<String, Bitmap>(MEM_CACHE_DEFAULT_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighs each entry by its pixel bytes so the LruCache limit counts bytes, not
                // entries.
                return value.getByteCount();
            }
        };
    }

    private void initDiskLruCache() {
        try {
            String diskCacheDir = AppStorageManager.getFilesThumbnailDir();
            // The trailing separator lets getThumbnailLocalPath append a file name directly; the
            // path is set before open runs, so it is available even if open throws.
            cacheDirectoryPath = diskCacheDir + java.io.File.separator;
            File cacheDir = new File(diskCacheDir);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // Passes the app versionCode as the cache version and a value count of 1, so each
            // entry has one stream, index 0, which both put methods write.
            diskCache = DiskLruCache.open(cacheDir, getAppVersion(context), 1, DISK_CACHE_DEFAULT_SIZE);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private Bitmap getThumbnailFromMem(String storageKey) {
        Bitmap sample = memCache.get(storageKey);
        return sample;
    }

    public void putThumbnailToMem(String key, Bitmap thumb) {
        memCache.put(key, thumb);
    }


    /**
     * Tries memory first and falls back to decoding the file from the cache directory; a decoded
     * bitmap is stored in memory so the next call skips the disk, while a missing or undecodable
     * file returns null and is not remembered, so it is retried on the next call.
     */
    public Bitmap loadThumbnail(String filename) {
        Bitmap thumb = getThumbnailFromMem(filename);
        if (thumb == null) {
            String localPath = getThumbnailLocalPath(filename);
            File file = new File(localPath);
            if (file.exists()) {
                thumb = BitmapFactory.decodeFile(localPath);
            }

            if (thumb != null) {
                putThumbnailToMem(filename, thumb);
            } else {
                return null;
            }
        }
        return thumb;
    }

    public static String thumbnailKey(String storageKey) {

        // For example, storage key "abc" gives "abc.png".
        return storageKey + ".png";
    }

    public static String snapshotKey(String storageKey) {
        // No separator is inserted: "abc" gives "abcsnapshot.png", which keeps it apart from the
        // thumbnail key.
        return storageKey + "snapshot.png";
    }

    public Bitmap loadThumbnail(MVMedia info) {
        String thumbnailName = thumbnailKey(info.storageKey());
        return loadThumbnail(thumbnailName);
    }

    public Bitmap loadSnapshot(MVMedia info) {
        String snapshotName = snapshotKey(info.storageKey());
        // Snapshots reuse the thumbnail lookup and memory cache and are kept separate only by
        // their key.
        return loadThumbnail(snapshotName);
    }


    public String getThumbnailLocalPath(String filename) {
        String representKey = filename;
        // Builds the path from the shared instance's directory rather than this object's; the two
        // are the same object when the instance comes from init.
        String thumbPath = sharedInstance().getCacheDirectoryPath() + representKey;
        return thumbPath;
    }


    /**
     * Does nothing when edit returns null or thumb is null; PNG is lossless, so the quality value
     * 90 has no effect, and any exception is printed and the stream closed.
     */
    public void putThumbnailToDisk(String key, Bitmap thumb) {
        OutputStream out = null;
        try {
            Log.v("QD.localThumbnail", "putThumbnailToDisk : " + key);

            DiskLruCache.Editor editor = diskCache.edit(key);
            if (editor != null && thumb != null) {
                out = editor.newOutputStream(0);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                thumb.compress(Bitmap.CompressFormat.PNG, 90, buffer);
                byte[] bitmapBytes = buffer.toByteArray();
                out.write(bitmapBytes, 0, bitmapBytes.length);
                buffer.close();
                // The entry is committed and the cache flushed before the stream is closed.
                editor.commit();
                diskCache.flush();
                FilesUtils.close(out);
            }


        } catch (Exception e) {
            e.printStackTrace();
            FilesUtils.close(out);
        }

    }

    /**
     * Writes the caller's already-encoded bytes unchanged, so the stored format is whatever was
     * passed in; loadThumbnail later decodes it with BitmapFactory.
     */
    public void putThumbnailDataToDisk(String key, byte[] bitmapData) {
        OutputStream out = null;
        try {
            Log.v("QD.localThumbnail", "putThumbnailToDisk : " + key);

            DiskLruCache.Editor editor = diskCache.edit(key);
            if (editor != null && bitmapData != null) {
                out = editor.newOutputStream(0);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                out.write(bitmapData, 0, bitmapData.length);
                buffer.close();
                editor.commit();
                diskCache.flush();
                FilesUtils.close(out);
            }


        } catch (Exception e) {
            e.printStackTrace();
            FilesUtils.close(out);
        }

    }

    private int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup throws, the method falls through to return 1 as the cache
            // version.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1;
    }
}
