/*
 * Scans the current and old album folders on a background thread for video and photo files that
 * MVMediaManager does not already list, and imports them. It reports begin, percentage progress
 * and end to a callback on the UI thread. Callers build it with obtain, attach a callback and then
 * call startImport. The task collects videos and then photos, each sorted oldest first, and
 * imports all videos before all photos. One shared preProgress field lets progress run once from
 * start to 100 over the combined count. The scan deletes .tmp files it finds as a side effect.
 */
package module.imagepicker.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.common.UiThreadExecutor;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.activeandroid.util.Log;
import foundation.helper.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import module.imagepicker.model.MediaFile;
import module.mediaeditor.utils.VideoUtil;

import uikit.component.Util;

public class AutoImportHelper {

        
    /**
     * Read only by the MediaStore queries, through getContentResolver.
     */
    private Context                mContext;
    private AutoImportCallback     mCallback;

    /**
     * Last percentage sent to the callback. It is reset at the start of each run and read by both
     * import loops, so reports only go out in whole-percent steps.
     */
    private int                 preProgress = 0;

        private AutoImportHelper() {
        }
        
        /**
         * Static factory. The constructor is private, so every instance starts here with a context
         * and no callback.
         */
        public static AutoImportHelper obtain(Context context) {
                AutoImportHelper autoImportHelper = new AutoImportHelper();
                autoImportHelper.mContext = context;
                return autoImportHelper;
        }
        
        /**
         * Returns this for chaining. Each posted UI task reads mCallback only when it runs and
         * skips a null one, so set the callback before calling startImport.
         */
        public AutoImportHelper setImportCallback(AutoImportCallback callback){
                this.mCallback = callback;
                return this;
        }
                
        /**
         * Returns right away. The scan and import run later on BackgroundExecutor.
         */
        public AutoImportHelper startImport() {
                importOnBackground();
                return this;
        }
                       
        private void importOnBackground() {
                BackgroundExecutor.execute(new BackgroundExecutor.Task("importOnBackground", 0, "importOnBackground") {
                        
                        @Override
                        public void execute() {
                                
                                onImportBegin();
                        
                // Snapshot of media already known locally. Every candidate path is checked against
                // it, so files imported earlier are skipped.
                List<MVMedia> allMedias = MVMediaManager.sharedInstance().getLocalMedias(false);

                long startTime = System.currentTimeMillis();
                // Each call lists both album folders again, so the folders are read twice per run.
                List<MediaFile> videos = getLocalVideosFromMadv360Folder(allMedias);
                List<MediaFile> images = getLocalImagesFromMadv360Folder(allMedias);
                
                long timeCost = System.currentTimeMillis() - startTime;
                Log.e("Feng", String.format("time cost =-> %s", timeCost));

                // getMediaFromMadv360Folder never returns null, so both null checks pass. The
                // totals are computed before any import so both loops divide by the same
                // itemCount. With no files both lists are empty, no loop runs, and nothing divides
                // by zero.
                preProgress = 0;
                int itemCount = 0;
                int videoCount = 0;
                if (videos != null) {
                    videoCount = videos.size();
                    itemCount += videoCount;
                }
                if (images != null) {
                    itemCount += images.size();
                }
                
                if (videos != null) {
                    // Videos fill the first videoCount slots of the progress range. Photos are
                    // offset by videoCount, so their percentages continue from where the videos
                    // stopped.
                    importVideoPaths(itemCount, videos);
                }
                if (images != null) {
                    importImagePaths(itemCount, videoCount, images);
                }

                                // Posted only after both loops finish. An exception thrown during
                                // the scan or the imports means it is never posted.
                                onImportEnd();
                        }
                });
        }
        
        private List<MediaFile> getLocalVideosFromMadv360Folder(final List<MVMedia> allMedias) {
            return getMediaFromMadv360Folder(allMedias, true);
        }
        
        private List<MediaFile> getLocalImagesFromMadv360Folder(final List<MVMedia> allMedias) {
            return getMediaFromMadv360Folder(allMedias, false);
        }

