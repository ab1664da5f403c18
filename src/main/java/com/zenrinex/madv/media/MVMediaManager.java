package com.zenrinex.madv.media;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.List;

/**
 * The media catalogue: the files on the connected camera, the phone album (downloads and
 * imports), the samples of the backend, and the downloads from the camera. Listener callbacks
 * arrive on the UI thread.
 */
public abstract class MVMediaManager {

    public static MVMediaManager sharedInstance() {
        return MVMediaManagerImpl.sharedInstance();
    }

    /**
     * The media on the connected camera, or null while the list is not loaded yet (a reload then
     * starts and ends in didCameraMediasReloaded). forceRefresh drops the loaded list first.
     */
    public abstract List<MVMedia> getCameraMedias(boolean forceRefresh);

    /**
     * Same for a camera that shows its card as a disk of the phone; null when there is none.
     */
    public abstract List<MVMedia> getCameraMediasOnUDiskMode(boolean forceRefresh);

    /**
     * The album: downloaded and imported media whose file is there, newest first. reload reads
     * the records again and tells the listeners (didLocalMediasReloaded).
     */
    public abstract List<MVMedia> getLocalMedias(boolean reload);

    public abstract List<MVMedia> getSampleMedias();

    public abstract void addSampleMedias(List<MVMedia> medias);

    /**
     * Media queued, downloading, stopped or failed.
     */
    public abstract List<MVMedia> getMediasInDownloader();

    /**
     * Bytes left for the album once the running downloads are done.
     */
    public abstract long getAvailableSpace();

    /**
     * The cached thumbnail, or null; a missing one is fetched and reported by
     * didFetchThumbnailImage (and didFetchRecentMediaThumbnail for the camera's last shot).
     */
    public abstract Bitmap getThumbnailImageAsync(MVMedia media);

    /**
     * The path of the cached thumbnail file, or null; a missing one is fetched as above.
     */
    public abstract String getThumbnailLocalPathAsync(MVMedia media);

    /**
     * Adds the file at path to the album and returns its record. date null takes the file's
     * time; notify tells the listeners (didLocalMediasReloaded); alwaysCreate makes a new record
     * even when one of this path exists.
     */
    public abstract MVMedia importMedia(String path, Date date, boolean isVideo, boolean notify, boolean alwaysCreate);

    public abstract void importMedias(List<String> paths, boolean isVideo);

    /**
     * The record of this camera file (a new one, not saved, when there is none); fetchInfo asks
     * the camera for its info (didFetchMediaInfo).
     */
    public abstract MVMedia obtainCameraMedia(String cameraUUID, String remotePath, boolean fetchInfo);

    /**
     * Deletes the files on the camera one after the other, in the background; each result is
     * posted as event DELETE_CAMERA_MEDIA with a MVMediaManagerImpl.DeleteResult.
     */
    public abstract void deleteCameraMedias(List<MVMedia> medias);

    /**
     * Deletes the local files; event DELETE_DOWNLOADED_MEDIA_FROM_BG for a camera file's copy,
     * DELETE_SAMPLE_MEDIA for a sample.
     */
    public abstract void deleteLocalMedias(List<MVMedia> medias);

    public abstract void startDownloadingByHttp(MVMedia media);

    /**
     * skipIfDownloaded reports status 4 at once for a file already in the album; a
     * MediaDownloadStatusListener passed as listener is added.
     */
    public abstract void startDownloadingByHttp(MVMedia media, boolean skipIfDownloaded, Object listener);

    public abstract void startDownloadingByHttp(List<MVMedia> medias);

    public abstract void stopDownloadingByHttp(MVMedia media);

    public abstract void stopDownloadingByHttp(List<MVMedia> medias);

    /**
     * Cancels the downloads and deletes what they had written.
     */
    public abstract void removeDownloadingByHttp(List<MVMedia> medias);

    public abstract void startDownloadSample(MVMedia media);

    public abstract void addMediaDataSourceListener(MediaDataSourceListener listener);

    public abstract void removeMediaDataSourceListener(MediaDataSourceListener listener);

    public abstract void addMediaDownloadStatusListener(MediaDownloadStatusListener listener);

    public abstract void removeMediaDownloadStatusListener(MediaDownloadStatusListener listener);

    public interface MediaDataSourceListener {
        /**
         * replacingOnly: the medias replace equal ones of the list shown; else they are the list.
         */
        void didCameraMediasReloaded(List<MVMedia> medias, boolean replacingOnly);

        void didLocalMediasReloaded(List<MVMedia> medias, boolean replacingOnly);

        void didFetchThumbnailImage(MVMedia media, Bitmap image);

        void didFetchRecentMediaThumbnail(MVMedia media, Bitmap image);

        /**
         * errorCode 0 = the duration and capture resolution of media are set.
         */
        void didFetchMediaInfo(MVMedia media, int errorCode);
    }

    public interface MediaDownloadStatusListener {
        /**
         * errorCode 2 = no such file on the camera, 8 = camera busy.
         */
        void didDownloadStatusChange(MVMedia media, int downloadStatus, int errorCode);

        void didDownloadProgressChange(MVMedia media, long downloadedBytes, long totalBytes);
    }
}
