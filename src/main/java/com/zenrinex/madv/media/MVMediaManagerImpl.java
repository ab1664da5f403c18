/*
 * Implements the media catalogue as a lazily created singleton. Under its own monitor it keeps the
 * camera listing, the album list, the samples, the media known to the downloader and the thumbnail
 * keys being fetched. Camera listings are requested through MVCameraClient and turned into MVMedia
 * rows on a background task, while connect, disconnect and end-of-shooting callbacks reset or
 * extend that list. Downloads go through DLProxy with one DownloadListener per media, whose
 * callbacks funnel into setStatus; setStatus saves the row, keeps the downloader list and album
 * cache in step, and posts the change. Static render helpers stitch, turn and filter images on a
 * private offscreen EGL context.
 */
package com.zenrinex.madv.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.ElephantApp;

import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.exiv2.MadvEXIFExtension;
import com.zenrinex.exiv2.MadvExiv2;
import com.zenrinex.glrenderer.GLFilterCache;
import com.zenrinex.glrenderer.GLRenderTexture;
import com.zenrinex.glrenderer.MadvGLRenderer;
import com.zenrinex.glrenderer.PanoCameraController;
import com.zenrinex.glrenderer.Vec2f;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.common.MVThumbnailDiskCache;
import com.zenrinex.madv.connection.AMBARequest;
import com.zenrinex.madv.connection.AMBAResponse;
import com.zenrinex.madv.connection.DATAConnectManager;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.StateListenerAdapter;
import com.zenrinex.madv.connection.ambaresponse.AMBAGetMediaInfoResponse;
import com.zenrinex.madv.connection.ambaresponse.AMBAListResponse;
import com.zenrinex.madv.gles.EglCore;
import com.zenrinex.madv.gles.GlUtil;
import com.zenrinex.madv.gles.MadvTextureRenderer;
import com.zenrinex.madv.model.MVCameraDevice;

import foundation.activeandroid.query.Select;
import foundation.activeandroid.util.Log;
import foundation.downloader.fresh.DLProxy;
import foundation.downloader.fresh.DLProxyListener;
import foundation.downloader.fresh.DLTask;
import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import module.CustomMessageConstant;
import module.imagepicker.utils.MVBitmapCache;
import module.mediaeditor.utils.VideoUtil;

import uikit.component.EventHelper;
import uikit.component.Util;

public class MVMediaManagerImpl extends MVMediaManager {

    private static final String TAG = "MVMediaManagerImpl";

    /** Where the camera keeps its media. */
    private static final String CAMERA_MEDIA_FOLDER = "/tmp/SD0/DCIM";
    /** Date format of the camera's listing. */
    private static final String CAMERA_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Longest wait in deleteCameraFile for the camera's reply to one delete; a file whose reply
     * does not arrive in time counts as not deleted.
     */
    private static final long CAMERA_REPLY_WAIT_SECONDS = 30;
    /** didDownloadStatusChange error codes. */
    private static final int ERROR_NO_SUCH_REMOTE_FILE = 2;
    /**
     * Sent with the current status when a download is started while the camera is recording video.
     */
    private static final int ERROR_CAMERA_BUSY = 8;

    /**
     * Created by the first sharedInstance call, whose constructor registers the camera listener
     * and reads unfinished downloads from the database.
     */
    private static MVMediaManagerImpl sInstance;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized MVMediaManagerImpl sharedInstance() {
        if (sInstance == null) {
            sInstance = new MVMediaManagerImpl();
        }
        return sInstance;
    }

    /**
     * Result of deleting one camera file, posted as event DELETE_CAMERA_MEDIA. index counts from 0
     * up to total - 1; breakThis means the remaining files were not tried (the camera went away).
     */
    public static class DeleteResult {
        public boolean success;
        public MVMedia media;
        public int index;
        public int total;
        public boolean breakThis;
    }

    /**
     * Main-looper handler through which every listener callback and progress report is delivered.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists let the UI thread iterate the listeners while other threads add or
     * remove them, without locking.
     */
    private final List<MediaDataSourceListener> mDataSourceListeners = new CopyOnWriteArrayList<>();
    private final List<MediaDownloadStatusListener> mDownloadStatusListeners = new CopyOnWriteArrayList<>();

    /* guarded by this */
    private List<MVMedia> mCameraMedias;
    /**
     * True from the listing request until its reply, its error or a disconnect; a reload asked for
     * meanwhile only sets mCameraMediasReloadAgain.
     */
    private boolean mCameraMediasLoading;
    /** A reload was asked for while one was running: the running one's answer may be old. */
    private boolean mCameraMediasReloadAgain;
    /**
     * Album cache, where null means stale: the next getLocalMedias reads the database again.
     * Imports without notify and finished downloads set it to null.
     */
    private List<MVMedia> mLocalMedias;
    private final List<MVMedia> mSampleMedias = new ArrayList<>();
    /**
     * Media queued, downloading, stopped or failed. It is seeded from the database by the
     * constructor and kept in step by setStatus and startDownloading.
     */
    private final List<MVMedia> mDownloadingMedias = new ArrayList<>();
    /**
     * storageKeys of the media whose thumbnail fetch is running, so repeated requests start only
     * one fetch; thumbnailFetched removes the key whether or not the fetch worked.
     */
    private final Set<String> mFetchingThumbnails = new HashSet<>();

    private final MVCameraClient.StateListener mCameraListener = new StateListenerAdapter() {
        @Override
        public void didConnectSuccess(MVCameraDevice device) {
            synchronized (MVMediaManagerImpl.this) {
                // Drops the old list before asking the new camera, so getCameraMedias returns null
                // meanwhile rather than another camera's files.
                mCameraMedias = null;
            }
            reloadCameraMedias();
        }

        @Override
        public void didDisconnect(int reason) {
            synchronized (MVMediaManagerImpl.this) {
                mCameraMedias = null;
                // Clearing the loading flag makes a listing reply that arrives after the
                // disconnect be dropped in reloadCameraMedias, and lets the next connect start a
                // fresh reload.
                mCameraMediasLoading = false;
            }
        }

        @Override
        public void didEndShooting(String remotePath, int error, String errMsg) {
            // Only a shot that ended without error and named a file is added.
            if (error == 0 && remotePath != null) {
                addShotMedia(remotePath);
            }
        }
    };

    private MVMediaManagerImpl() {
        MVCameraClient.getInstance().addStateListener(mCameraListener);
        // Downloads a former run left unfinished are listed as stopped.
        List<MVMedia> unfinished = new Select().from(MVMedia.class)
                .where("DownloadStatus IN (?, ?, ?, ?)", MVMedia.STATUS_QUEUED, MVMedia.STATUS_DOWNLOADING,
                        MVMedia.STATUS_STOPPED, MVMedia.STATUS_FAILED)
                .orderBy("Id ASC").execute();
        // Every unfinished row goes into the downloader list; queued or downloading rows are saved
        // as stopped first, and stopped or failed rows keep their status.
        for (MVMedia media : unfinished) {
            if (media.isInProcessing()) {
                media.setDownloadStatus(MVMedia.STATUS_STOPPED);
                media.save();
            }
            mDownloadingMedias.add(media);
        }
    }

