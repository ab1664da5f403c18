/*
 * Keeps one shared cache of exported copies in the upload-export cache directory, recorded as
 * ExportVideoCache rows keyed by source path and export type. A lookup reuses a row only while its
 * cached file still passes the validity checks. Otherwise it deletes the row and makes a new one
 * with a fresh timestamped path. The JPEG producers write the file, save the row and then call
 * reComputeAndPurge, which trims the directory below DEFAULT_MAX_SIZE by deleting the files that
 * come first in name order. The directory is indexed in mAllCacheFile, built lazily on first
 * purge.
 */
package com.zenrinex.madv.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bootstrap.appContainer.AppConst;
import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.media.MVMediaManagerImpl;
import com.zenrinex.madv.model.ExportVideoCache;

import foundation.activeandroid.query.Select;
import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;
import foundation.helper.ImageUtil;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import module.mediaeditor.utils.VideoUtil;
import module.protocol.ENUM_VIDEO_TYPE;
import module.protocol.VideoInfo;
import module.utils.DateUtil;

import uikit.component.Util;

public class UploadExportHelper {
    /**
     * The limit is 10 MiB in debug builds and 256 MiB (268,435,456 bytes) otherwise.
     */
    public static final long DEFAULT_MAX_SIZE = 1024*1024*(AppConst.DEBUG?10:256);

    private final String TAG = "Feng@UploadExportHelper";
    private final String sCachePath = AppStorageManager.getUploadExportCacheDir();
    /**
     * Holds cache files in name order; because names start with the yyyyMMddHHmmss stamp, purging
     * walks them from oldest to newest.
     */
    private TreeMap<String ,File> mAllCacheFile;
    private String mLastStamp;
    private int mStampSeq;
    private UploadExportHelper(){
    }

    private ExportVideoCache getExportHistory(String oriPath, ENUM_VIDEO_TYPE type){
        return (ExportVideoCache)new Select().from(ExportVideoCache.class)
                .where("VideoSrcPath = ? AND ExportType = ? ",oriPath,type.value())
                .executeSingle();
    }

    /**
     * The returned row always has a videoCachePath, but for a new row no file has been written
     * yet. The caller must produce the video there, and this method does not purge the cache.
     */
    public ExportVideoCache getExportHistoryOrGenerateNew(String oriPath, ENUM_VIDEO_TYPE type){
        ExportVideoCache cache = getExportHistory(oriPath,type);
        boolean isNew = (cache ==null || Util.isNotValidFile(cache.videoCachePath));
        if (isNew && cache != null){
            cache.delete();
        }
        if (!isNew){
            // A file that exists but yields no VideoInfo is treated as broken, so both its row and
            // the file are removed before a new entry is made.
            VideoInfo info = VideoUtil.getVideoInfo(cache.videoCachePath);
            if (info == null ){
                isNew = true;
                cache.delete();
                FilesUtils.delete(cache.videoCachePath);
            }
        }
        if (isNew) {
            cache = new ExportVideoCache();
            cache.videoSrcPath = oriPath;
            cache.exportType = type.value();
            cache.videoCachePath = generateNewFileName(".mp4");
            cache.save();
        }
        return cache;
    }

    /**
     * sCachePath is joined with no separator, giving sCachePath + "yyyyMMddHHmmss" + extension.
     * Later calls in the same second add "_NNN" after the timestamp so each path is distinct.
     */
    private synchronized String generateNewFileName(String extension){
        String now = DateUtil.format(new Date(),"yyyyMMddHHmmss");
        if (now.equals(mLastStamp)){
            mStampSeq++;
        }else {
            mLastStamp = now;
            mStampSeq = 0;
        }
        if (mStampSeq > 0){
            now = String.format("%s_%03d",now,mStampSeq);
        }
        return String.format("%s%s%s",sCachePath,now,extension);
    }

    /**
     * Unlike the video lookup, an existing entry is reused on the file validity check alone,
     * without inspecting the image.
     */
    public String renderJpeg(String oriPath, ENUM_VIDEO_TYPE type){
        ExportVideoCache cache = getExportHistory(oriPath,type);
        boolean isNew = (cache ==null || Util.isNotValidFile(cache.videoCachePath));
        if (isNew && cache != null){
            cache.delete();
        }
        String jpegPath ;
        if (isNew) {
            jpegPath = generateNewFileName(".jpg");
            FilesUtils.makeSure(jpegPath);
            // Renders the source into jpegPath with the fixed arguments shown, then records and
            // purges using the same path.
            MVMediaManagerImpl.renderJPEGToJPEG(jpegPath,oriPath,3456,1728
                    ,false
                    ,null,0,null,0,false);
            ExportVideoCache model = new ExportVideoCache();
            model.videoSrcPath = oriPath;
            model.exportType = type.value();
            model.videoCachePath = jpegPath;
            model.save();
            // Passing jpegPath keeps the file just rendered from being deleted by its own purge.
            reComputeAndPurge(jpegPath);
        }else {
            jpegPath = cache.videoCachePath;
        }
        return jpegPath;
    }

