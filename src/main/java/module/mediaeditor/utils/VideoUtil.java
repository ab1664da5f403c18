/*
 * Reads video metadata through a metadata parser and the platform media APIs, and turns it into
 * durations, frame rates, resolution classes, validity checks, size estimates, formatted times and
 * thumbnails. Most readers open a parser for a path, read keys from its metadata, fall back to a
 * fixed default when a key is missing or an exception occurs, and release the parser in a finally
 * block. Full descriptions come from the private parser-based getVideoInfo, which the path-based
 * getVideoInfo and getValidVideoInfo share after their own checks. The panorama scan walks files
 * and directories, keeps videos whose width is exactly twice their height, and adds thumbnail
 * paths and dates. Thumbnails come from a disk cache, the system MediaStore or a decoded frame,
 * and can then be rendered to a target size.
 */
package module.mediaeditor.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.TextView;

import bootstrap.appContainer.ElephantApp;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.MetaData;
import com.zenrinex.android.media.MetaDataParser;
import com.zenrinex.android.media.MetaDataParserFactory;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.android.media.VideoEncoderCore;
import com.zenrinex.madv.R;
import com.zenrinex.madv.common.MVThumbnailDiskCache;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManagerImpl;

import foundation.activeandroid.util.Log;
import foundation.fds.ObjWrapper;
import foundation.helper.FilesUtils;
import foundation.helper.ImageUtil;
import foundation.helper.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import module.home.location.LocationHelper;
import module.protocol.ENUM_VIDEO_TYPE;
import module.protocol.VideoInfo;
import module.utils.StopableThread;

import uikit.component.Util;

public class VideoUtil {

    /**
     * Public and not final, so any caller can reassign it.
     */
    public static String MIMETypeMP4 = "video/mp4";

    /**
     * Only the row id is needed to link a video row in MediaStore to its thumbnail row.
     */
    private static final String[] sVideoProjection = new String[]{
            BaseColumns._ID
    };

    /**
     * Only the thumbnail file path is read from the thumbnail table.
     */
    private static final String[] sVideoThumbProjection = new String[]{
            MediaStore.Video.Thumbnails.DATA
    };

    /**
     * Returns the raw "dura" value cast to int, with no unit change; a missing key or any failure
     * gives 0.
     */
    public static int getVideoDuration (String path) {
        MetaDataParser parser = null;
        try {
            parser = MetaDataParserFactory.create (path);
            MetaData data = parser.getMetaData ();
            int duration = 0;
            if (data.containsKey ("dura")) {
                duration = (int) data.getLong ("dura");
            }
            return duration;
        } catch (Exception e) {
            e.printStackTrace ();
            return 0;
        } finally {
            if (parser != null) {
                parser.release ();
            }
        }
    }

    /**
     * Updates the media object in place; on failure it is left unchanged apart from any setter
     * already run.
     */
    public static void refreshAfterDownloadOrImport (MVMedia mvMedia) {
        MetaDataParser parser = null;
        try {
            parser = MetaDataParserFactory.create (mvMedia.getLocalPath ());
            MetaData data = parser.getMetaData ();
            if (data.containsKey ("dura")) {
                // Divides by 1000 before storing, so a "dura" of 12345 becomes 12.
                int duration = ((int) data.getLong ("dura")) / 1000;
                mvMedia.setVideoDuration (duration);
            }
            // A missing lut offset makes the lookup return -1, so media without that key is marked
            // stitched, as is an offset of 0.
            mvMedia.setIsStitched (lutOffsetOfVideoMetaData (data) <= 0);
        } catch (Exception e) {
            e.printStackTrace ();
        } finally {
            if (parser != null) {
                parser.release ();
            }
        }
    }


    /**
     * Falls back to 29.97 both when "frmR" is absent and when parsing fails.
     */
    public static float getVideoFrameRate (String path) {
        MetaDataParser parser = null;
        try {
            parser = MetaDataParserFactory.create (path);
            MetaData data = parser.getMetaData ();
            float frameRate = 29.97F;
            if (data.containsKey ("frmR")) {
                frameRate = data.getFloat ("frmR");
            }
            return frameRate;
        } catch (Exception e) {
            e.printStackTrace ();
            return 29.97F;
        } finally {
            if (parser != null) {
                parser.release ();
            }
        }
    }