    private static Context context() {
        return ElephantApp.getInstance();
    }

    /* ------------------------------------------------------------------ camera media */

    @Override
    public List<MVMedia> getCameraMedias(boolean forceRefresh) {
        synchronized (this) {
            // The cached list is handed out as a copy, so callers cannot change it.
            if (mCameraMedias != null && !forceRefresh) {
                return new ArrayList<>(mCameraMedias);
            }
            // forceRefresh or no list yet: clearing it first makes later calls return null until
            // the reload's answer is stored.
            mCameraMedias = null;
        }
        // Returns null even when the reload is skipped (no camera, or one already running); the
        // list arrives only through didCameraMediasReloaded.
        reloadCameraMedias();
        return null;
    }

    @Override
    public List<MVMedia> getCameraMediasOnUDiskMode(boolean forceRefresh) {
        if (!MVCameraClient.getInstance().connectingCameraOnUDiskMode()) {
            return null;
        }
        // The camera's media folder mapped onto the phone's secondary storage, or null when that
        // storage is missing.
        String dcim = MVMedia.getUDiskPathFromRemotePath(CAMERA_MEDIA_FOLDER);
        if (dcim == null) {
            return null;
        }
        List<Map<String, String>> listing = new ArrayList<>();
        // The disk is listed in the same map form as the camera's reply, so cameraMediasOfListing
        // handles both; the null camera UUID keeps these rows from being saved.
        listFolder(new File(dcim), CAMERA_MEDIA_FOLDER, listing);
        return cameraMediasOfListing(null, listing);
    }

    /**
     * Lists the files under folder in the camera's listing form, named as under remoteFolder.
     */
    private static void listFolder(File folder, String remoteFolder, List<Map<String, String>> listing) {
        // listFiles gives null for an unreadable folder or a non-folder, and such a folder adds
        // nothing.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat(CAMERA_DATE_FORMAT, Locale.US);
        for (File file : files) {
            // Names are built under the camera's own folder: <disk>/DCIM/100MEDIA/a.MP4 becomes
            // /tmp/SD0/DCIM/100MEDIA/a.MP4, matching the paths of the HTTP listing.
            String remotePath = remoteFolder + "/" + file.getName();
            if (file.isDirectory()) {
                listFolder(file, remotePath, listing);
            } else {
                Map<String, String> entry = new HashMap<>();
                entry.put("path", remotePath);
                entry.put("size", String.valueOf(file.length()));
                // Formatted with the same pattern that cameraMediasOfListing parses back.
                entry.put("date", format.format(new Date(file.lastModified())));
                listing.add(entry);
            }
        }
    }

    /**
     * Asks the camera for its files; the list arrives in didCameraMediasReloaded, then the info
     * of videos not known yet in didFetchMediaInfo.
     */
    private void reloadCameraMedias() {
        final MVCameraDevice device = MVCameraClient.getInstance().connectingCamera();
        synchronized (this) {
            if (device == null) {
                return;
            }
            // Only one listing runs at a time; a request made during a running one is remembered
            // and served when that one answers.
            if (mCameraMediasLoading) {
                mCameraMediasReloadAgain = true;
                return;
            }
            mCameraMediasLoading = true;
            mCameraMediasReloadAgain = false;
        }
        // The reply is processed on a background task because building the list reads and saves
        // database rows.
        MVCameraClient.getInstance().listFiles(CAMERA_MEDIA_FOLDER, new AMBARequest.ResponseListener() {
            @Override
            public void onResponseReceived(final AMBAResponse response) {
                BackgroundExecutor.execute(new BackgroundExecutor.Task("cameraMedias", 0, "cameraMedias") {
                    @Override
                    public void execute() {
                        // On failure both flags are reset, so the next reload can start; a pending
                        // repeat request is dropped with it.
                        if (response.rval != AMBARequest.RVAL_OK) {
                            synchronized (MVMediaManagerImpl.this) {
                                mCameraMediasLoading = false;
                                mCameraMediasReloadAgain = false;
                            }
                            Log.e(TAG, "listing failed: " + response.rval);
                            return;
                        }
                        List<Map<String, String>> listing = response.rval == AMBARequest.RVAL_OK
                                ? ((AMBAListResponse) response).listing : null;
                        // Uses the camera that was connected when the request was sent, so rows
                        // are saved under its UUID.
                        List<MVMedia> medias = cameraMediasOfListing(device.getUUID(), listing);
                        boolean again;
                        synchronized (MVMediaManagerImpl.this) {
                            // The rows built above stay saved; only storing the list and notifying
                            // are skipped.
                            if (!mCameraMediasLoading) {
                                return;  // disconnected meanwhile
                            }
                            mCameraMediasLoading = false;
                            // When another reload was asked for meanwhile, this answer is
                            // discarded and the list is requested again, because it may be older
                            // than what that caller wanted.
                            again = mCameraMediasReloadAgain;
                            if (!again) {
                                mCameraMedias = new ArrayList<>(medias);
                            }
                        }
                        if (again) {
                            reloadCameraMedias();
                            return;
                        }
                        notifyCameraMediasReloaded(medias);
                        // Videos whose duration is still 0 get one info request each; the answers
                        // come through didFetchMediaInfo.
                        for (MVMedia media : medias) {
                            if (media.getMediaType() == 1 && media.getVideoDuration() == 0) {
                                fetchMediaInfo(media);
                            }
                        }
                    }
                });
            }

            @Override
            public void onResponseError(AMBARequest request, int error, String msg) {
                synchronized (MVMediaManagerImpl.this) {
                    mCameraMediasLoading = false;
                    mCameraMediasReloadAgain = false;
                }
                Log.e(TAG, "listing failed: " + msg);
            }
        });
    }