    /**
     * Measures the whole cache directory. If it exceeds DEFAULT_MAX_SIZE, it deletes indexed files
     * in name order, skipping thisFile, until the running total is at or below the limit. Example:
     * a 300 MiB directory with a 30 MiB oldest file and a 20 MiB next file drops to 270, then 250,
     * and stops. Rows of deleted files stay in the database, and later lookups discard them when
     * the file check fails.
     */
    public void reComputeAndPurge(String thisFile){
        ensureAllFileList();
        long curSize = Util.getFileSize(sCachePath);
        if (curSize > DEFAULT_MAX_SIZE){
            Iterator<Map.Entry<String ,File>> iterator = mAllCacheFile.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String ,File> entry = iterator.next();
                File rFile = entry.getValue();
                // The skip only works when thisFile is spelled exactly as the file's absolute
                // path.
                if (!Util.isAllNotEmptyAndEquals(thisFile,rFile.getAbsolutePath())){
                    curSize -= Util.getFileSize(rFile);
                    FilesUtils.delete(rFile);
                    iterator.remove();
                    Log.e(TAG,String.format("delete file %s and curSize = %s",rFile.getAbsolutePath(),FilesUtils.formatFileSize(curSize)));
                    if (curSize <= DEFAULT_MAX_SIZE){
                        break;
                    }
                }
            }
        }
        // thisFile is indexed last so that later purges can remove it.
        File thisF = new File(thisFile);
        mAllCacheFile.put(thisF.getName(),thisF);
    }
    /**
     * Scans the directory only on the first call. Files whose names are empty or end in .tmp are
     * deleted rather than indexed. Files added later enter the index only through
     * reComputeAndPurge.
     */
    private void ensureAllFileList(){
        if (mAllCacheFile == null){
            mAllCacheFile = new TreeMap<>();
            File[] fList = new File(sCachePath).listFiles();
            if (Util.isNotEmpty(fList)){
                for (File f: fList){
                    String name = f.getName();
                    if (Util.isNotEmpty(name) && !name.endsWith(".tmp")) {
                        mAllCacheFile.put(name,f);
                    }else {
                        FilesUtils.delete(f);
                    }
                }
            }
        }
    }

    /**
     * Returns source unchanged unless it is over 9 MiB or wider than 4096 px; in that case it
     * returns a cached or newly written JPEG recorded under VIDEO_4K. It also returns source when
     * decoding or writing fails. Example: a 6000 px wide image is scaled to width 4096, while a
     * 4000 px wide 12 MiB image is decoded at full size and re-encoded.
     */
    public String getNewFileForWb(String source){
        boolean isNew = false;
        int []wh = ImageUtil.getBitmapWH(source);
        int oriW = wh[0];
        if (Util.getFileSize(source)>9*1024*1024 || oriW>4096){
            ExportVideoCache cache = getExportHistory(source,ENUM_VIDEO_TYPE.VIDEO_4K);
            isNew = (cache ==null || Util.isNotValidFile(cache.videoCachePath));
            if (isNew && cache != null){
                cache.delete();
            }
            if (!isNew){
                return cache.videoCachePath;
            }

            Bitmap scaledBitmap = null;
            if (oriW > 4096){
                scaledBitmap = ImageUtil.getBitmapWithWidth(source,4096);
            }else if (Util.getFileSize(source) > 9*1024*1024){
                scaledBitmap = BitmapFactory.decodeFile(source);
            }
            if (scaledBitmap != null ){
                String jpegPath = generateNewFileName(".jpg");
                // 9 MiB is passed as the size bound for the re-encoded file.
                if (ImageUtil.bitmapToFile(scaledBitmap,jpegPath,9*1024*1024)){
                    Util.getFileSize(jpegPath);
                    ExportVideoCache model = new ExportVideoCache();
                    model.videoSrcPath = source;
                    model.exportType = ENUM_VIDEO_TYPE.VIDEO_4K.value();
                    model.videoCachePath = jpegPath;
                    model.save();
                    reComputeAndPurge(jpegPath);
                    return jpegPath;
                }
            }
        }
        return source;
    }

    /**
     * The holder class is initialised by the JVM on first access, which creates the single
     * instance lazily and exactly once.
     */
    public static UploadExportHelper getInstance(){
        return InnerHolder.INSTANCE;
    }
    public static final class InnerHolder{
        private static final UploadExportHelper INSTANCE = new UploadExportHelper();
    }
}