    /**
     * Uses the platform retriever instead of the metadata parser; an invalid file, a missing
     * duration (parseLong of null throws) or any failure gives 0.
     */
    public static long getVideoDurationFromSys (String path) {
        if (Util.isNotValidFile (path)) {
            return 0L;
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever ();
        try {
            mmr.setDataSource (path);
            // MEDIA_METADATA_KEY_DURATION返回的值是毫秒
            String duration = mmr.extractMetadata (MediaMetadataRetriever.METADATA_KEY_DURATION);
            return Long.parseLong (duration);
        } catch (Exception ex) {
            ex.printStackTrace ();
            return 0L;
        } finally {
            try { mmr.release (); } catch (java.io.IOException ex) { ex.printStackTrace (); } // throws since API 29
        }
    }

    /**
     * Returns an empty string, never null, when "mime" is absent or parsing fails.
     */
    public static String getMIMEType (String path) {

        MetaDataParser parser = null;
        try {
            parser = MetaDataParserFactory.create (path);
            MetaData data = parser.getMetaData ();
            String mimeType = "";
            if (data.containsKey ("mime")) {
                mimeType = data.getString ("mime");
            }
            return mimeType;
        } catch (Exception e) {
            e.printStackTrace ();
            return "";
        } finally {
            if (parser != null) {
                parser.release ();
            }
        }
    }

    /**
     * Decides by the path ending alone, case-insensitive and with no dot required, so "clip.MP4"
     * and "namemp4" both pass; the file is not opened.
     */
    public static boolean videoIsSupportMIMEType (String sourcePath) {
        if (!TextUtils.isEmpty (sourcePath)) {
            String str = sourcePath.toLowerCase ();
            if (str.endsWith ("mp4") || str.endsWith ("3gp")){
                return true;
            }
        }
        return false;
    }

    /**
     * Width defaults to 2304 both when "widt" is missing and on failure, which maps to VIDEO_1080.
     */
    public static ENUM_VIDEO_TYPE getVideoType (String path) {
        MetaDataParser parser = null;
        try {
            parser = MetaDataParserFactory.create (path);
            MetaData data = parser.getMetaData ();
            int width = 2304;
            if (data.containsKey ("widt")) {
                width = data.getInteger ("widt");
            }
            return getVideoType (width);
        } catch (Exception e) {
            e.printStackTrace ();
        } finally {
            if (parser != null) {
                parser.release ();
            }
        }
        return getVideoType (2304);
    }

    /**
     * Thresholds are inclusive: 3456 and above is VIDEO_4K, 2304 to 3455 is VIDEO_1080, anything
     * smaller, including 0 or negative, is VIDEO_720.
     */
    public static ENUM_VIDEO_TYPE getVideoType (int width) {
        if (width >= 3456) {
            return ENUM_VIDEO_TYPE.VIDEO_4K;
        } else if (width >= 2304) {
            return ENUM_VIDEO_TYPE.VIDEO_1080;
        }
        return ENUM_VIDEO_TYPE.VIDEO_720;
    }

    /**
     * Returns -1 for null metadata, a missing "lutz-offset" key or a read failure, so callers
     * cannot tell these cases apart from a stored value of -1.
     */
    public static long lutOffsetOfVideoMetaData (MetaData data) {
        long fileOffset = -1;
        try {
            if (data == null) {
                return fileOffset;
            }
            if (data.containsKey ("lutz-offset")) {
                fileOffset = data.getLong ("lutz-offset");
            }
        } catch (Exception ex) {
            ex.printStackTrace ();
        }
        return fileOffset;
    }

    /**
     * True when the lut offset is anything but -1; a parse failure leaves -1 and gives false.
     */
    public static boolean videoContainsLut (String path) {
        long fileOffset = -1;
        MetaDataParser parser = null;

        try {
            parser = MetaDataParserFactory.create (path);
            MetaData data = parser.getMetaData ();
            fileOffset = lutOffsetOfVideoMetaData (data);
        } catch (Exception e) {
            e.printStackTrace ();
        } finally {
            if (parser != null) {
                parser.release ();
            }
        }
        return -1 != fileOffset;
    }

    /**
     * Uses Long.MIN_VALUE as the absent marker, so any present "lutz-offset", including -1 or 0,
     * gives true.
     */
    public static boolean videoContainsLut (MetaData data) {
        long fileOffset = Long.MIN_VALUE;
        if (data.containsKey ("lutz-offset")) {
            fileOffset = data.getLong ("lutz-offset");
        }
        return fileOffset != Long.MIN_VALUE;
    }


    /**
     * Opens its own parser, so callers that already hold one parse the file a second time.
     */
    public static boolean videoIsHEVCHWEncode (String videoPath) {
        boolean isHEVCHWEncode = false;

        MetaDataParser parser = null;
        String videoCodec = null;
        try {
            parser = MetaDataParserFactory.create (videoPath);
            MetaData data = parser.getMetaData ();
            if (data.containsKey ("video-codec")) {
                videoCodec = data.getString ("video-codec");
            }
        } catch (Exception e) {
            e.printStackTrace ();
        } finally {
            if (parser != null) {
                parser.release ();
            }
        }
        // Only an exact HEVC MIME type gives true; an empty, missing, AVC or other codec gives
        // false.
        if (!TextUtils.isEmpty (videoCodec) && !MediaFormat.MIMETYPE_VIDEO_AVC.equals (videoCodec)) {
            if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals (videoCodec)) {
                isHEVCHWEncode = true;
            }
        }
        return isHEVCHWEncode;
    }