        /**
         * Walks both album folders and keeps regular files that Util accepts and that allMedias
         * does not already hold. It then splits them by kind using ImageUtil.getBitmapWH. Missing
         * or unreadable folders are skipped, and the result is never null, only possibly empty.
         */
        private List<MediaFile> getMediaFromMadv360Folder(final List<MVMedia> allMedias, final boolean video) {
            
            List<String> downloadDirs = Arrays.asList(AppStorageManager.getAlbumDir(),
                    AppStorageManager.getAlbumDirOld());
            
            List<MediaFile> listResult = new ArrayList<>();
            
            for (String albumDir : downloadDirs) {
                
                File fileFolder = new File(albumDir);
                if (!fileFolder.exists()) {
                    continue;
                }
                
                File[] listFile = fileFolder.listFiles();                
                if (listFile == null) {
                    continue;
                }
                
                int total = listFile.length;                    
                int current = 0;
                for (File file : listFile) {

                    String path = file.getAbsolutePath();
                    
                    // current is advanced only inside this log call.
                    Log.e("Feng", String.format("total =-> %s, current =-> %s, path =-> %s", total, current++, path));
                    
                    if (Util.isEmpty(path)) {
                        continue;
                    }
                    
                    // Leftover .tmp files, matched case-insensitively, are deleted in both the
                    // video pass and the photo pass. The result of the delete is ignored.
                    if (path.toLowerCase().endsWith(".tmp")) {
                        
                        file.delete();
                        continue;
                    }
                    if (!file.isFile() || Util.isNotValidFile(file)) {
                        
                        continue;
                    }
                    
                    if (LocalMediasContainsPath(allMedias, path)) {
                        continue;
                    }
                    
                    // Probed for every remaining file in both passes, so each file is read as an
                    // image even while scanning for videos.
                    int wh[] = ImageUtil.getBitmapWH(path);
                    
                    // Video pass: a file is kept only when both getBitmapWH values are -1 and
                    // VideoUtil.isValidVideo accepts it. Any file with a value other than -1 is
                    // left for the photo pass.
                    if (video) {
                        
                        // 视频
                        if (wh[0] != -1 || wh[1] != -1) {
                            continue;
                        }
                        
                        if (!VideoUtil.isValidVideo(path)) {
                            continue;
                        }
                        
                    } else {
                        
                        // 照片
                        int H = wh[0];
                        int W = wh[1];
                        // W must be positive before the division below. For example, 3840 and 1920
                        // give 2 and are kept. 4000 and 1920 also give 2 through integer division.
                        // 5760 and 1920 give 3 and are dropped, and anything under 1080 is dropped
                        // first.
                        if (H < 1080 || W <= 0) {
                            continue;
                        }
                        if (H / W != 2) {
                            continue;
                        }
                    }
                    
                    MediaFile mediaFile = new MediaFile();
                    mediaFile.mediaPath = path;
                    // lastModified gives milliseconds, or 0 when the time cannot be read, which
                    // sorts such a file first.
                    mediaFile.mediaDate = new Date(file.lastModified());
                    
                    listResult.add(mediaFile);                    
                }
                
                // 排序
                Collections.sort(listResult, new Comparator<MediaFile>() {
                    
                    // The sort runs after each folder over everything gathered so far. The final
                    // list is therefore ordered oldest to newest across both folders.
                    @Override
                    public int compare(MediaFile lhs, MediaFile rhs) {
                        
                        // A null entry or null date compares as equal, so such entries keep no
                        // defined place.
                        if(lhs == null || rhs == null || lhs.mediaDate == null || rhs.mediaDate == null) return 0;
                        
                        long left = lhs.mediaDate.getTime();
                        long right = rhs.mediaDate.getTime();
                        long diff = left - right;
                        
                        // Uses the sign of the difference rather than casting it to int, which
                        // could overflow and flip the order of timestamps far apart.
                        return diff > 0 ?  1 : (diff < 0 ? -1 : 0);
                    }
                });
            }            
            
            return listResult;
        }
        
        /**
         * MediaStore-based lookup of videos whose path contains /MadV360/media/, sorted oldest
         * first. The cursor is walked from last to first, so the list runs newest first. Returns
         * null when the query yields no cursor or no rows.
         */
        private List<MediaFile> getLocalVideos(final List<MVMedia> allMedias) {
                
                ContentResolver mContentResolver = this.mContext.getContentResolver();
                String[] projection = {MediaStore.Video.Media._ID, //索引
                                MediaStore.Video.Media.DATA, //实际的文件路径
                                MediaStore.Video.Media.WIDTH, //寬
                                MediaStore.Video.Media.HEIGHT, //高
                                MediaStore.Video.Media.DATE_MODIFIED, //修改时间
                };
                
                String strSelect = MediaStore.Video.Media.DATA + " like ? ";
                
                String strSort = MediaStore.Video.Media.DATE_MODIFIED;
                Cursor mCursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
                		projection, strSelect, 
                		new String[]{"%/MadV360/media/%"}, strSort +" ASC");
                
