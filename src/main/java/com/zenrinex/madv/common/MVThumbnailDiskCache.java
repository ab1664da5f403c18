/*
 * Stores generated media thumbnails as JPEG entries in a DiskLruCache under the app's thumbnail
 * directory, so a source is rendered again only when its entry is missing or its file fails the
 * validity check. init builds the single shared instance from the first context passed, and
 * sharedInstance returns it, or null until init runs. Lookups hash the source path into a key,
 * check the cache for that key and return a path built from the directory and the key. The
 * four-argument lookup renders and stores the thumbnail on a miss.
 */
package com.zenrinex.madv.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import bootstrap.appContainer.AppStorageManager;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import module.mediaeditor.utils.VideoUtil;

import uikit.component.Util;

/**
 * 本地缩略图硬盘缓存
 * 已在客户端产生过缩略图的资源不再重复产生缩略图
 */
public class MVThumbnailDiskCache {
    private static MVThumbnailDiskCache sharedInstance = null;

    /**
     * 128 * 1024 * 1024 = 134,217,728 bytes, the size limit handed to DiskLruCache.open.
     */
    private static final int DISK_CACHE_DEFAULT_SIZE = 128*1024*1024;

    private DiskLruCache diskCache;
    private Context context;
    private String cacheDirectoryPath;

    public static synchronized MVThumbnailDiskCache init(Context context){
        if( sharedInstance == null ) {
            sharedInstance = new MVThumbnailDiskCache(context);
        }
        return sharedInstance;
    }
    public static synchronized MVThumbnailDiskCache sharedInstance() {
        return sharedInstance;
    }
    private MVThumbnailDiskCache(Context context){
        this.context = context;
        initDiskLruCache();
    }

    private void initDiskLruCache() {
        try {
            String dirPath = AppStorageManager.getCacheThumbnailDir();
            this.cacheDirectoryPath = dirPath + File.separator;
            File dir = new File(dirPath);
            if( !dir.exists() ) {
                dir.mkdirs();
            }
            // The app version code is passed as the cache version and one value per key is
            // requested, which putThumbnailToDisk writes at index 0. An IOException here only
            // prints a trace and leaves diskCache null.
            diskCache = DiskLruCache.open(dir, getAppVersion(context), 1, DISK_CACHE_DEFAULT_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Falls back to version 1 if the package lookup fails.
        return 1;
    }

    /**
     * A key is the 32 hex digits of the MD5 of the path's bytes (platform default charset) plus
     * ".JPG". If MD5 is unavailable, the decimal String.hashCode is used instead, which may carry
     * a minus sign.
     */
    private String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey + ".JPG";
    }

    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            // Pads single-digit values so each byte takes two characters, e.g. 0x0A becomes "0a"
            // rather than "a".
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }


    private boolean thumbnailOnDisk(String key) {
        try {
            DiskLruCache.Snapshot snapShot = diskCache.get(key);
            if (snapShot != null) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getThumbnailDiskPath(String localPathOfFile) {
        String key = hashKeyForDisk(localPathOfFile);
        boolean isOnDisk = thumbnailOnDisk(key);
        return isOnDisk ? cacheDirectoryPath+ key : null ;
    }

    public String getThumbnailDiskPath(String localPathOfFile, int type, boolean isStitch, int videoCaptureResolution) {
        String key = hashKeyForDisk(localPathOfFile);
        String filePath = cacheDirectoryPath + key;
        boolean isVaild = false;
        boolean isOnDisk = thumbnailOnDisk(key);
        // A cached entry is reused only if its file also passes Util.isNotValidFile; otherwise the
        // thumbnail is rendered and stored again. The path is returned even when rendering yields
        // no bitmap and nothing gets written.
        if (isOnDisk) {
            isVaild = !Util.isNotValidFile(filePath);
            if (isVaild) {
                return filePath;
            }
        }
        Log.e("Kestrel", String.format("getThumbnailDiskPath isOnDisk =-> %s, isValid =-> %s", isOnDisk, !isVaild));
        Bitmap bitmap = VideoUtil.getLocalMediaThumbnail(localPathOfFile, type == 1, isStitch, videoCaptureResolution);
        putThumbnailToDisk(key, bitmap);
        Util.recycle(bitmap);
        return filePath;
    }

    private void putThumbnailToDisk(String key, Bitmap bitmap) {
        OutputStream os = null;
        try {
            // Open an edit in a file cache
            DiskLruCache.Editor editor = diskCache.edit(key);
            // Nothing is written without both an editor and a bitmap. The bitmap is encoded as
            // JPEG at quality 90 into memory first, then written to the entry's stream in one
            // call.
            if (editor != null && bitmap != null) {
                os = editor.newOutputStream(0);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

                byte[] bytes = baos.toByteArray();
                os.write(bytes, 0, bytes.length);

                editor.commit();
                diskCache.flush();

                FilesUtils.close(baos, os);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FilesUtils.close(os);
        }finally {
            // The bitmap is recycled whether or not the write succeeded, so callers must not use
            // it after this call.
            Util.recycle(bitmap);
            android.util.Log.e("QD", "MVThumbnailDiskCache :: putThumbnailToDisk : bitmap recycled " + bitmap);
        }
    }
}