    /**
     * Photos and videos of the listing, newest first. Of a video the camera keeps twice (the
     * AAFileType and ABFileType files), only the one this phone plays is listed: the AB copy when
     * its decoder is limited to 1080 lines, else the AA file; a file whose partner is missing is
     * listed anyway.
     */
    List<MVMedia> cameraMediasOfListing(String cameraUUID, List<Map<String, String>> listing) {
        // A null listing gives an empty list, not null.
        List<MVMedia> medias = new ArrayList<>();
        if (listing == null) {
            return medias;
        }
        Set<String> paths = new HashSet<>();
        for (Map<String, String> entry : listing) {
            // The set of upper-cased paths lets the partner test below ignore case; an entry
            // without a path adds the string "null".
            paths.add(String.valueOf(entry.get("path")).toUpperCase(Locale.US));
        }
        // Read once per listing, since every pair uses the same answer.
        boolean limitedTo1080 = PlatformUtils.isVideoDecodeLimitedTo1080();
        SimpleDateFormat format = new SimpleDateFormat(CAMERA_DATE_FORMAT, Locale.US);
        for (Map<String, String> entry : listing) {
            String path = entry.get("path");
            if (path == null) {
                continue;
            }
            String upper = path.toUpperCase(Locale.US);
            boolean isVideo = upper.endsWith(".MP4");
            if (!isVideo && !upper.endsWith(".JPG")) {
                continue;
            }
            String partner = pairedFile(path);
            // Skipped only when the partner is listed too and this is not the copy the phone
            // plays: with both V_AA.MP4 and V_AB.MP4 listed on a 1080-limited phone, V_AA is
            // skipped; a lone V_AA is kept.
            if (partner != null && paths.contains(partner.toUpperCase(Locale.US)) && !isPlayableCopy(path, limitedTo1080)) {
                continue;
            }
            // Reuses the downloader's or the saved row, so download state and fetched info survive
            // a reload.
            MVMedia media = obtainCameraMedia(cameraUUID, path, false);
            media.setMediaType(isVideo ? 1 : 0);
            try {
                // A missing or non-numeric size throws NumberFormatException, and the row keeps
                // the size it had.
                media.setSize(Long.parseLong(entry.get("size")));
            } catch (NumberFormatException e) {
                Log.w(TAG, "no size for " + path);
            }
            try {
                if (entry.get("date") != null) {
                    // The camera's time stamp; without one, the row keeps its earlier date, and a
                    // new row keeps the time create() gave it.
                    media.setCreateDate(format.parse(entry.get("date")));
                }
            } catch (ParseException e) {
                Log.w(TAG, "no date for " + path);
            }
            // Rows of the disk listing (null UUID) are never saved.
            if (cameraUUID != null) {
                media.save();
            }
            medias.add(media);
        }
        Collections.sort(medias, new Comparator<MVMedia>() {
            @Override
            public int compare(MVMedia lhs, MVMedia rhs) {
                // Newest first, by createDate.
                return rhs.getCreateDate().compareTo(lhs.getCreateDate());
            }
        });
        return medias;
    }

    /**
     * The other file of an AA/AB pair, or null for a file that is not one of a pair.
     */
    private static String pairedFile(String path) {
        String upper = path.toUpperCase(Locale.US);
        if (upper.endsWith(MVMedia.AAFileType)) {
            // /x/V0001AA.MP4 gives /x/V0001AB.MP4; the suffix test ignores case, and the prefix
            // keeps its own case.
            return path.substring(0, path.length() - MVMedia.AAFileType.length()) + MVMedia.ABFileType;
        } else if (upper.endsWith(MVMedia.ABFileType)) {
            return path.substring(0, path.length() - MVMedia.ABFileType.length()) + MVMedia.AAFileType;
        }
        return null;
    }

    /**
     * Of a pair, the AB copy plays on a phone limited to 1080 lines, the AA file on the others.
     */
    private static boolean isPlayableCopy(String path, boolean limitedTo1080) {
        // True for the AA file on an unlimited phone and the AB file on a limited one; e.g. AB
        // with limitedTo1080 true gives false != true, which is true.
        return path.toUpperCase(Locale.US).endsWith(MVMedia.AAFileType) != limitedTo1080;
    }

    @Override
    public MVMedia obtainCameraMedia(String cameraUUID, String remotePath, boolean fetchInfo) {
        MVMedia media = null;
        synchronized (this) {
            // A media already in the downloader wins, so the list shares its live status and
            // progress; the loop keeps the last match.
            for (MVMedia downloading : mDownloadingMedias) {
                if (Util.isAllNotEmptyAndEquals(remotePath, downloading.getRemotePath())
                        && Util.isAllNotEmptyAndEquals(cameraUUID, downloading.getCameraUUID())) {
                    media = downloading;
                }
            }
        }
        // The database is read only for a known camera.
        if (media == null && cameraUUID != null) {
            // A file saved twice (say by a download and by the USB import) is taken from the row
            // whose download finished.
            for (MVMedia saved : MVMedia.querySavedMedias(cameraUUID, remotePath, null)) {
                // The first row is taken and then replaced only by a downloaded row while the
                // current one is not downloaded: for rows [not done, done, done], the second wins.
                if (media == null || MVMedia.isDownloaded(saved) && !MVMedia.isDownloaded(media)) {
                    media = saved;
                }
            }
        }
        if (media == null) {
            media = MVMedia.create();
            media.setCameraUUID(cameraUUID);
            media.setRemotePath(remotePath);
            // The title defaults to the file name, e.g. V0001AA.MP4.
            media.setTitle(media.getFileNameFromRemotePath());
        } else if (media.getDownloadStatus() == MVMedia.STATUS_DONE && !MVMedia.isDownloaded(media)) {
            // The album copy is gone: the file is a camera file again.
            media.setDownloadStatus(MVMedia.STATUS_NONE);
            media.setDownloadedSize(0);
            // This reset is not saved here; callers that save the row, such as
            // cameraMediasOfListing, store it.
            media.setLocalPath(null);
        }
        if (fetchInfo) {
            // The info request goes to the camera even for a new unsaved row, and the answer
            // updates this same object.
            fetchMediaInfo(media);
        }
        return media;
    }

    private void fetchMediaInfo(final MVMedia media) {
        MVCameraClient.getInstance().getMediaInfo(media.getRemotePath(), new AMBARequest.ResponseListener() {
            @Override
            public void onResponseReceived(AMBAResponse response) {
                if (response.rval == AMBARequest.RVAL_OK) {
                    AMBAGetMediaInfoResponse info = (AMBAGetMediaInfoResponse) response;
                    media.setSize(info.getSize());
                    media.setVideoDuration(info.duration);
                    media.setVideoCaptureResolution(info.getVideoCaptureResolution());
                    // Only rows already in the database are written; a new unsaved media just gets
                    // its fields set.
                    if (media.getId() != null) {
                        media.save();
                    }
                }
                // Listeners get the camera's rval as the error code, whether or not it succeeded.
                notifyMediaInfo(media, response.rval);
            }

            @Override
            public void onResponseError(AMBARequest request, int error, String msg) {
                // A request error reports RVAL_FAIL and leaves the media's fields untouched.
                notifyMediaInfo(media, AMBARequest.RVAL_FAIL);
            }
        });
    }