        if(mCursor != null){
                        ArrayList<MediaFile> mVideoList = null;
                        if (mCursor.moveToLast()) {
                                mVideoList = new ArrayList<MediaFile>();
                                
                                // When the platform reports decoding limited to 1080, videos wider
                                // than 1920 are dropped below.
                                boolean isLimited1080 = PlatformUtils.isVideoDecodeLimitedTo1080();
                                
                                do {
                                        int dataCol = mCursor.getColumnIndex(MediaStore.Video.Media.DATA);                                 
                                        int widthCol = mCursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
                                        int heightCol = mCursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);
                                        int modifiedCol = mCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
                                        
                                        String localVideoPath = mCursor.getString(dataCol);
                                        // hasDownloadComplete may delete the file here. continue
                                        // inside this do-while jumps to moveToPrevious, so
                                        // filtered rows still move the cursor.
                                        if (!hasDownloadComplete(localVideoPath) || LocalMediasContainsPath(allMedias, localVideoPath)) {
                                                continue;
                                        }
                                        
                                        int videoWidth = mCursor.getInt(widthCol); 
                                        int videoHeight = mCursor.getInt(heightCol); 
                                        
                                        // For example, 3840x1920 gives 2 and passes, unless the
                                        // decode limit then rejects it for being wider than 1920.
                                        // 1920x960 passes both checks. A width of exactly 1080 is
                                        // rejected.
                                        if (videoWidth <= 1080 || videoHeight <= 0) {
                                                continue;
                                        }
                                                        
                                        if (videoWidth / videoHeight != 2) {
                                                continue;
                                        }
                                        
                                        if (isLimited1080 && videoWidth > 1920) {
                                                continue;
                                        }
                                        
                                        // DATE_MODIFIED is in seconds. Multiplying by 1000 gives
                                        // the milliseconds Date expects.
                                        long modifyTime = mCursor.getLong(modifiedCol) * 1000;  
                                        
                                        MediaFile mediaFile = new MediaFile();
                                        mediaFile.mediaPath = localVideoPath;
                                        mediaFile.mediaDate = new Date(modifyTime);
                                        
                                        mVideoList.add(mediaFile);                                        
                                }while(mCursor.moveToPrevious());
                        }
                        
