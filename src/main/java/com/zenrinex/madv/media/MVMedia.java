package com.zenrinex.madv.media;

import bootstrap.appContainer.AppConst;
import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.connection.AMBARequest;
import com.zenrinex.madv.utils.MD5Util;

import foundation.activeandroid.Model;
import foundation.activeandroid.annotation.Column;
import foundation.activeandroid.annotation.Table;
import foundation.activeandroid.query.From;
import foundation.activeandroid.query.Select;

import java.util.Date;
import java.util.List;

import module.CustomMessageConstant;
import module.home.activity.ExportVideoActivity;
import module.imagepicker.utils.MVBitmapCache;

import uikit.component.EventHelper;
import uikit.component.Util;

/**
 * One media file: a file on the camera (cameraUUID + remotePath), its copy in the phone album
 * (localPath), a file imported from the phone, or a sample from the backend (cameraUUID
 * AppConst.SAMPLE_CAMERA_UUID, remotePath its URL). A camera file keeps one row; downloading it
 * fills in localPath on that row.
 *
 * Download status: 0 none, 1 queued, 2 downloading, 3 stopped, 4 done, 5 failed.
 */
@Table(name = "MVMedia")
public class MVMedia extends Model {
    private static final long serialVersionUID = 1L;

    /** Suffix of the full-size file of a video the camera records twice. */
    public static final String AAFileType = "AA.MP4";
    /** Suffix of the smaller copy (at most 1080 lines) of the same video. */
    public static final String ABFileType = "AB.MP4";

    public static final int STATUS_NONE = 0;
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_STOPPED = 3;
    public static final int STATUS_DONE = 4;
    public static final int STATUS_FAILED = 5;

    /** Camera storage root as the camera names its files. */
    private static final String CAMERA_SD_ROOT = "/tmp/SD0";

    @Column(name = "CameraUUID")
    private String cameraUUID;
    @Column(name = "RemotePath")
    private String remotePath;
    @Column(name = "LocalPath")
    private String localPath;
    @Column(name = "ThumbnailImagePath")
    private String thumbnailImagePath;
    @Column(name = "Title")
    private String title;
    @Column(name = "MediaType")
    private int mediaType;
    @Column(name = "Size")
    private long size;
    @Column(name = "DownloadedSize")
    private long downloadedSize;
    @Column(name = "DownloadStatus")
    private int downloadStatus;
    @Column(name = "CreateDate")
    private Date createDate;
    @Column(name = "ModifyDate")
    private Date modifyDate;
    @Column(name = "VideoDuration")
    private int videoDuration;
    @Column(name = "VideoCaptureResolution")
    private int videoCaptureResolution;
    @Column(name = "FilterID")
    private int filterID;
    @Column(name = "IsStitched")
    private boolean isStitched;

    public static MVMedia create() {
        MVMedia media = new MVMedia();
        media.createDate = new Date();
        media.modifyDate = media.createDate;
        return media;
    }