    /**
     * A file the camera has just written: it goes to the top of the list, and its thumbnail is
     * fetched for the shooting screen.
     */
    private void addShotMedia(String remotePath) {
        MVCameraDevice device = MVCameraClient.getInstance().connectingCamera();
        if (device == null) {
            return;
        }
        // A video recorded twice is listed as the copy this phone plays.
        String path = remotePath;
        // E.g. the camera reports V_AA.MP4 on a 1080-limited phone, so the row is made for
        // V_AB.MP4 instead.
        if (pairedFile(path) != null && !isPlayableCopy(path, PlatformUtils.isVideoDecodeLimitedTo1080())) {
            path = pairedFile(path);
        }
        // fetchInfo true asks the camera for the new file's size, duration and capture resolution.
        MVMedia media = obtainCameraMedia(device.getUUID(), path, true);
        media.setMediaType(path.toUpperCase(Locale.US).endsWith(".MP4") ? 1 : 0);
        // Stamped with the phone's clock and saved, so the row exists for the next
        // obtainCameraMedia and sorts first.
        media.setCreateDate(new Date());
        media.save();
        // Marks the media as the camera's recent media, so thumbnailFetched also calls
        // didFetchRecentMediaThumbnail for it.
        device.recentMedia = media;
        List<MVMedia> medias = null;
        synchronized (this) {
            if (mCameraMedias != null) {
                // contains uses MVMedia.equals (same camera file), so a shot already listed is not
                // added twice.
                if (!mCameraMedias.contains(media)) {
                    mCameraMedias.add(0, media);
                }
                // The copy is taken under the lock, so the notification works on a snapshot.
                medias = new ArrayList<>(mCameraMedias);
            }
        }
        // With no list loaded nothing is sent; the shot appears in the next full listing.
        if (medias != null) {
            notifyCameraMediasReloaded(medias);
        }
        // Starts the thumbnail fetch; the bitmap it returns is not used here.
        getThumbnailImageAsync(media);
    }

    @Override
    public void deleteCameraMedias(List<MVMedia> medias) {
        // Copied so that later changes to the caller's list do not affect the background run.
        final List<MVMedia> list = new ArrayList<>(medias);
        BackgroundExecutor.execute(new BackgroundExecutor.Task("deleteCameraMedias", 0, "deleteCameraMedias") {
            @Override
            public void execute() {
                deleteCameraFiles(list);
            }
        });
    }

    private void deleteCameraFiles(List<MVMedia> list) {
        int total = list.size();
        for (int i = 0; i < total; i++) {
            MVMedia media = list.get(i);
            DeleteResult result = new DeleteResult();
            result.media = media;
            result.index = i;
            result.total = total;
            // Checked before each file: once the camera is gone, this file's event carries
            // breakThis with success false, and the loop ends after posting it.
            result.breakThis = MVCameraClient.getInstance().connectingCamera() == null;
            if (!result.breakThis) {
                result.success = deleteCameraFile(media.getRemotePath());
                // The other copy of a video recorded twice goes with it (if it is there).
                String partner = pairedFile(media.getRemotePath());
                if (result.success && partner != null) {
                    // The partner's answer is ignored; only the listed file's reply decides
                    // success.
                    deleteCameraFile(partner);
                }
            }
            if (result.success) {
                synchronized (this) {
                    if (mCameraMedias != null) {
                        // remove uses MVMedia.equals, so the listed object for the same camera
                        // file goes.
                        mCameraMedias.remove(media);
                    }
                }
                // A row with an album copy is kept so the downloaded file stays in the album; any
                // other saved row is deleted from the database.
                if (!MVMedia.isDownloaded(media) && media.getId() != null) {
                    media.delete();
                }
            }
            // One event per file, in order, for failures as well as successes.
            EventHelper.post(CustomMessageConstant.DELETE_CAMERA_MEDIA, result);
            if (result.breakThis) {
                break;
            }
        }
        // After the loop the listeners get the list without the deleted files, if a list is
        // loaded.
        List<MVMedia> remaining;
        synchronized (this) {
            remaining = mCameraMedias == null ? null : new ArrayList<>(mCameraMedias);
        }
        if (remaining != null) {
            notifyCameraMediasReloaded(remaining);
        }
    }