                        mCursor.close();
                        return mVideoList;
        }
        
        return null;
        }
        
        /**
         * Same query and reverse walk as getLocalVideos, but over images and without the decode
         * limit. The video-named locals here hold image values.
         */
        private List<MediaFile> getLocalImages(final List<MVMedia> allMedias) {
                
                ContentResolver mContentResolver = this.mContext.getContentResolver();
                String[] projection = {MediaStore.Images.Media._ID, //索引
                                MediaStore.Images.Media.DATA, //实际的文件路径
                                MediaStore.Images.Media.WIDTH, //寬
				MediaStore.Images.Media.HEIGHT, //高
                                MediaStore.Images.Media.DATE_MODIFIED, //修改时间
                };
                
                String strSelect = MediaStore.Images.Media.DATA + " like ? ";
                
                String strSort = MediaStore.Images.Media.DATE_MODIFIED;
                Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                		projection, strSelect, 
                		new String[]{"%/MadV360/media/%"}, strSort +" ASC");
                
        if(mCursor != null){
                        ArrayList<MediaFile> mImageList = null;
                        if (mCursor.moveToLast()) {
                                mImageList = new ArrayList<MediaFile>();
                                do {
                                        int dataCol = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);                                 
                                        int widthCol = mCursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                                        int heightCol = mCursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                                        int modifiedCol = mCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                                        
                                        String localVideoPath = mCursor.getString(dataCol);
                                        if (!hasDownloadComplete(localVideoPath) || LocalMediasContainsPath(allMedias, localVideoPath)) {
                                                continue;
                                        }
                                        
                                        int videoWidth = mCursor.getInt(widthCol); 
                                        int videoHeight = mCursor.getInt(heightCol); 
                                        // Width must exceed 1080 and be twice the height by
                                        // integer division. For example, 5376x2688 is kept.
                                        if (videoWidth <= 1080 || videoHeight <= 0) {
                                                continue;
                                        }
                                                        
                                        if (videoWidth / videoHeight != 2) {
                                                continue;
                                        }
                                        
                                        long modifyTime = mCursor.getLong(modifiedCol) * 1000;  
                                        
                                        MediaFile mediaFile = new MediaFile();
                                        mediaFile.mediaPath = localVideoPath;
                                        mediaFile.mediaDate = new Date(modifyTime);
                                        mImageList.add(mediaFile);
                                }while(mCursor.moveToPrevious());
                        }
                        
                        mCursor.close();
                        return mImageList;
        }
        
        return null;
        }
        
        /**
         * Returns true only for a non-null path that does not end in .tmp and that
         * Util.isValidFile accepts. Any other non-null path is deleted from disk, including a file
         * that fails the check. The .tmp match here is case-sensitive, unlike the folder scan.
         */
        public boolean hasDownloadComplete(String localPath) {
                if(localPath != null){
                        File file = new File(localPath);
                        if (localPath.endsWith(".tmp")) {
                                file.delete();
                        } else {
                                if (Util.isValidFile(file)) {
                                        return true;
                                }
                                file.delete();
                        }
                }

                return false;
        }
        
        /**
         * Linear search comparing each known media's local path with filePath, where an empty
         * value on either side never matches. Each candidate file costs one pass over all known
         * media.
         */
        private boolean LocalMediasContainsPath(final List<MVMedia> allMedias, String filePath) {
                boolean result = false;
                
                if (allMedias != null) {
                        for (MVMedia localMedia : allMedias) {
                                if (Util.isAllNotEmpty(localMedia.getLocalPath(), filePath)) {
                                        if (localMedia.getLocalPath().equals(filePath)) {
                                                result = true;
                                                break;
                                        }
                                }
                        }
                }
                
                return result;
        }
        
        /**
         * Imports each video that still exists, passing true as the third argument and true as the
         * fourth only for the last list entry. The long cast keeps (i+1)*100 from overflowing int.
         * Example with 3 videos and 2 photos: itemCount is 5, so the videos give 20, 40 and 60.
         */
        private void importVideoPaths(final int itemCount, final List<MediaFile> videos) {
        	int N =videos.size();
        	for(int i=0; i<N; i++){
        		MediaFile mediaFile = videos.get(i);
                File file = new File(mediaFile.mediaPath);
                if(file.exists()){
                		String path = mediaFile.mediaPath;
                        MVMediaManager.sharedInstance().importMedia(path,mediaFile.mediaDate,true,(i==N-1),false);
                }
        		int span = 100;
        		
        		int progress = (int) ((i+1)*(long)span/itemCount);
        		
        		// Reports only when the integer percentage has risen since the last report, or at
        		// 100, so values sent are between 1 and 100. With 300 items, for example, a report
        		// goes out about every third item. Missing files still count toward progress.
        		if (progress == span || progress - preProgress >= 1) {
                                onImportProgress(progress);
                                preProgress = progress;
                        }
        	}
        }
                
        /**
         * Same as importVideoPaths for photos, passing false as the third argument. startIndex
         * moves the numerator past the videos: continuing the example, startIndex 3 gives 80 and
         * then 100.
         */
        private void importImagePaths(final int itemCount, final int startIndex, final List<MediaFile> images) {
        	int N =images.size();
        	for(int i=0; i<N; i++){
        		MediaFile mediaFile = images.get(i);
                File file = new File(mediaFile.mediaPath);
                if(file.exists()){
                		String path = mediaFile.mediaPath;
                        MVMediaManager.sharedInstance().importMedia(path,mediaFile.mediaDate,false,(i==N-1),false);
                }
        		
        		int span = 100;
        		int progress = (int) ((i+1+startIndex)*(long)span/itemCount);
                                
                        if (progress == span || progress - preProgress >= 1) {
                                onImportProgress(progress);
                                preProgress = progress;
                        }
        	}
        }
        
    
        
        /**
         * Each notifier posts to the UI thread with no delay and checks for a null callback there.
         */
        private void onImportBegin() {
                UiThreadExecutor.runTask("onImportBegin", new Runnable() {
                        
                        @Override
                        public void run() {
                                if (mCallback != null) {
                                        mCallback.onImportBegin();
                                }
                        }
                }, 0);
        }
        
        private void onImportProgress(final int progress) {
                UiThreadExecutor.runTask("onImportProgress", new Runnable() {
                        
                        @Override
                        public void run() {
                                if (mCallback != null) {
                                        mCallback.onImportProgress(progress);
                                }
                        }
                }, 0);
        }
        
        private void onImportEnd() {
                UiThreadExecutor.runTask("onImportEnd", new Runnable() {
                        
                        @Override
                        public void run() {
                                if (mCallback != null) {
                                        mCallback.onImportEnd();
                                }
                        }
                }, 0);
        }
        
        /**
         * Receives begin, progress between 1 and 100, and end, all on the UI thread.
         */
        public interface AutoImportCallback {
                void onImportBegin();
                void onImportProgress(int progress);
                void onImportEnd();
        }
}