    /**
     * The encoder bitrate is taken with a last argument of 1 for share quality; the originals use
     * 0.
     */
    public static double getEstimatedShareQualityVideoSize (int width, int height, int duration) {
        double encodeBitrate = VideoEncoderCore.getEstimatedVideoEncodeBitrate (width, height, 1);
        // The formula divides by 1000, 8 and 1024*1024, so a duration of 60000 with a bitrate of
        // 8000000 gives about 57.2.
        double videoSize = duration * encodeBitrate / 1000d / 8 / (1024 * 1024);
        return videoSize;
    }

    /**
     * Same arithmetic as the three-argument form, with the frame rate passed on to the bitrate
     * estimate.
     */
    public static double getEstimatedShareQualityVideoSize (int width, int height, int duration, float frameRate) {
        double encodeBitrate = VideoEncoderCore.getEstimatedVideoEncodeBitrate (width, height, frameRate, 1);
        double videoSize = duration * encodeBitrate / 1000d / 8 / (1024 * 1024);
        return videoSize;
    }

    /**
     * Same arithmetic as the share-quality estimate, but asks the encoder for the bitrate with 0
     * in place of 1.
     */
    public static double getEstimatedOriginalQualityVideoSize (int width, int height, int duration) {
        double encodeBitrate = VideoEncoderCore.getEstimatedVideoEncodeBitrate (width, height, 0);
        double videoSize = duration * encodeBitrate / 1000d / 8 / (1024 * 1024);
        return videoSize;
    }

    public static double getEstimatedOriginalQualityVideoSize (int width, int height, int duration, float frameRate) {
        double encodeBitrate = VideoEncoderCore.getEstimatedVideoEncodeBitrate (width, height, frameRate, 0);
        double videoSize = duration * encodeBitrate / 1000d / 8 / (1024 * 1024);
        return videoSize;
    }