    /**
     * Blocks until the camera answers.
     */
    private boolean deleteCameraFile(String remotePath) {
        // Blocks the calling thread for up to CAMERA_REPLY_WAIT_SECONDS; it is called from the
        // background delete task.
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array so the anonymous listener can write the result.
        final boolean[] success = new boolean[1];
        MVCameraClient.getInstance().deleteFile(remotePath, new AMBARequest.ResponseListener() {
            @Override
            public void onResponseReceived(AMBAResponse response) {
                success[0] = response.rval == AMBARequest.RVAL_OK;
                latch.countDown();
            }

            @Override
            public void onResponseError(AMBARequest request, int error, String msg) {
                latch.countDown();
            }
        });
        try {
            // A timeout or an interrupt returns whatever success holds, which is false unless a
            // successful reply came.
            latch.await(CAMERA_REPLY_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see it.
            Thread.currentThread().interrupt();
        }
        return success[0];
    }

    /* ------------------------------------------------------------------ album */

    @Override
    public List<MVMedia> getLocalMedias(boolean reload) {
        List<MVMedia> medias;
        synchronized (this) {
            // Returns a copy of the cache unless reload is set; a null cache, cleared by imports
            // and finished downloads, is read again.
            if (mLocalMedias != null && !reload) {
                return new ArrayList<>(mLocalMedias);
            }
        }
        medias = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        // Rows with a finished download, newest first.
        List<MVMedia> saved = new Select().from(MVMedia.class)
                .where("DownloadStatus = ?", MVMedia.STATUS_DONE)
                .orderBy("CreateDate DESC").execute();
        for (MVMedia media : saved) {
            // One entry per file, also where two records name it.
            if (!MVMedia.isSample(media) && MVMedia.isDownloaded(media) && paths.add(media.getLocalPath())) {
                medias.add(media);
            }
        }
        synchronized (this) {
            mLocalMedias = medias;
        }
        // Only an explicit reload notifies; rebuilding a stale cache is silent.
        if (reload) {
            notifyLocalMediasReloaded(medias);
        }
        return new ArrayList<>(medias);
    }

    @Override
    public MVMedia importMedia(String path, Date date, boolean isVideo, boolean notify, boolean alwaysCreate) {
        File file = new File(path);
        MVMedia media = null;
        // Reuses the first saved row for this path, so importing the same file again updates one
        // row.
        if (!alwaysCreate) {
            List<MVMedia> saved = MVMedia.querySavedMedias(null, null, path);
            if (!saved.isEmpty()) {
                media = saved.get(0);
            }
        }
        if (media == null) {
            media = MVMedia.create();
        }
        media.setLocalPath(path);
        media.setTitle(file.getName());
        media.setMediaType(isVideo ? 1 : 0);
        // Without a date the file's modification time is used; a missing file gives 0 for both it
        // and its length.
        media.setCreateDate(date != null ? date : new Date(file.lastModified()));
        media.setSize(file.length());
        media.setDownloadedSize(file.length());
        media.setDownloadStatus(MVMedia.STATUS_DONE);
        // Info is read from the file before the save, so the stored row carries it.
        refreshAfterDownloadOrImport(media);
        media.save();
        if (notify) {
            getLocalMedias(true);
        } else {
            synchronized (this) {
                // Without notify the cache is only marked stale; importMedias relies on this to
                // notify just once.
                mLocalMedias = null;
            }
        }
        return media;
    }

    /**
     * Reads duration, capture resolution and whether it is stitched from the album file.
     */
    private static void refreshAfterDownloadOrImport(MVMedia media) {
        if (media.getMediaType() == 1) {
            VideoUtil.refreshAfterDownloadOrImport(media);
            media.setVideoCaptureResolution(VideoUtil.getVideoCaptureResolution(media.getLocalPath()));
        } else {
            // isStitched is set true when the JPEG's EXIF extension has stitchType 0.
            media.setIsStitched(MadvExiv2.readMadvEXIFExtensionFromJPEG(media.getLocalPath()).stitchType == 0);
        }
    }

    @Override
    public void importMedias(List<String> paths, boolean isVideo) {
        for (int i = 0; i < paths.size(); i++) {
            // notify is true only for the last path: three paths give false, false, true, so
            // listeners see one reload.
            importMedia(paths.get(i), null, isVideo, i == paths.size() - 1, false);
        }
    }

    @Override
    public void deleteLocalMedias(List<MVMedia> medias) {
        for (MVMedia media : new ArrayList<>(medias)) {
            if (media == null) {
                continue;
            }
            // The album file goes first, then whatever DLProxy.deleteLocal removes for this media.
            FilesUtils.delete(media.getLocalPath());
            DLProxy.deleteLocal(media);
            // A sample's row is deleted; a camera file's row goes back to not downloaded; any
            // other (imported) row is deleted.
            if (MVMedia.isSample(media)) {
                synchronized (this) {
                    mSampleMedias.remove(media);
                }
                media.delete();
                EventHelper.post(CustomMessageConstant.DELETE_SAMPLE_MEDIA, media);
            } else if (Util.isNotEmpty(media.getRemotePath())) {
                // The camera file stays known; only its album copy is gone.
                media.setLocalPath(null);
                media.setDownloadedSize(0);
                media.setDownloadStatus(MVMedia.STATUS_NONE);
                if (media.getId() != null) {
                    media.save();
                }
                EventHelper.post(CustomMessageConstant.DELETE_DOWNLOADED_MEDIA_FROM_BG, media);
            } else {
                media.delete();
            }
        }
        // One reload and notification after all the deletions.
        getLocalMedias(true);
    }

    /* ------------------------------------------------------------------ samples */

    @Override
    public synchronized List<MVMedia> getSampleMedias() {
        return new ArrayList<>(mSampleMedias);
    }

    @Override
    public synchronized void addSampleMedias(List<MVMedia> medias) {
        for (MVMedia media : medias) {
            // indexOf uses MVMedia.equals (same sample URL), so a sample added again replaces the
            // earlier object in place.
            int index = mSampleMedias.indexOf(media);
            if (index >= 0) {
                mSampleMedias.set(index, media);
            } else {
                mSampleMedias.add(media);
            }
        }
    }

    @Override
    public void startDownloadSample(MVMedia media) {
        // A null album dir keeps the local path the sample already has.
        startDownloading(media, null);
    }

    /* ------------------------------------------------------------------ thumbnails */

    @Override
    public Bitmap getThumbnailImageAsync(MVMedia media) {
        String path = getThumbnailLocalPathAsync(media);
        // Decodes only an existing cached file; otherwise null is returned while the fetch runs.
        return Util.isValidFile(path) ? BitmapFactory.decodeFile(path) : null;
    }

    @Override
    public String getThumbnailLocalPathAsync(final MVMedia media) {
        if (media == null) {
            return null;
        }
        // A sample's thumbnail path is whatever the media holds; nothing is fetched.
        if (MVMedia.isSample(media)) {
            return media.getThumbnailImagePath();
        }
        // A camera file without an album copy takes its thumbnail from the camera; a downloaded or
        // imported one has it made from the local file.
        final boolean fromCamera = !MVMedia.isDownloaded(media) && Util.isNotEmpty(media.getRemotePath());
        String path;
        if (fromCamera) {
            MVBitmapCache cache = MVBitmapCache.sharedInstance();
            path = cache.getThumbnailLocalPath(MVBitmapCache.thumbnailKey(media.storageKey()));
        } else {
            path = MVThumbnailDiskCache.sharedInstance().getThumbnailDiskPath(media.getLocalPath());
        }
        if (Util.isValidFile(path)) {
            // The found path is remembered on the media object.
            media.setThumbnailImagePath(path);
            return path;
        }
        synchronized (this) {
            // A fetch for this key is already running, so no second one starts; its result reaches
            // the listeners.
            if (!mFetchingThumbnails.add(media.storageKey())) {
                return null;
            }
        }
        if (fromCamera) {
            fetchCameraThumbnail(media);
        } else {
            BackgroundExecutor.execute(new BackgroundExecutor.Task("localThumbnail", 0, "localThumbnail") {
                @Override
                public void execute() {
                    // The four-argument call is given the media type, whether the file is
                    // unstitched, and its capture resolution.
                    String thumbnail = MVThumbnailDiskCache.sharedInstance().getThumbnailDiskPath(media.getLocalPath(),
                            media.getMediaType(), !media.getIsStitched(), media.getVideoCaptureResolution());
                    // An invalid result still ends the fetch, passed on as null.
                    thumbnailFetched(media, Util.isValidFile(thumbnail) ? thumbnail : null);
                }
            });
        }
        return null;
    }

    private void fetchCameraThumbnail(final MVMedia media) {
        if (MVCameraClient.getInstance().connectingCamera() == null) {
            // With no camera the key is released at once, so a later call may try again.
            thumbnailFetched(media, null);
            return;
        }
        // Thumbnail bytes are collected in memory and written to the disk cache only on success.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MVCameraClient.getInstance().getThumbnail(media.getRemotePath(), bytes, new DATAConnectManager.TransferCallback() {
            @Override
            public void onProgress(long done, long total) {
            }

            @Override
            public void onCompleted(boolean success) {
                String path = null;
                if (success) {
                    String key = MVBitmapCache.thumbnailKey(media.storageKey());
                    MVBitmapCache.sharedInstance().putThumbnailDataToDisk(key, bytes.toByteArray());
                    // The path is read back from the cache, so listeners get the file the cache
                    // holds.
                    path = MVBitmapCache.sharedInstance().getThumbnailLocalPath(key);
                }
                thumbnailFetched(media, Util.isValidFile(path) ? path : null);
            }
        });
    }

    private void thumbnailFetched(final MVMedia media, String path) {
        synchronized (this) {
            // The key is released first, so the next call can retry a failed fetch.
            mFetchingThumbnails.remove(media.storageKey());
        }
        if (path == null) {
            return;
        }
        media.setThumbnailImagePath(path);
        // Decoded on the calling thread; the bitmap is handed to the UI thread.
        final Bitmap image = BitmapFactory.decodeFile(path);
        MVCameraDevice device = MVCameraClient.getInstance().connectingCamera();
        // Compares by storageKey with the recent media set by addShotMedia; on a match listeners
        // also get didFetchRecentMediaThumbnail.
        final boolean recent = device != null && media.isEqualRemoteMedia(device.recentMedia);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MediaDataSourceListener listener : mDataSourceListeners) {
                    listener.didFetchThumbnailImage(media, image);
                    if (recent) {
                        listener.didFetchRecentMediaThumbnail(media, image);
                    }
                }
            }
        });
    }

    /* ------------------------------------------------------------------ downloads */

    @Override
    public synchronized List<MVMedia> getMediasInDownloader() {
        return new ArrayList<>(mDownloadingMedias);
    }

    @Override
    public long getAvailableSpace() {
        long needed = 0;
        synchronized (this) {
            for (MVMedia media : mDownloadingMedias) {
                if (media.isInProcessing()) {
                    // Only queued and downloading media count, each by its size minus the bytes
                    // done, floored at 0: 100 MB with 30 MB done needs 70 MB.
                    needed += Math.max(0, media.getSize() - media.getDownloadedSize());
                }
            }
        }
        // Negative when the running downloads need more than is free.
        return AppStorageManager.getExternalStorageUsableSpace() - needed;
    }

    @Override
    public void startDownloadingByHttp(MVMedia media) {
        startDownloadingByHttp(media, false, null);
    }

    @Override
    public void startDownloadingByHttp(MVMedia media, boolean skipIfDownloaded, Object listener) {
        if (listener instanceof MediaDownloadStatusListener) {
            addMediaDownloadStatusListener((MediaDownloadStatusListener) listener);
        }
        // With skipIfDownloaded, an album copy of the same camera file ends the call with a done
        // status for that row; the listener added above hears it.
        MVMedia downloaded = skipIfDownloaded ? MVMedia.obtainDownloadedMedia(media) : null;
        if (downloaded != null) {
            notifyStatus(downloaded, MVMedia.STATUS_DONE, 0);
            return;
        }
        MVMedia started = startDownloading(media, AppStorageManager.getAlbumDir());
        // While the camera records, downloads wait until it stops.
        if (started != null && MVCameraClient.getInstance().isVideoShooting()) {
            // The download is queued first, then DLProxy.stopDueCameraShooting is called and the
            // media's status at that point goes out again with ERROR_CAMERA_BUSY.
            DLProxy.stopDueCameraShooting();
            notifyStatus(started, started.getDownloadStatus(), ERROR_CAMERA_BUSY);
        }
    }

    @Override
    public void startDownloadingByHttp(List<MVMedia> medias) {
        // A copy is iterated so callers may change their list while downloads start.
        for (MVMedia media : new ArrayList<>(medias)) {
            startDownloadingByHttp(media);
        }
    }

    /**
     * albumDir null: a sample, whose local path is set already. Returns the media the downloader
     * holds, or null when nothing was started.
     */
    private MVMedia startDownloading(MVMedia media, String albumDir) {
        // Nothing starts for a null media, one already queued or downloading, or one whose album
        // copy exists.
        if (media == null || media.isInProcessing() || MVMedia.isDownloaded(media)) {
            return null;
        }
        synchronized (this) {
            // An equal media already in the downloader (same storageKey), such as a stopped one
            // from an earlier run, is used from here on, so its status and paths carry over.
            int index = mDownloadingMedias.indexOf(media);
            if (index >= 0) {
                media = mDownloadingMedias.get(index);
            } else {
                mDownloadingMedias.add(media);
            }
        }
        // The album path is chosen once; a resumed download keeps the local path it had.
        if (albumDir != null && Util.isEmpty(media.getLocalPath())) {
            media.setLocalPath(freeAlbumPath(albumDir, media.getFileNameFromRemotePath()));
        }
        DLTask finished = DLProxy.getTask(media);
        if (finished != null && finished.getCurStatus() == DLTask.Status.Complete) {
            // The engine keeps the done download of an earlier file at this address (another
            // camera's, or one numbered the same before the card was formatted); it would not
            // start again.
            DLProxy.delete(media);
        }
        // The queued status is saved and posted before the engine starts, so listeners see it
        // first.
        media.setDownloadStatus(MVMedia.STATUS_QUEUED);
        media.save();
        notifyStatus(media, MVMedia.STATUS_QUEUED, 0);
        // The listener holds this media object, and all the engine's callbacks update it.
        DLProxy.start(media, new DownloadListener(media));
        return media;
    }

    /**
     * The album path for a camera file name that no other file or download takes: a camera
     * numbers its files from the start again after its card is formatted, and several cameras
     * use the same names. IMG_0001.JPG becomes IMG_0001_1.JPG, IMG_0001_2.JPG, ...
     */
    private static String freeAlbumPath(String albumDir, String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as .hidden whole, with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = albumDir + name;
        // A name is taken only when neither the file nor the engine's file for that path exists; i
        // counts 1, 2, ... before the extension.
        for (int i = 1; new File(path).exists() || new File(DLProxy.getDecorFilePath(path)).exists(); i++) {
            path = albumDir + base + "_" + i + extension;
        }
        return path;
    }

    @Override
    public void stopDownloadingByHttp(MVMedia media) {
        stopDownloadingByHttp(Collections.singletonList(media));
    }

    @Override
    public void stopDownloadingByHttp(List<MVMedia> medias) {
        List<MVMedia> list = new ArrayList<>(medias);
        // The whole list is stopped in one call, then the rows without a task are fixed below.
        DLProxy.stop(list);
        for (MVMedia media : list) {
            // A download of a former run has no task to stop.
            if (media.isInProcessing() && DLProxy.getTask(media) == null) {
                setStatus(media, MVMedia.STATUS_STOPPED, 0);
            }
        }
    }

    @Override
    public void removeDownloadingByHttp(List<MVMedia> medias) {
        List<MVMedia> list = new ArrayList<>(medias);
        // Collected before the delete call, so the test sees the tasks as they were.
        List<MVMedia> withoutTask = new ArrayList<>();
        for (MVMedia media : list) {
            if (DLProxy.getTask(media) == null) {
                withoutTask.add(media);
            }
        }
        DLProxy.delete(list);
        for (MVMedia media : withoutTask) {
            if (Util.isNotEmpty(media.getLocalPath())) {
                // For a media without a task, its partial file is deleted here and its row is
                // reset.
                FilesUtils.delete(DLProxy.getDecorFilePath(media.getLocalPath()));
            }
            removed(media);
        }
    }

    private void removed(MVMedia media) {
        // Back to not downloaded; setStatus then drops the media from the downloader list.
        media.setDownloadedSize(0);
        setStatus(media, MVMedia.STATUS_NONE, 0);
    }

    /**
     * Keeps the record and the downloader list in step with the status, then tells the
     * listeners.
     */
    private void setStatus(MVMedia media, int status, int error) {
        media.setDownloadStatus(status);
        synchronized (this) {
            // Queued, downloading, stopped and failed stay in the list; none and done leave it.
            // contains and remove match by MVMedia.equals.
            boolean inDownloader = status != MVMedia.STATUS_NONE && status != MVMedia.STATUS_DONE;
            if (!inDownloader) {
                mDownloadingMedias.remove(media);
            } else if (!mDownloadingMedias.contains(media)) {
                mDownloadingMedias.add(media);
            }
            if (status == MVMedia.STATUS_DONE) {
                // A finished download marks the album cache stale, so the next getLocalMedias
                // reads it again.
                mLocalMedias = null;
            }
        }
        // Saved outside the lock, before the listeners are told.
        media.save();
        notifyStatus(media, status, error);
    }

    /**
     * The engine's callbacks for one media, on the download threads.
     */
    private class DownloadListener implements DLProxyListener {
        private final MVMedia media;

        DownloadListener(MVMedia media) {
            this.media = media;
        }

        @Override
        public void onPending(String url) {
            // Skips a repeat of the queued status that startDownloading already set and posted.
            if (media.getDownloadStatus() != MVMedia.STATUS_QUEUED) {
                setStatus(media, MVMedia.STATUS_QUEUED, 0);
            }
        }

        @Override
        public void onStart(String url, long length) {
            // A length of 0 or less keeps the size already known from the camera.
            if (length > 0) {
                media.setSize(length);
            }
            setStatus(media, MVMedia.STATUS_DOWNLOADING, 0);
        }

        @Override
        public void onProgress(String url, final long length, final long curLength) {
            // Progress is kept on the object but not saved; listeners get it on the UI thread.
            media.setDownloadedSize(curLength);
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (MediaDownloadStatusListener listener : mDownloadStatusListeners) {
                        listener.didDownloadProgressChange(media, curLength, length);
                    }
                }
            });
        }

        @Override
        public void onStop(String url) {
            setStatus(media, MVMedia.STATUS_STOPPED, 0);
        }

        /**
         * A camera video gets the camera's stitching table appended before it takes its name, as
         * the USB import does.
         */
        @Override
        public void onPreComplete(String url, String destPath) {
            // The videoContainsLut check means a file that already holds a table gets no second
            // one; samples and photos are left as downloaded.
            if (media.getMediaType() == 1 && !MVMedia.isSample(media) && !VideoUtil.videoContainsLut(destPath)) {
                MadvTextureRenderer.writeMadVLUTData(destPath, media.getCameraUUID());
            }
        }

        @Override
        public void onComplete(String url, String destPath) {
            // Size and downloaded size are taken from the finished file on disk.
            long length = new File(destPath).length();
            media.setLocalPath(destPath);
            media.setSize(length);
            media.setDownloadedSize(length);
            if (MVMedia.isSample(media)) {
                // Samples are marked stitched without reading the file.
                media.setIsStitched(true);
            } else {
                refreshAfterDownloadOrImport(media);
            }
            setStatus(media, MVMedia.STATUS_DONE, 0);
        }

        @Override
        public void onError(String url, DLTask.Error err) {
            // OpenConnectionError is reported as ERROR_NO_SUCH_REMOTE_FILE and every other error
            // as 0.
            setStatus(media, MVMedia.STATUS_FAILED, err == DLTask.Error.OpenConnectionError ? ERROR_NO_SUCH_REMOTE_FILE : 0);
        }

        @Override
        public void onDelete(String url) {
            // A done download leaves the engine without undoing the file.
            if (media.getDownloadStatus() != MVMedia.STATUS_DONE) {
                // Any other row goes back to not downloaded and leaves the downloader list.
                removed(media);
            }
        }
    }

    /* ------------------------------------------------------------------ listeners */

    @Override
    public void addMediaDataSourceListener(MediaDataSourceListener listener) {
        // Null and duplicates are ignored, so each listener is called once per event.
        if (listener != null && !mDataSourceListeners.contains(listener)) {
            mDataSourceListeners.add(listener);
        }
    }

    @Override
    public void removeMediaDataSourceListener(MediaDataSourceListener listener) {
        mDataSourceListeners.remove(listener);
    }

    @Override
    public void addMediaDownloadStatusListener(MediaDownloadStatusListener listener) {
        if (listener != null && !mDownloadStatusListeners.contains(listener)) {
            mDownloadStatusListeners.add(listener);
        }
    }

    @Override
    public void removeMediaDownloadStatusListener(MediaDownloadStatusListener listener) {
        mDownloadStatusListeners.remove(listener);
    }

    private void notifyCameraMediasReloaded(final List<MVMedia> medias) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MediaDataSourceListener listener : mDataSourceListeners) {
                    // Each listener gets its own copy; replacingOnly is false, so the medias are
                    // the whole list.
                    listener.didCameraMediasReloaded(new ArrayList<>(medias), false);
                }
            }
        });
    }

    private void notifyLocalMediasReloaded(final List<MVMedia> medias) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MediaDataSourceListener listener : mDataSourceListeners) {
                    listener.didLocalMediasReloaded(new ArrayList<>(medias), false);
                }
            }
        });
    }

    private void notifyMediaInfo(final MVMedia media, final int error) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MediaDataSourceListener listener : mDataSourceListeners) {
                    listener.didFetchMediaInfo(media, error);
                }
            }
        });
    }

    private void notifyStatus(final MVMedia media, final int status, final int error) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MediaDownloadStatusListener listener : mDownloadStatusListeners) {
                    listener.didDownloadStatusChange(media, status, error);
                }
            }
        });
    }

    /* ------------------------------------------------------------------ rendering */

    /**
     * The camera UUID a pre-stitch preview was saved for: its file name is
     * "<cameraUUID>_<name>prestitch.jpg".
     */
    public static String cameraUUIDOfPreStitchFileName(String path) {
        String name = new File(path).getName();
        int end = name.indexOf('_');
        // /x/ABC_IMG_0001prestitch.jpg gives ABC; a name without '_' or starting with one gives an
        // empty string.
        return end > 0 ? name.substring(0, end) : "";
    }

    public static void renderJPEGToJPEG(String destPath, String sourcePath, int width, int height, boolean forceStitch,
                                        MadvEXIFExtension ext, int filterID, float[] gyroMatrix, int gyroMatrixRank) {
        // The short form always renders on the calling thread.
        renderJPEGToJPEG(destPath, sourcePath, width, height, forceStitch, ext, filterID, gyroMatrix, gyroMatrixRank, false);
    }

    /**
     * Renders the JPEG at sourcePath as a flat panorama of width x height (0 x 0 keeps its size)
     * into a JPEG at destPath, which may be the same file: stitched with the LUT the source needs
     * (MadvTextureRenderer.lutPathOfSourceURI), turned by the gyro matrix, through the filter.
     * async returns at once and renders on a background thread.
     */
    public static void renderJPEGToJPEG(final String destPath, final String sourcePath, final int width, final int height,
                                        final boolean forceStitch, final MadvEXIFExtension ext, final int filterID,
                                        final float[] gyroMatrix, final int gyroMatrixRank, boolean async) {
        if (async) {
            BackgroundExecutor.execute(new BackgroundExecutor.Task("renderJPEGToJPEG", 0, "renderJPEGToJPEG") {
                @Override
                public void execute() {
                    // The background task calls back with async false, so it renders in that task.
                    renderJPEGToJPEG(destPath, sourcePath, width, height, forceStitch, ext, filterID, gyroMatrix, gyroMatrixRank, false);
                }
            });
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size, to set the output size and the sample step.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e(TAG, "renderJPEGToJPEG: cannot read " + sourcePath);
            return;
        }
        // A width or height of 0 or less keeps the source's own size.
        int destWidth = width > 0 ? width : options.outWidth;
        int destHeight = height > 0 ? height : options.outHeight;
        // The source is loaded no larger than a GL texture may be.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the step until the loaded width fits MAX_TEXTURE_SIZE: 7680 wide gives steps 1,
        // 2 and a 3840-wide load.
        while (options.outWidth / options.inSampleSize > MAX_TEXTURE_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeFile(sourcePath, options);
        if (source == null) {
            return;
        }
        String lutPath = MadvTextureRenderer.lutPathOfSourceURI(sourcePath, forceStitch, ext, context());
        // The output size is the requested or original size, not the size of the downsampled load.
        Bitmap rendered = render(source, destWidth, destHeight, lutPath, filterID, gyroMatrix, gyroMatrixRank, 0);
        Util.recycle(source);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(FilesUtils.makeSure(destPath));
            // Written at the highest JPEG quality, 100.
            rendered.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "renderJPEGToJPEG: cannot write " + destPath, e);
        } finally {
            FilesUtils.close(out);
            // Both bitmaps are recycled here, whether or not the write worked.
            Util.recycle(rendered);
        }
    }

    /**
     * Renders the bitmap the same way into a new bitmap of width x height. stitch takes the LUT
     * for sourcePath (a video's own, else the camera's or the default one).
     */
    public static Bitmap renderBitmap(Bitmap source, int width, int height, boolean stitch, String sourcePath, Object ext,
                                      int filterID, float[] gyroMatrix, int gyroMatrixRank, int videoCaptureResolution) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        // No LUT when stitch is false; ext is passed only when it is a MadvEXIFExtension.
        String lutPath = stitch ? MadvTextureRenderer.lutPathOfSourceURI(sourcePath, true,
                ext instanceof MadvEXIFExtension ? (MadvEXIFExtension) ext : null, context()) : null;
        return render(source, width, height, lutPath, filterID, gyroMatrix, gyroMatrixRank, videoCaptureResolution);
    }

    /**
     * Width limit for the source that renderJPEGToJPEG loads, reached by halving.
     */
    private static final int MAX_TEXTURE_SIZE = 4096;

    /**
     * Draws the source flat through the panorama renderer into an offscreen target, then through
     * the filter, on a GL context of its own, and reads the pixels back. GL rows come bottom-up,
     * the same order in which the bitmap was uploaded, so the rows need no flip.
     */
    private static synchronized Bitmap render(Bitmap source, int width, int height, String lutPath, int filterID,
                                              float[] gyroMatrix, int gyroMatrixRank, int videoCaptureResolution) {
        // Synchronized on the class, so one render at a time owns a GL context; each call creates
        // and destroys its own EglCore.
        EglCore eglCore = new EglCore(null, 0);
        // The offscreen surface has the output size, so the viewport and the read-back cover width
        // x height.
        EGLSurface surface = eglCore.createOffscreenSurface(width, height);
        try {
            eglCore.makeCurrent(surface);
            // The bitmap is uploaded as the texture the panorama renderer samples.
            int[] sourceTexture = {GlUtil.createBitmapTexture(source)};
            Vec2f sourceSize = new Vec2f(source.getWidth(), source.getHeight());
            // Input and output sizes given to the renderer are both the source's size.
            MadvGLRenderer renderer = new MadvGLRenderer(lutPath, sourceSize, sourceSize, SystemInfo.getValidGLShaderFlags());
            PanoCameraController controller = new PanoCameraController(renderer);
            // The gyro matrix is applied only when it is given with a non-zero rank.
            if (gyroMatrix != null && gyroMatrixRank != 0) {
                controller.setGyroMatrix(gyroMatrix, gyroMatrixRank);
            }
            // An identity texture matrix, so the texture is sampled as uploaded.
            float[] textureMatrix = new float[16];
            android.opengl.Matrix.setIdentityM(textureMatrix, 0);
            renderer.setTextureMatrix(textureMatrix, videoCaptureResolution);
            // An offscreen target of the output size; blit and unblit bracket the panorama draw
            // into it.
            GLRenderTexture panorama = new GLRenderTexture(width, height);
            panorama.blit();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // The first argument differs by whether a LUT is in use; the draw covers the whole
            // width x height.
            renderer.draw(lutPath != null ? 64 : 0, 0, 0, width, height, false,
                    GLES20.GL_TEXTURE_2D, sourceTexture[0], sourceTexture[0]);
            panorama.unblit();

            GLFilterCache filterCache = new GLFilterCache(context());
            GLES20.glViewport(0, 0, width, height);
            // The filter pass reads the panorama texture and draws to the surface that
            // glReadPixels then reads.
            filterCache.render(filterID, 0, 0, width, height, panorama.getTexture(), GLES20.GL_TEXTURE_2D);
            // Four bytes per pixel: 1920 x 960 needs 7,372,800 bytes.
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            GLES20.glFinish();

            // GL objects are released while the context is still current.
            filterCache.releaseGLObjects();
            panorama.releaseGLObjects();
            renderer.releaseNativeGLRenderer();
            GLES20.glDeleteTextures(1, sourceTexture, 0);

            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // copyPixelsFromBuffer reads from the buffer's position, so it is set back to the
            // start.
            pixels.rewind();
            result.copyPixelsFromBuffer(pixels);
            return result;
        } finally {
            // Runs even when a step throws, so the surface and context are released before the
            // call returns.
            eglCore.releaseSurface(surface);
            eglCore.release();
        }
    }
}