    /**
     * A camera path such as /tmp/SD0/DCIM/100MEDIA/x.MP4 as the camera's HTTP server serves it
     * (http://host:port/DCIM/100MEDIA/x.MP4). A path that is already a URL (samples) is returned
     * as it is.
     */
    public static String getHttpPathFromRemotePath(String remotePath) {
        if (remotePath == null || remotePath.contains("://")) {
            return remotePath;
        }
        String path = remotePath.startsWith(CAMERA_SD_ROOT + "/") ? remotePath.substring(CAMERA_SD_ROOT.length()) : remotePath;
        return "http://" + AMBARequest.CAMERA_HOST + ":" + AMBARequest.HTTP_PORT + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * The same camera path on the camera's card when the camera shows it as a disk of the phone,
     * or null when no such disk is there.
     */
    public static String getUDiskPathFromRemotePath(String remotePath) {
        String root = AppStorageManager.getSecondaryStoragePath();
        if (root == null || remotePath == null || !remotePath.startsWith(CAMERA_SD_ROOT + "/")) {
            return null;
        }
        return root + remotePath.substring(CAMERA_SD_ROOT.length());
    }

    /**
     * Saved rows matching every argument that is not null, oldest first.
     */
    public static List<MVMedia> querySavedMedias(String cameraUUID, String remotePath, String localPath) {
        From from = new Select().from(MVMedia.class);
        if (cameraUUID != null) {
            from.where("CameraUUID = ?", cameraUUID);
        }
        if (remotePath != null) {
            from.where("RemotePath = ?", remotePath);
        }
        if (localPath != null) {
            from.where("LocalPath = ?", localPath);
        }
        return from.orderBy("Id ASC").execute();
    }

    public static List<MVMedia> querySampleMedias() {
        return querySavedMedias(AppConst.SAMPLE_CAMERA_UUID, null, null);
    }

    /**
     * The saved row of the same remote file whose download finished and whose file is still
     * there, or null.
     */
    public static MVMedia obtainDownloadedMedia(MVMedia media) {
        if (media == null || Util.isEmpty(media.remotePath)) {
            return null;
        }
        for (MVMedia saved : querySavedMedias(media.cameraUUID, media.remotePath, null)) {
            if (isDownloaded(saved)) {
                return saved;
            }
        }
        return null;
    }

    public static boolean isDownloaded(MVMedia media) {
        return media != null && media.downloadStatus == STATUS_DONE && Util.isValidFile(media.localPath);
    }

    public static boolean isSample(MVMedia media) {
        return media != null && AppConst.SAMPLE_CAMERA_UUID.equals(media.cameraUUID);
    }

    /**
     * Capture resolutions 7, 8 and 9 are the 120 fps ones.
     */
    public static boolean is120Fps(MVMedia media) {
        return media != null && media.mediaType == 1
                && media.videoCaptureResolution >= 7 && media.videoCaptureResolution <= 9;
    }

    /**
     * A name for this media usable as a file name and cache key: the camera file for camera
     * media and samples, the local file for everything else.
     */
    public String storageKey() {
        if (Util.isNotEmpty(remotePath)) {
            return MD5Util.getMD5ForString(cameraUUID + "@" + remotePath);
        }
        return MD5Util.getMD5ForString(String.valueOf(localPath));
    }

    /**
     * Same camera file (or sample), or for media without a remote file the same local file.
     */
    public boolean isEqualRemoteMedia(MVMedia other) {
        return other != null && storageKey().equals(other.storageKey());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MVMedia && isEqualRemoteMedia((MVMedia) o);
    }

    @Override
    public int hashCode() {
        return storageKey().hashCode();
    }

    /**
     * Queued or downloading: such media can be neither selected nor downloaded again.
     */
    public boolean isInProcessing() {
        return downloadStatus == STATUS_QUEUED || downloadStatus == STATUS_DOWNLOADING;
    }

    public MVMedia obtainDownloadedOrThisMedia() {
        MVMedia downloaded = obtainDownloadedMedia(this);
        return downloaded != null ? downloaded : this;
    }

    /**
     * Called when the export of this (unstitched) video at oriPath wrote the stitched outPath. The
     * stitched file takes the place of the original in the album: the screens point the records of
     * oriPath at it on event STITCHING_COMPLETED with the StitchResult. Returns the path of the
     * exported file, or null when there is none.
     */
    public String updateAfterExportCompleted(String oriPath, String outPath) {
        if (Util.isNotValidFile(outPath)) {
            return null;
        }
        ExportVideoActivity.StitchResult result = new ExportVideoActivity.StitchResult();
        result.oriPath = oriPath;
        result.stitchedPath = outPath;
        EventHelper.post(CustomMessageConstant.STITCHING_COMPLETED, result);
        return outPath;
    }

    public String getFileNameFromLocalPath() {
        return fileName(localPath);
    }

    public String getFileNameFromRemotePath() {
        return fileName(remotePath);
    }

    private static String fileName(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The snapshot taken of this media in the player if there is one, else its thumbnail.
     */
    public String getSnapshotOrThumbnailPath() {
        MVBitmapCache cache = MVBitmapCache.sharedInstance();
        String snapshot = cache == null ? null : cache.getThumbnailLocalPath(MVBitmapCache.snapshotKey(storageKey()));
        return Util.isValidFile(snapshot) ? snapshot : thumbnailImagePath;
    }

    public String getCameraUUID() {
        return cameraUUID;
    }

    public void setCameraUUID(String cameraUUID) {
        this.cameraUUID = cameraUUID;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getThumbnailImagePath() {
        return thumbnailImagePath;
    }

    public void setThumbnailImagePath(String thumbnailImagePath) {
        this.thumbnailImagePath = thumbnailImagePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public int getVideoCaptureResolution() {
        return videoCaptureResolution;
    }

    public void setVideoCaptureResolution(int videoCaptureResolution) {
        this.videoCaptureResolution = videoCaptureResolution;
    }

    public int getFilterID() {
        return filterID;
    }

    public void setFilterID(int filterID) {
        this.filterID = filterID;
    }

    public boolean getIsStitched() {
        return isStitched;
    }

    public void setIsStitched(boolean isStitched) {
        this.isStitched = isStitched;
    }

    /**
     * Keeps the modify date current.
     */
    @Override
    public Long save() {
        modifyDate = new Date();
        if (createDate == null) {
            createDate = modifyDate;
        }
        return super.save();
    }

    @Override
    public String toString() {
        return "MVMedia{" + cameraUUID + ", " + remotePath + ", " + localPath + ", status " + downloadStatus + "}";
    }
}