    /**
     * Splits milliseconds into hours, remaining minutes and remaining seconds; 3725000 gives 1, 2
     * and 5 and shows "01:02:05", while 65000 has no hours and shows "01:05".
     */
    public static void setTimeToTextView (TextView textView, int milliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours (milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes (milliseconds) - TimeUnit.HOURS.toMinutes (hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds (milliseconds)
                - TimeUnit.MINUTES.toSeconds (TimeUnit.MILLISECONDS.toMinutes (milliseconds));
        if (hours == 0) {
            textView.setText (String.format ("%02d:%02d", minutes, seconds));
        } else {
            textView.setText (String.format ("%02d:%02d:%02d", hours, minutes, seconds));
        }
    }

    /**
     * Seconds are dropped: 3900 gives 1 hour and 5 minutes, written as "1", the hour string, "5"
     * and the minute string, while 59 gives "0" and the minute string.
     */
    public static String formatSecondTimeToString (int seconds) {
        String stringTime = "";
        long hours = TimeUnit.SECONDS.toHours (seconds);
        long minutes = TimeUnit.SECONDS.toMinutes (seconds) - TimeUnit.HOURS.toMinutes (hours);

        // Unit labels come from app resources, so the application instance must exist before this
        // is called.
        String hour = ElephantApp.getInstance ().getString (R.string.camera_storage_hour);
        String min = ElephantApp.getInstance ().getString (R.string.camera_storage_minute);
        if (hours == 0) {
            stringTime = String.format ("%d", minutes) + min;
        } else {
            stringTime = String.format ("%d", hours) + hour;
            stringTime = stringTime + String.format ("%d", minutes) + min;
        }
        return stringTime;
    }

    /**
     * This one-argument form always creates the parser synchronously on the calling thread.
     */
    private static MetaDataParser getParser (String path) {
        return getParser (path, true);
    }

    // Asynchronous creation gives up after 10 seconds and stops the worker thread
    private static MetaDataParser getParser (final String path, boolean sync) {
        MetaDataParser parser = null;
        if (sync) {
            parser = MetaDataParserFactory.create (path);
        } else {
            // Wrappers let the worker hand back the parser and whether it is still running, since
            // the anonymous runnable can only capture final references.
            final ObjWrapper<MetaDataParser> parserWrapper = new ObjWrapper<> ();
            final CountDownLatch latch = new CountDownLatch (1);
            final ObjWrapper<Boolean> statusWrapper = new ObjWrapper<> (true);
            final StopableThread stopableThread = new StopableThread (new Runnable () {
                @Override
                public void run () {
                    try {
                        parserWrapper.obj = MetaDataParserFactory.create (path);
                    } catch (Exception ex) {
                        ex.printStackTrace ();
                    }
                    // Cleared after the attempt whether or not creation threw, so a failed but
                    // finished worker is not stopped.
                    statusWrapper.obj = false;
                    latch.countDown ();
                }
            });
            stopableThread.start ();
            try {
                // The await result is ignored; the wrapper values decide what happens next.
                latch.await (10, TimeUnit.SECONDS);
                // The worker is stopped only when no parser exists and the worker has not reported
                // finishing, which is the timeout case.
                if (parserWrapper.obj == null && statusWrapper.obj) {
                    stopableThread.stopByThrow ();
                }
            } catch (InterruptedException | StopableThread.StopException e) {
                e.printStackTrace ();
                Log.e ("VideoUtil", "create parser failed !!");
            }
            // May be null after a timeout or a creation error; callers must check.
            parser = parserWrapper.obj;
        }
        return parser;
    }

    /**
     * Defaults to asynchronous parser creation with the timeout, unlike getValidVideoInfo and
     * isValidVideo, which create synchronously.
     */
    public static VideoInfo getVideoInfo (String path) {
        return getVideoInfo (path, false);
    }

    /**
     * Returns null when no parser could be created or parsing failed; otherwise the info carries
     * the given path, and the parser is released either way.
     */
    public static VideoInfo getVideoInfo (String path, boolean sync) {
        MetaDataParser parser = null;
        try {
            parser = getParser (path, sync);
            if (parser == null) {
                return null;
            }
            VideoInfo info = getVideoInfo (parser);
            if (info != null) info.path = path;
            return info;
        } finally {
            if (parser != null) {
                parser.release ();
            }
        }
    }

    /**
     * Adds to the given list in place; when the list is null a new local list is made, and
     * anything added to it does not reach the caller.
     */
    private static void getValidPanoramaVideoInfoList (File root, List<VideoInfo> videoList, boolean recursion) {
        if (videoList == null) {
            videoList = new ArrayList<> ();
        }
        if (root == null || !root.exists ()) {
            return;
        }

        if (root.isFile ()) {
            String absPath = root.getAbsolutePath ();
            //避免可能存在的多次扫描导致添加重复无效的Media数据
            for (VideoInfo videoInfo : videoList) {
                if (videoInfo != null && Util.isNotEmpty (videoInfo.path) && Util.isAllNotEmptyAndEquals (videoInfo.path, absPath)) {
                    return;
                }
            }


            VideoInfo info = getValidVideoInfo (absPath);
            // The float ratio must be exactly 2, so 3840x1920 is kept while 3840x1921 is skipped.
            if (info != null && info.w > 0 && info.h > 0 && (float)info.w/info.h == 2) {

                String cachePath = MVThumbnailDiskCache.sharedInstance ().getThumbnailDiskPath (absPath);
                // Falls back only when the cached thumbnail file is not valid; MadV clips that are
                // not montage ask the cache again with capture resolution, others use MediaStore,
                // which can yield null.
                if (Util.isNotValidFile (cachePath)) {
                    if (info.isMadV && !info.isMontage) {
                        cachePath = MVThumbnailDiskCache.sharedInstance ().getThumbnailDiskPath (absPath, 1, true, info.videoCaptureResolution);
                    } else {
                        cachePath = getVideoThumbnailFromMediaStore (absPath);
                    }
                }

                info.thumbPath = cachePath;
                // The file modification time is the date later used for sorting.
                info.date = new Date (root.lastModified ());
                videoList.add (info);
                Log.e ("VideoUtil", String.format ("total =-> %s, path =-> %s", videoList.size (), absPath));
            }
        } else if (root.isDirectory ()) {
            File[] children = root.listFiles ();
            if (children != null) {
                for (File file : children) {
                    // When recursion is off, subdirectories of the starting directory are skipped,
                    // so only its direct files are scanned.
                    if (FilesUtils.isDir (file) && !recursion) {
                        continue;
                    }
                    // Children are always visited with recursion on, so a subdirectory that is
                    // entered is scanned to any depth.
                    getValidPanoramaVideoInfoList (file, videoList, true);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty input list, otherwise a list that may be empty.
     */
    public static List<VideoInfo> getValidPanoramaVideoInfoList (List<File> fileList, boolean recursion, boolean ascendOrderByTime) {
        List<VideoInfo> videoList = null;
        if (Util.isEmpty (fileList))
            return videoList;

        videoList = new ArrayList<> ();
        for (File file : fileList) {
            getValidPanoramaVideoInfoList (file, videoList, recursion);
        }
        if (ascendOrderByTime && Util.isNotEmpty (videoList)) {
            // Sorts oldest first by date; comparing with a null entry or null date returns 0,
            // leaving such entries unordered relative to others.
            Collections.sort (videoList, new Comparator<VideoInfo> () {
                @Override
                public int compare (VideoInfo pre, VideoInfo next) {
                    if (pre == null || next == null || pre.date == null || next.date == null)
                        return 0;
                    long loffset = pre.date.getTime () - next.date.getTime ();
                    return loffset > 0 ? 1 : loffset < 0 ? -1 : 0;
                }
            });
        }
        return videoList;
    }

    /**
     * Wraps one root in a single-element list and reuses the list form.
     */
    public static List<VideoInfo> getValidPanoramaVideoInfoList (final File root, boolean recursion, boolean ascendOrderByTime) {
        return getValidPanoramaVideoInfoList (Collections.singletonList (root), recursion, ascendOrderByTime);
    }

    /**
     * True only when the metadata has both "is-MadV" and "lutz-offset" and the offset is exactly
     * 0.
     */
    public static boolean isStitched (MetaData data) {
        boolean result = false;
        if (data.containsKey ("is-MadV") && data.containsKey ("lutz-offset")) {
            result = data.getLong ("lutz-offset") == 0;
        }
        return result;
    }

    /**
     * An exception from creating the parser reaches the caller; once created, the parser is
     * released in finally even if reading fails.
     */
    public static int getVideoCaptureResolution (String path) {
        int captureRes = 0;
        MetaDataParser parser = MetaDataParserFactory.create (path);
        if (parser != null) {
            try {
                MetaData metaData = parser.getMetaData ();
                captureRes = MediaPlayer.getVideoCaptureResolutionFromMetaData (metaData);
            } finally {
                parser.release ();
            }
        }
        return captureRes;
    }

    /**
     * Fills a new info from whichever keys are present; any exception during reading discards the
     * partial result and returns null.
     */
    private static VideoInfo getVideoInfo (MetaDataParser parser) {
        if (parser == null) {
            return null;
        }

        try {
            VideoInfo info = new VideoInfo ();
            MetaData data = parser.getMetaData ();
            if (data.containsKey ("dura")) {
                info.duration = (int) data.getLong ("dura");
                // The stored duration is divided by 1000 before formatting, so 125000 is formatted
                // as 125.
                info.time = TimeUtil.secToTime (info.duration / 1000);
            }
            if (data.containsKey ("widt")) {
                info.w = data.getInteger ("widt");
            }
            if (data.containsKey ("heig")) {
                info.h = data.getInteger ("heig");
            }

            if (data.containsKey ("is-MadV")) {
                info.isMadV = true;
                // Montage is set when the lut offset is 0 or less, which includes a missing offset
                // read as -1.
                info.isMontage = lutOffsetOfVideoMetaData (data) <= 0L;
            }
            
            if(data.containsKey("frmR")){
                info.fps = data.getFloat("frmR");
            }

            info.videoCaptureResolution = MediaPlayer.getVideoCaptureResolutionFromMetaData (data);
            // Read without a key check; the text fields below are filled only for a positive size
            // and a non-null buffer.
            int caifSize = data.getInteger ("caif-size");
            if (caifSize > 0) {
                byte[] caifBuf = data.getByteBuffer ("caif-data");
                if (caifBuf != null) {
                    String createTime;
                    byte[] tmpBuf = new byte[16];
                    // Creation time is taken from bytes 0 to 15 of the buffer, and the device
                    // model below from bytes 48 to 63; both are decoded with the platform default
                    // charset.
                    System.arraycopy (caifBuf, 0, tmpBuf, 0, tmpBuf.length);
                    createTime = new String (tmpBuf);

                    String deviceModel;
                    tmpBuf = new byte[16];
                    System.arraycopy (caifBuf, 16 + 16 + 16, tmpBuf, 0, tmpBuf.length);
                    deviceModel = new String (tmpBuf);

                    //need trim zero ... step
                    info.deviceModel = Util.trimZero (deviceModel);
                    info.createTime = Util.trimZero (createTime);
                }
            }

            if (data.containsKey ("gpsx-size")) {
                int gpsSize = data.getInteger ("gpsx-size");
                if (gpsSize > 0) {
                    byte[] gpsBuf = data.getByteBuffer ("gpsx-data");
                    if (gpsBuf != null) {
                        // Each GPS field is 24 bytes of value, with fields 26 bytes apart:
                        // latitude at offset 6 with its hemisphere char at 4, longitude at 32 with
                        // its char at 30, altitude at 58 with no char.
                        byte[] tmpBuf = new byte[24];
                        System.arraycopy (gpsBuf, 6, tmpBuf, 0, tmpBuf.length);
                        info.latitude = adjustBySymbol (LocationHelper.convertToFloat (tmpBuf), Util.byteArrayToChar (gpsBuf, 4, false));

                        tmpBuf = new byte[24];
                        System.arraycopy (gpsBuf, 6 + 26, tmpBuf, 0, tmpBuf.length);
                        info.longitude = adjustBySymbol (LocationHelper.convertToFloat (tmpBuf), Util.byteArrayToChar (gpsBuf, 30, false));

                        tmpBuf = new byte[24];
                        System.arraycopy (gpsBuf, 6 + 26 + 26, tmpBuf, 0, tmpBuf.length);
                        info.altitude = LocationHelper.convertToFloatFromDividedByte (tmpBuf, 0);
                    }
                }
            }
            // The type is derived from the parsed width, so a missing "widt" leaves width 0 and
            // gives VIDEO_720.
            info.videoType = getVideoType (info.w);
            return info;
        } catch (Exception ex) {
            ex.printStackTrace ();
            return null;
        }
    }

    /**
     * 'w' or 's' in either case forces the value negative, 'e' or 'n' forces it positive, and any
     * other char leaves it as is; 31.2 with 'S' becomes -31.2.
     */
    private static double adjustBySymbol (double ori, char symbol) {
        if (symbol == 'w' || symbol == 'W' || symbol == 's' || symbol == 'S') {
            if (ori > 0) {
                ori = -ori;
            }
        } else if (symbol == 'e' || symbol == 'E' || symbol == 'n' || symbol == 'N') {
            if (ori < 0) {
                ori = -ori;
            }
        }
        return ori;
    }

    /**
     * Prefers the MediaStore thumbnail file; when none exists, a frame is grabbed from the video
     * itself, which can still give null.
     */
    public static Bitmap getVideoThumbnail (String videoPath) {
        String cachePath = getVideoThumbnailFromMediaStore (videoPath);
        Bitmap bitmap;
        if (Util.isValidFile (cachePath)) {
            bitmap = BitmapFactory.decodeFile (cachePath);
        } else {
            bitmap = getVideoThumbnailBitmapFromOrigin (videoPath);
        }
        return bitmap;
    }
    /* 获取视频文件截图
     * @param uri 视频文件的路径
     * @return Bitmap 返回获取的Bitmap
     */

    public static Bitmap getVideoThumbnailBitmapFromOrigin (String uri) {
        // Returns null if the source cannot be opened or no frame is found.
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever ();
        try {
            retriever.setDataSource (uri);

            long offset = 0;
            // Tries up to 10 positions 20000 microseconds apart, so 0 through 180000, and keeps
            // the first frame that decodes.
            for (int i = 0; i < 10; i++) {
                bitmap = retriever.getFrameAtTime (offset);
                if (bitmap != null) {
                    break;
                } else {
                    offset += 20000;
                }
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace ();
        } catch (Exception ex) {
            ex.printStackTrace ();
        } finally {
            try {
                retriever.release ();
            } catch (RuntimeException | java.io.IOException ex) {
                ex.printStackTrace ();
            }
        }
        return bitmap;
    }


    /**
     * Uses the application instance as the context.
     */
    public static String getVideoThumbnailFromMediaStore (String videoPath) {
        return getVideoThumbnailFromMediaStore (ElephantApp.getInstance (), videoPath);
    }

    /**
     * Two lookups: first the video row id by its DATA path, then the thumbnail path by that id; a
     * miss at either step returns null.
     */
    public static String getVideoThumbnailFromMediaStore (Context context, String videoPath) {
        String cachePath = null;
        ContentResolver cr = context.getContentResolver ();
        Cursor mediaCursor = null;
        Cursor thumbnailCursor = null;
        try {
            mediaCursor = cr.query (MediaStore.Video.Media.EXTERNAL_CONTENT_URI, sVideoProjection, MediaStore.Video.Media.DATA + " =? ", new String[]{
                    videoPath
            }, null);
            if (mediaCursor != null && mediaCursor.moveToFirst ()) {
                int indexID = mediaCursor.getColumnIndex (BaseColumns._ID);
                if (indexID > -1) {
                    final int id = mediaCursor.getInt (indexID);

                    thumbnailCursor = cr.query (MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, sVideoThumbProjection, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{
                            String.valueOf (id)
                    }, null);

                    if (thumbnailCursor != null && thumbnailCursor.moveToFirst ()) {
                        int indexData = thumbnailCursor.getColumnIndex (MediaStore.Video.Thumbnails.DATA);
                        if (indexData > -1) {
                            cachePath = thumbnailCursor.getString (indexData);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace ();
        } finally {
            // Both cursors are closed in finally, whether or not the queries succeeded.
            FilesUtils.close (thumbnailCursor);
            FilesUtils.close (mediaCursor);
        }
        return cachePath;
    }

    /**
     * Delegates with filter id 0.
     */
    public static Bitmap getLocalMediaThumbnail (String videoPath, boolean isVideo, boolean isStitch, int videoCaptureResolution) {
        return getLocalMediaThumbnail (videoPath, isVideo, isStitch, 0, videoCaptureResolution);
    }

    public static Bitmap getLocalMediaOriginalThumbnail (MVMedia media) {

        if (media == null) return null;

        String path = media.getLocalPath ();
        // Media type 1 is treated as video; every other type is decoded as an image.
        boolean isVideo = media.getMediaType () == 1;
        return getLocalMediaOriginalThumbnail (path, isVideo);
    }

    /**
     * Returns null when the path is not a valid file; images are decoded with 360 and 360 as the
     * minimum width and height.
     */
    public static Bitmap getLocalMediaOriginalThumbnail (String path, boolean isVideo) {
        boolean pathOk = !Util.isNotValidFile (path);
        if (!pathOk) {
            return null;
        }
        Bitmap bitmap;
        if (isVideo) {
            bitmap = VideoUtil.getVideoThumbnail (path);
        } else {
            bitmap = ImageUtil.getBitmapWithMinWidthAndHeight (path, 360, 360);
        }
        return bitmap;
    }

    /**
     * Loads the unrendered thumbnail, then renders it; the source bitmap is recycled after
     * rendering, so callers only get the rendered one.
     */
    public static Bitmap getLocalMediaThumbnail (String videoPath, boolean isVideo, boolean isStitch, int filterID, int videoCaptureResolution) {
        Bitmap thumbnail = getLocalMediaOriginalThumbnail (videoPath, isVideo);
        if (thumbnail == null) {
            return null;
        }

        int w = thumbnail.getWidth ();
        int h = thumbnail.getHeight ();

        if (isVideo) {
            int tgtW = w;
            int tgtH = h;
            // Videos wider than 720 are scaled to width 720 keeping the aspect ratio, so 1920x960
            // becomes 720x360.
            if (w > 720) {
                tgtW = 720;
                tgtH = (int) (h * (float) tgtW / w);
            }
            Bitmap finalThumbnail = MVMediaManagerImpl.renderBitmap (thumbnail, tgtW, tgtH, isStitch, videoPath, null, filterID, null, 0, videoCaptureResolution);
            Util.recycle (thumbnail);
            thumbnail = finalThumbnail;
        } else {
            // Images are rendered only when a filter is set; otherwise the decoded bitmap is
            // returned unchanged.
            if (filterID > 0) {
                Bitmap finalThumbnail = MVMediaManagerImpl.renderBitmap (thumbnail, w, h, isStitch, videoPath, null, filterID, null, 0, videoCaptureResolution);
                Util.recycle (thumbnail);
                thumbnail = finalThumbnail;
            }
        }
        return thumbnail;
    }

    public static Bitmap getLocalMediaThumbnail (MVMedia media) {
        if (media == null) {
            return null;
        }

        String path = media.getLocalPath ();
        boolean isVideo = media.getMediaType () == 1;
        int filterID = media.getFilterID ();
        int videoCaptureResolution = media.getVideoCaptureResolution ();
        // Passes the inverse of the media's stitched flag as the isStitch argument.
        return getLocalMediaThumbnail (path, isVideo, !media.getIsStitched (), filterID, videoCaptureResolution);
    }


    /**
     * Returns null unless the path passes the video check, the parser opens synchronously, "dura"
     * exists, an HEVC file has both hardware encode and decode support, both sizes are positive
     * and, on decoders limited to 1080, the width is at most 1920.
     */
    public static VideoInfo getValidVideoInfo (String path) {
        if (!Util.isValidVideo (path)) {
            return null;
        }

        MetaDataParser parser = null;
        try {

            parser = getParser (path);
            if (parser == null) {
                return null;
            }
            MetaData data = parser.getMetaData ();

            if (!data.containsKey ("dura")) {
                return null;
            }

            if (videoIsHEVCHWEncode(path) && (!PlatformUtils.isHEVCHWEncodeSupported() || !PlatformUtils.isHEVCHWDecodeSupported())){
                return null;
            }

            // These reads have no key check; a failure is caught below and gives null.
            int w = data.getInteger ("widt");
            int h = data.getInteger ("heig");
            if (w <= 0 || h <= 0) {
                return null;
            }
            if (PlatformUtils.isVideoDecodeLimitedTo1080()){
                if (w > 1920) {
                    return null;
                }
            }

            VideoInfo info = getVideoInfo (parser);
            if (info != null) info.path = path;
            return info;
        } catch (Exception ex) {
            ex.printStackTrace ();
            return null;
        } finally {
            if (parser != null) {
                parser.release ();
            }
        }
    }


    /**
     * Stricter than getValidVideoInfo: the metadata must also have "is-MadV" and a panoramic size,
     * and any Throwable gives false.
     */
    public static boolean isValidVideo (String path) {
        if (!Util.isValidVideo (path)) {
            return false;
        }
        boolean valid = true;
        MetaDataParser parser = null;
        try {
            parser = getParser (path, true);
            if (parser == null) {
                return false;
            }
            MetaData data = parser.getMetaData ();
            boolean isMadV = data.containsKey ("is-MadV");
            if (!isMadV) {
                return false;
            }

            if (!data.containsKey ("dura")) {
                return false;
            }

            if (videoIsHEVCHWEncode(path) && (!PlatformUtils.isHEVCHWEncodeSupported() || !PlatformUtils.isHEVCHWDecodeSupported())){
                return false;
            }

            int w = data.getInteger ("widt");
            int h = data.getInteger ("heig");
            if (w <= 0 || h <= 0) {
                return false;
            }
            // Integer division decides the ratio: up to 3840x1920 at ratio 2, or up to 2048x512 at
            // ratio 4, passes; 2048x1024 passes, and so does 3841x1920, whose quotient is still 2.
            if ((w / h != 2 || w > 3840 || h > 1920) &&
                    (w / h != 4 || w > 2048 || h > 512)) {
                return false;
            }

            if (PlatformUtils.isVideoDecodeLimitedTo1080()){
                if (w > 1920) {
                    return false;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace ();
            return false;
        } finally {
            if (parser != null) {
                parser.release ();
            }
        }
        return valid;
    }

    /**
     * Exact string match only; a null or differently formatted string gives false.
     */
    public static boolean isSuperHighResolution (String resolution) {
        if (resolution == null) {
            return false;
        }
        if ("3456x1728".equals (resolution) || "3840x1920".equals (resolution)) {
            return true;
        }
        return false;
    }

    /**
     * Exact string match only, like the other resolution checks.
     */
    public static boolean isHighResolution (String resolution) {
        if (resolution == null) {
            return false;
        }
        if ("2304x1152".equals (resolution) || "1920x960".equals (resolution)) {
            return true;
        }
        return false;
    }

    /**
     * Exact string match only, like the other resolution checks.
     */
    public static boolean isnFluentResolution (String resolution) {
        if (resolution == null) {
            return false;
        }
        if ("1440x720".equals (resolution) || "736x368".equals (resolution)) {
            return true;
        }
        return false;
    }

}
