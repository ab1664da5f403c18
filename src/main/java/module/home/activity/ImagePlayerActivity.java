/*
 * Shows one image, normally a panorama, in a full-screen player view taken from Intent extras,
 * with separate top and bottom control bars for portrait and landscape. A delayed runnable hides
 * the bars after 3000 ms and every user action re-arms it. In camera preview mode the image can be
 * downloaded from the connected camera: the registered download listener updates progress and, on
 * completion, switches the player to the local file and enables sharing and content info. In local
 * preview mode the image can be exported or screenshotted into album folders. Listeners for the
 * camera, downloads, OTG and the event bus are added in onCreate and onStart. They are removed in
 * onPause when finishing and again in onDestroy.
 */
package module.home.activity;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import bootstrap.appContainer.AppConst;
import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.StateListenerAdapter;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import module.CustomMessageConstant;
import module.home.udisk.OTGDevice;
import module.home.udisk.OTGHelper;
import module.home.udisk.OTGListener;
import module.home.view.ImagePlayerLandBottomView;
import module.home.view.ImagePlayerLandTopView;
import module.home.view.ImagePlayerPortBottomView;
import module.home.view.ImagePlayerPortTopView;
import module.mediaeditor.activity.ImageEditorActivity;
import module.mediaplayer.ImagePlayerControlView;
import module.mediaplayer.ImagePlayerOnClickListener;
import module.mediaplayer.PanoramaControlView;
import module.protocol.ENUM_SHARE_PLATFORM_TYPE;
import module.protocol.FEED;
import module.utils.ContinuousBrowserHelper;
import module.utils.DateUtil;
import module.utils.MediaScannerUtil;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.PrivacyManager;
import uikit.component.SPHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BaseSnsShareActivity;
import uikit.component.base.BottomTextDialog;

/**
 * the player activity for image
 */
public class ImagePlayerActivity extends BaseSnsShareActivity implements PanoramaControlView.OnTouchScreenListener,
        ImagePlayerOnClickListener, MVMediaManager.MediaDownloadStatusListener, OTGListener {

    /**
     * Intent extra keys that onCreate reads; callers must put their values under these exact
     * names.
     */
    public static final String TOP_BAR_MODEL = "TOP_BAR_MODEL";
    public static final String RENDER_MODEL = "RENDER_MODEL";
    public static final String WATCH_MODEL = "WATCH_MODEL";
    public static final String IMAGE_TITLE = "IMAGE_TITLE";
    public static final String IMAGE_URI = "IMAGE_URI";
    public static final String THUMBNAIL_URI = "THUMBNAIL_URI";
    public static final String IS_FAVOR = "IS_FAVOR";
    public static final String FAVOR_NUM = "FAVOR_NUM";
    public static final String FEED_DETAIL = "FEED_DETAIL";
    public static final String MV_MEDIA = "MV_MEDIA";
    public static final String POSITION = "POSITION";
    public static final String FILE_NAME = "FILE_NAME";

    /**
     * Values for the TOP_BAR_MODEL extra. They choose the bar layout and gate the download,
     * export, content-info and close-on-camera-state behaviour.
     */
    public static final int MODE_CAMERA_PREVIEW = 2;
    public static final int MODE_LOCAL_PREVIEW = 3;

    private ImagePlayerControlView mImagePlayerControlView;
    private ImagePlayerLandTopView mTopBarLand;
    private ImagePlayerLandBottomView mBottomBarLand;
    private ImagePlayerPortTopView mTopBarPort;
    private ImagePlayerPortBottomView mBottomBarPort;
    /**
     * Last orientation applied by onScreenOrientationChanged; every show, hide and menu method
     * uses it to pick which pair of bars to act on.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    //TOP_BAR_MODEL
    private int playerBarModel = MODE_LOCAL_PREVIEW;
    /**
     * Defaults match the Intent defaults read in onCreate. onPanBallClick and onWholeSplitClick
     * later replace these values and push them to the bars, the player view and the browser
     * helper.
     */
    private int mRenderModel = 3;
    private int mWatchModel = 1;
    /**
     * Source constant from VideoPlayerActivity; it decides the delete target, whether the
     * thumbnail is set, and whether OTG events close the screen.
     */
    private int mMediaFrom;
    /**
     * True once a valid local file equal to playURI exists. It gates the share buttons and content
     * info, and it decides whether camera state changes close a camera preview.
     */
    private boolean mAlreadyDownloaded;
    private MVMedia mvMedia;
    private String playURI;
    private String title;
    private String thumbnailURI;
    private FEED result;
    private int positon;
    private String filename;
    /**
     * Posted on the player view so it runs on the UI thread; reScheduleHideBarRunnable removes any
     * earlier post first, so at most one auto-hide is pending.
     */
    private Runnable mHideBarRunnable;
    private ContinuousBrowserHelper mContinuousBrowserHelper;
    private MVCameraClient.StateListener mCameraStateListener;
    /**
     * Set while a screenshot or export is in progress so that repeated taps are ignored until the
     * callback or denial clears them.
     */
    private boolean mIsMakingScreenShot;
    private boolean mIsExporting;
    private boolean mNeedLogin = false;
    /**
     * Stays true until the first onResume. Until then isControlBarShow and the orientation switch
     * treat the bars as visible, so the first layout pass shows the right pair.
     */
    private boolean mIsFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen flags are set before setContentView so the layout is measured without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.image_player_activity);

        Intent intent = getIntent();
        // Read before initView, because initView calls onScreenOrientationChanged with this value
        // to show the matching bars.
        orientation = getResources().getConfiguration().orientation;
        playerBarModel = intent.getIntExtra(TOP_BAR_MODEL, MODE_LOCAL_PREVIEW);
        mRenderModel = intent.getIntExtra(RENDER_MODEL, 3);
        mWatchModel = intent.getIntExtra(WATCH_MODEL, 1);
        mMediaFrom = intent.getIntExtra(VideoPlayerActivity.MEDIA_FROM, VideoPlayerActivity.MEDIA_FROM_CAMERA);
        title = intent.getStringExtra(IMAGE_TITLE);
        filename = intent.getStringExtra(FILE_NAME);
        positon = intent.getIntExtra(POSITION, 0);
        result = (FEED) intent.getSerializableExtra(FEED_DETAIL);
        mvMedia = (MVMedia) intent.getSerializableExtra(MV_MEDIA);
        // For sample media, the media's own title replaces IMAGE_TITLE, but only when it is not
        // empty.
        if (MVMedia.isSample(mvMedia)) {
            String t = mvMedia.getTitle();
            if (Util.isNotEmpty(t)) {
                title = t;
            }
        }
        thumbnailURI = intent.getStringExtra(THUMBNAIL_URI);
        // The thumbnail falls back to the media's snapshot or thumbnail path only when no
        // THUMBNAIL_URI extra was given.
        if (TextUtils.isEmpty(thumbnailURI) && mvMedia != null) {
            thumbnailURI = mvMedia.getSnapshotOrThumbnailPath();
        }
        //initialize playURI
        playURI = intent.getStringExtra(IMAGE_URI);
        // Without an IMAGE_URI extra, the Intent's data Uri is used as a string; if both are
        // absent, playURI stays null and initView sets no image.
        if (TextUtils.isEmpty(playURI)) {
            Uri uri = intent.getData();
            if (uri != null) {
                playURI = uri.toString();
            }
        }

        // Example: a local path of /a/b.jpg, a playURI of /a/b.jpg and an existing file give true;
        // a different playURI, a missing file or a null mvMedia give false.
        mAlreadyDownloaded = mvMedia != null && Util.isAllNotEmptyAndEquals(mvMedia.getLocalPath(), playURI) && Util.isValidFile(playURI);

        // initView must run before reScheduleHideBarRunnable, because the runnable is posted on
        // mImagePlayerControlView, which initView looks up.
        initView();
        mHideBarRunnable = new Runnable() {
            @Override
            public void run() {
                hideButtonBar();
            }
        };
        reScheduleHideBarRunnable();

        // Only in camera preview with a connected camera. If a downloaded copy exists, both
        // download displays get status 4; otherwise a download starts automatically when the
        // system setting allows it.
        if (MODE_CAMERA_PREVIEW == playerBarModel && MVCameraClient.getInstance().connectingCamera() != null) {
            MVMedia m = MVMedia.obtainDownloadedMedia(mvMedia);
            if (m != null) {
                mTopBarLand.updateDownloadStatus(4);
                mBottomBarPort.updateDownloadStatus(4);
            } else if (SystemInfo.willAutoDownloadWhileCheckingImage()) {
                downloadMedia(mvMedia, false);
            }
        }

        // In camera preview, work state 2 closes the screen only when no local copy exists. A
        // disconnect closes it when the global flag is set or no local copy exists.
        mCameraStateListener = new StateListenerAdapter() {
            @Override
            public void didWorkStateChange(int workState) {
                if (workState == 2) {
                    if (playerBarModel == MODE_CAMERA_PREVIEW && !mAlreadyDownloaded) {
                        finish();
                    }
                }
            }

            @Override
            public void didDisconnect(int cameraException) {
                if (playerBarModel == MODE_CAMERA_PREVIEW) {
                    if (AppConst.sFinishOnCameraDisconnected || !mAlreadyDownloaded) {
                        finish();
                    }
                }
            }
        };
        // This listener, the OTG listener and the download listener are removed in onPause when
        // finishing and again in onDestroy.
        MVCameraClient.getInstance().addStateListener(mCameraStateListener);
        OTGHelper.getInstance().addListener(this);
        setContentInfoView();
        // The agree listener is cleared before the privacy check, so agreeing triggers no extra
        // action from this screen.
        PrivacyManager.getInstance().setOnAgreeListener(null);
        PrivacyManager.getInstance().checkDeclareAndItems(this);
    }

    /**
     * Asks for storage read permission first. When granted, it wakes the camera, starts the HTTP
     * download and marks both download displays with status 1. Progress and completion arrive
     * later through didDownloadProgressChange and didDownloadStatusChange. When denied, the
     * settings help dialog is shown. The toast appears only when showToast is true, as for the
     * manual download button.
     */
    public void downloadMedia(final MVMedia media, final boolean showToast) {

        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                MVCameraClient.getInstance().wakeupCamera();
                MVMediaManager.sharedInstance().startDownloadingByHttp(media, true, null);

                mTopBarLand.updateDownloadStatus(1);
                mBottomBarPort.updateDownloadStatus(1);

                if (showToast) {
                    ToastUtil.toastShow(R.string.madv_video_download_add);
                }
            }

            @Override
            public void onDenied(String permission) {
                showHelpDialog();
            }
        });
    }

    /**
     * The positive button opens this app's system details page, where the user can grant the
     * denied storage permission by hand.
     */
    private void showHelpDialog() {
        BottomTextDialog.obtain(this)
                .content(R.string.madv_helper_storage_message)
                .title(R.string.system_remider_text)
                .positive(R.string.madv_helper_setting)
                .negative(R.string.madv_helper_cancel)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    }
                })
                .show();
    }

    private void removeHideBarRunnable() {
        mImagePlayerControlView.removeCallbacks(mHideBarRunnable);
    }

    /**
     * Removing first keeps a single pending hide, so the bars disappear 3000 ms after the latest
     * interaction rather than after the first one.
     */
    private void reScheduleHideBarRunnable() {
        removeHideBarRunnable();
        mImagePlayerControlView.postDelayed(mHideBarRunnable, 3000);
    }

    @Override
    public void onMoreClick(boolean open) {
        if (!open) {
            reScheduleHideBarRunnable();
        }
    }

    @Override
    public void onGyroAdjustClick() {
    }

    /**
     * Toggles the player view's phone gyro and then reads the state back from the view, so the two
     * bars show what the view actually holds.
     */
    @Override
    public void onGyroPhoneClick() {
        boolean curStatus = mImagePlayerControlView.isPhoneGyroEnabled();
        mImagePlayerControlView.setPhoneGyroEnabled(!curStatus);
        updatePhoneGyroStatus();
    }

    private void updatePhoneGyroStatus() {
        boolean curStatus = mImagePlayerControlView.isPhoneGyroEnabled();
        mTopBarLand.updatePhoneGyroStatus(curStatus);
        mBottomBarPort.updatePhoneGyroStatus(curStatus);
    }

    /**
     * A new screenshot is ignored while the flag is set. The flag is cleared in the snapshot
     * callback or on permission denial.
     */
    @Override
    public void onScreenShotClick() {
        if (!mIsMakingScreenShot) {
            mIsMakingScreenShot = true;
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,}, new PermissionsResultAction() {
                @Override
                public void onGranted() {
                    // The loading dialog is created before the snapshot starts and dismissed in
                    // the snapshot callback.
                    final MyProgressDialog.LoadingDialogProxy dialog = new MyProgressDialog.LoadingDialogProxy(ImagePlayerActivity.this, true);
                    // The file name is the current time formatted as yyyyMMddHHmmss plus .JPG,
                    // inside the screenshot album folder.
                    String fileName = DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".JPG";
                    final File mOutputFile = new File(AppStorageManager.getScreenShotAlbumDir(), fileName);
                    FilesUtils.makeSure(mOutputFile);

                    mImagePlayerControlView.takeSnapshot(mOutputFile.getAbsolutePath(), new Runnable() {
                        @Override
                        public void run() {
                            // Scanning the new file as image/jpeg makes it visible to the media
                            // store before the user is told where it was saved.
                            MediaScannerUtil.scanFile(mOutputFile.getPath(), "image/jpeg");
                            ToastUtil.toastShow(getString(R.string.screen_shot_finish_and_save_to_album,
                                    AppStorageManager.getScreenShotAlbumDir()));
                            mIsMakingScreenShot = false;
                            dialog.dismiss();
                        }
                    });
                }

                @Override
                public void onDenied(String permission) {
                    mIsMakingScreenShot = false;
                    showHelpDialog();
                }
            });
        }
    }

    /**
     * Copies the media's local file into the export album under a timestamp name. Precondition:
     * mvMedia is non-null and has a local path, as in local preview, the only mode where onResume
     * refreshes the export state.
     */
    @Override
    public void onExportClick() {
        if (!mIsExporting) {
            mIsExporting = true;
            String fileName = DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".JPG";
            final File mOutputFile = new File(AppStorageManager.getExportAlbumDir(), fileName);
            FilesUtils.makeSure(mOutputFile);

            FilesUtils.copyFile(mvMedia.getLocalPath(), mOutputFile.getAbsolutePath(), new FilesUtils.ProgressListener() {
                @Override
                public void onProgress(int percent) {
                    // Only the final 100 percent callback acts; intermediate percentages are
                    // ignored.
                    if (percent == 100) {
                        // The export record and the media scan happen only when the output file is
                        // valid. The toast, the status refresh and the flag reset happen either
                        // way.
                        if (Util.isValidFile(mOutputFile)) {
                            String outputFilePath = mOutputFile.getPath();
                            // The export record is a set in the VideoExportRecord store, keyed by
                            // the source local path, so one source can hold several export paths.
                            SPHelper.obtain(mActivity, "VideoExportRecord")
                                    .addToSet(mvMedia.getLocalPath(), outputFilePath);
                            MediaScannerUtil.scanFile(outputFilePath, "image/jpeg");
                        }
                        ToastUtil.toastShow(getString(R.string.stitch_success, AppStorageManager.getExportAlbumDir()));
                        updateExportStatus();
                        mIsExporting = false;
                    }
                }
            });
        }
    }

    /**
     * Works only while the bars are visible. The more menu closes over 30 ms, then at 60 ms the
     * bars hide and at 150 ms the content info opens, so the three animations run one after
     * another. Portrait cancels the pending auto-hide, while landscape re-arms it.
     */
    @Override
    public void onContentInfoClick() {
        if (isControlBarShow()) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (mBottomBarPort.hideMoreMenu(30)) {
                    removeHideBarRunnable();
                    mImagePlayerControlView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideButtonBar(30);
                        }
                    }, 60);
                    mImagePlayerControlView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBottomBarPort.showContentInfoView();
                        }
                    }, 150);
                }
            } else {
                if (mTopBarLand.hideMoreMenu(30)) {
                    reScheduleHideBarRunnable();
                    mImagePlayerControlView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideButtonBar(30);
                        }
                    }, 60);
                    mImagePlayerControlView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTopBarLand.showContentInfoView();
                        }
                    }, 150);
                }
            }
        }
    }

    /**
     * Local preview always shows the content info for playURI. Camera preview shows it only once
     * the file is downloaded, and didDownloadStatusChange calls this again when that happens.
     */
    private void setContentInfoView() {
        if (playerBarModel == MODE_LOCAL_PREVIEW) {
            mBottomBarPort.setContentInfo(playURI);
            mTopBarLand.setContentInfo(playURI);
        } else if (playerBarModel == MODE_CAMERA_PREVIEW) {
            if (mAlreadyDownloaded) {
                mBottomBarPort.setContentInfo(playURI);
                mTopBarLand.setContentInfo(playURI);
            }
        }
    }

    /**
     * The export state is true when any recorded export path for this local file still exists.
     * Example: records {x.jpg deleted, y.jpg present} give true; no records or a null mvMedia give
     * false.
     */
    private void updateExportStatus() {
        boolean has = false;
        if (mvMedia != null) {
            Set<String> recordList = SPHelper.obtain(this, "VideoExportRecord").getSet(mvMedia.getLocalPath());
            if (Util.isNotEmpty(recordList)) {
                for (String path : recordList) {
                    if (Util.isValidFile(path)) {
                        has = true;
                        break;
                    }
                }
            }
        }
        mTopBarLand.updateExportStatus(has);
        mBottomBarPort.updateExportStatus(has);
    }


    /**
     * Builds the browser helper from mvMedia and the source, binds all four bars to this listener
     * and applies the mode, title and models. It then shows the bars for the current orientation,
     * because mIsFirst is still true.
     */
    private void initView() {
        //initialize helper
        mContinuousBrowserHelper = new ContinuousBrowserHelper(this, mvMedia, mMediaFrom);
        mContinuousBrowserHelper.enableContinuousBrowser(true);
        mContinuousBrowserHelper.updateRenderMod(mRenderModel);
        mContinuousBrowserHelper.updateWatchMode(mWatchModel);

        mImagePlayerControlView = (ImagePlayerControlView) findViewById(R.id.image_player);
        mTopBarLand = (ImagePlayerLandTopView) findViewById(R.id.top_bar_land);
        mTopBarPort = (ImagePlayerPortTopView) findViewById(R.id.top_bar_port);
        mBottomBarLand = (ImagePlayerLandBottomView) findViewById(R.id.bottom_bar_land);
        mBottomBarPort = (ImagePlayerPortBottomView) findViewById(R.id.bottom_bar_port);
        mTopBarLand.setImagePlayerOnClickListener(this);
        mTopBarPort.setImagePlayerOnClickListener(this);
        mBottomBarLand.setImagePlayerOnClickListener(this);
        mBottomBarPort.setImagePlayerOnClickListener(this);
        mTopBarLand.switchTopBarMode(playerBarModel);
        mBottomBarLand.switchBottomBarMode(playerBarModel);
        mTopBarPort.switchTopBarMode(playerBarModel);
        mBottomBarPort.switchBottomBarMode(playerBarModel);

        mTopBarLand.setTitleText(title);
        mTopBarPort.setTitleText(title);
        mBottomBarLand.setRenderModel(mRenderModel);
        mBottomBarPort.setRenderModel(mRenderModel);
        mBottomBarPort.setWatchModel(mWatchModel);
        mTopBarLand.setWatchModel(mWatchModel);
        onScreenOrientationChanged(orientation);

        // The thumbnail is not set when mMediaFrom is MEDIA_FROM_SAMPLE.
        if (!TextUtils.isEmpty(thumbnailURI) && mMediaFrom != VideoPlayerActivity.MEDIA_FROM_SAMPLE) {
            mImagePlayerControlView.setThumbnailURI(thumbnailURI);
        }

        if (playURI != null) {
            mImagePlayerControlView.setImageURI(playURI);
        }

        mImagePlayerControlView.setKeepScreenOn(true);
        mImagePlayerControlView.setRenderModel(mRenderModel);
        mImagePlayerControlView.setWatchModel(mWatchModel);
        mImagePlayerControlView.setOnTouchScreenListener(this);
        mImagePlayerControlView.setScreenOrientation(1);
        // Progress uses a 0–360 scale: 300 of 1200 bytes gives 360 * 300 / 1200 = 90. With nothing
        // downloaded it stays 0.
        if (mMediaFrom == VideoPlayerActivity.MEDIA_FROM_CAMERA && mvMedia != null) {
            int progress = 0;
            if (mvMedia.getDownloadedSize() > 0) {
                progress = (int) (360 * mvMedia.getDownloadedSize() / mvMedia.getSize());
            }
            mTopBarLand.updateDownloadProgress(progress);
            mBottomBarPort.updateDownloadProgress(progress);
        }

        // Brings the gyro and share buttons in line with the view state and mAlreadyDownloaded
        // once all the views exist.
        updatePhoneGyroStatus();
        updateShareBtnStatus();
    }

    /**
     * Pushes the downloaded flag to all four bars, since the share, export and similar buttons
     * depend on having a local file.
     */
    private void updateShareBtnStatus() {
        mTopBarLand.updateWithFileDownloaded(mAlreadyDownloaded);
        mTopBarPort.updateWithFileDownloaded(mAlreadyDownloaded);
        mBottomBarLand.updateWithFileDownloaded(mAlreadyDownloaded);
        mBottomBarPort.updateWithFileDownloaded(mAlreadyDownloaded);
    }


    /**
     * Passes a null event to the player view's double-tap handling; the null check covers calls
     * made before the view is bound.
     */
    private void backToOriginVision() {
        if (mImagePlayerControlView != null) {
            mImagePlayerControlView.onDoubleTap(null);
        }
    }


    /**
     * The event bus and download listener registrations made here are undone in onDestroy, and the
     * download listener also in onPause when finishing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mImagePlayerControlView.onStart();
        EventHelper.register(this);
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);
    }

    /**
     * Local preview refreshes the export state on every resume. The first resume only clears
     * mIsFirst, and later resumes check that the shown file still exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (playerBarModel == MODE_LOCAL_PREVIEW) {
            updateExportStatus();
        }

        if (mIsFirst) {
            mIsFirst = false;
        } else if (playerBarModel == MODE_LOCAL_PREVIEW && Util.isNotValidFile(playURI)) {
            finish();
            ToastUtil.toastShow(R.string.file_not_exist);
        } else if (playerBarModel == MODE_CAMERA_PREVIEW && mAlreadyDownloaded && Util.isNotValidFile(playURI)) {
            // In camera preview with a local copy whose file is gone, the local record is deleted
            // while mvMedia still holds its old path. The path, size and status are then reset and
            // saved, and the screen returns to the not-downloaded state with status 0.
            MVMediaManager.sharedInstance().deleteLocalMedias(Collections.singletonList(mvMedia));

            mvMedia.setLocalPath(null);
            mvMedia.setDownloadedSize(0);
            mvMedia.setDownloadStatus(0);
            mvMedia.save();

            mAlreadyDownloaded = false;
            mTopBarLand.updateDownloadStatus(0);
            mBottomBarPort.updateDownloadStatus(0);
            updateShareBtnStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mImagePlayerControlView.onStop();
    }

    /**
     * The null check covers a view that was never bound. onPause may already have removed the same
     * listeners and destroyed the view when finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mImagePlayerControlView != null) {
            mImagePlayerControlView.onDestroy();
        }
        removeHideBarRunnable();
        EventHelper.unRegister(this);
        MVCameraClient.getInstance().removeStateListener(mCameraStateListener);
        MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(this);
        OTGHelper.getInstance().removeListener(this);
    }

    /**
     * Moves the visible content info and more menu from the old orientation's bars to the new
     * one's. The bars are swapped only if the old pair was visible or this is the first layout,
     * and the auto-hide is then re-armed.
     */
    private void onScreenOrientationChanged(int direction) {
        orientation = direction;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mTopBarLand.isContentInfoShow()) {
                mTopBarLand.hideContentInfoView();
                if (mBottomBarPort.isContentInfoHide()) {
                    mBottomBarPort.showContentInfoView();
                }
            } else if (mBottomBarPort.isContentInfoShow()) {
                mBottomBarPort.hideContentInfoView();
            }

            if (mBottomBarLand.isShow() || mIsFirst) {
                // Captured before hiding the landscape bars so the open menu can be carried over
                // to the portrait bottom bar.
                boolean isLandMenuShow = mTopBarLand.isMoreMenuShow();
                hideLandControlBar(0);
                showPortControlBar(0);
                if (isLandMenuShow) {
                    mTopBarLand.hideMoreMenu();
                    if (mBottomBarPort.isMoreMenuHide()) {
                        mBottomBarPort.showMoreMenu();
                    }
                } else if (mBottomBarPort.isMoreMenuShow()) {
                    mBottomBarPort.hideMoreMenu();
                }
                reScheduleHideBarRunnable();
            }
        } else {
            if (mBottomBarPort.isContentInfoShow()) {
                mBottomBarPort.hideContentInfoView();
                if (mTopBarLand.isContentInfoHide()) {
                    mTopBarLand.showContentInfoView();
                }
            } else if (mTopBarLand.isContentInfoShow()) {
                mTopBarLand.hideContentInfoView();
            }

            if (mBottomBarPort.isBottomBarShow() || mIsFirst) {
                // Captured before hiding the portrait bars so the open menu can be carried over to
                // the landscape top bar.
                boolean isPortMenuShow = mBottomBarPort.isMoreMenuShow();
                hidePortControlBar(0);
                showLandControlBar(0);
                if (isPortMenuShow) {
                    mBottomBarPort.hideMoreMenu(0);
                    if (mTopBarLand.isMoreMenuHide()) {
                        mTopBarLand.showMoreMenu();
                    }
                } else if (mTopBarLand.isMoreMenuShow()) {
                    mTopBarLand.hideMoreMenu();
                }

                reScheduleHideBarRunnable();
            }
        }

        // The player view gets the rotation reported by getScreenRotationOnPhone rather than the
        // Configuration constant.
        if (mImagePlayerControlView != null) {
            mImagePlayerControlView.setScreenOrientation(getScreenRotationOnPhone());
        }
        Log.d("orientation", "" + orientation);
    }

    /**
     * Portrait checks the portrait bottom bar and landscape checks the landscape bottom bar;
     * before the first resume, both count as visible.
     */
    private boolean isControlBarShow() {
        boolean show = false;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mBottomBarPort.isBottomBarShow() || mIsFirst) {
                show = true;
            }
        } else {
            if (mBottomBarLand.isShow() || mIsFirst) {
                show = true;
            }
        }

        return show;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The bars are switched before the superclass handles the configuration change.
        onScreenOrientationChanged(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only Message events are handled. CLEAR_UPLOAD_ACTIVITY always closes. SD_CARD_UNMOUNTED
     * closes only in camera preview. SHARE_PLATFORM_CLICK closes only when obj is a share platform
     * type. ENTER_PLAYER_FROM_OTG closes unless mMediaFrom is MEDIA_FROM_OTG.
     */
    public void onEvent(Object event) {
        // Assumes every event delivered to this subscriber is a Message; any other type fails the
        // cast.
        Message msg = (Message) event;
        if (msg.what == CustomMessageConstant.CLEAR_UPLOAD_ACTIVITY) {
            finish();
        } else if (msg.what == CustomMessageConstant.SD_CARD_UNMOUNTED) {
            if (playerBarModel == MODE_CAMERA_PREVIEW)
                finish();
        } else if (msg.what == CustomMessageConstant.SHARE_PLATFORM_CLICK) {
            if (msg.obj instanceof ENUM_SHARE_PLATFORM_TYPE) {
                finish();
            }

        } else if (msg.what == CustomMessageConstant.ENTER_PLAYER_FROM_OTG) {
            if (mMediaFrom != VideoPlayerActivity.MEDIA_FROM_OTG) {
                finish();
            }
        }
    }

    /**
     * A tap closes the content info first, otherwise the more menu, and only when neither was open
     * does it toggle the bars.
     */
    @Override
    public void onSingleTapUp(PanoramaControlView view) {
        if (!hideContentInfo()) {
            if (!hideMoreMenu()) {
                if (isControlBarShow()) {
                    hideButtonBar();
                } else {
                    showButtonBar();
                }
            }
        }
    }

    /**
     * Shows the current orientation's bars and the helper's buttons over 300 ms, then re-arms the
     * auto-hide.
     */
    private void showButtonBar() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            showPortControlBar(300);
        } else {
            showLandControlBar(300);
        }
        mContinuousBrowserHelper.showButton(300);

        reScheduleHideBarRunnable();
    }

    private void showLandControlBar(int duration) {
        mTopBarLand.showTitleBar(duration);
        mBottomBarLand.show(duration);
    }

    private void showPortControlBar(int duration) {
        mTopBarPort.show(duration);
        mBottomBarPort.showBottomBar(duration, null);
    }

    private void hideLandControlBar(int duration) {
        mTopBarLand.hideTitleBar(duration);
        mBottomBarLand.hide(duration);
    }

    private void hidePortControlBar(int duration) {
        mTopBarPort.hide(duration);
        mBottomBarPort.hideBottomBar(duration, null);
    }

    private void hideButtonBar() {
        hideButtonBar(300);
    }

    /**
     * A negative duration becomes 300. Nothing hides while the more menu is open or the bars are
     * already hidden, and in that case the helper buttons are left as they are too.
     */
    private void hideButtonBar(int duration) {
        if (duration < 0) {
            duration = 300;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mBottomBarPort.isMoreMenuShow() || mBottomBarPort.isBottomBarHide()) {
                return;
            }
            hidePortControlBar(duration);
        } else {
            if (mTopBarLand.isMoreMenuShow() || mTopBarLand.isTitleBarHide()) {
                return;
            }
            hideLandControlBar(duration);
        }
        mContinuousBrowserHelper.hideButton(duration);
    }



    @Override
    public void onBackClick(View view) {
        finish();
    }

    /**
     * Closes the menu and bars before handing playURI to the system share sheet.
     */
    @Override
    public void onShareClick(View view) {
        hideMoreMenuAndControlBar();
        Util.shareBySystem(this, playURI, 0);
    }

    /**
     * When a menu was open, the bars hide 350 ms later so the menu animation can finish first.
     */
    private void hideMoreMenuAndControlBar() {
        if (hideMoreMenu()) {
            mTopBarLand.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideButtonBar();
                }
            }, 350);
        } else {
            hideButtonBar();
        }
    }

    /**
     * Closes this player and opens the editor with the same media and the current render model.
     */
    @Override
    public void onEditClick(View view) {
        finish();
        ImageEditorActivity.startActivity(this, mvMedia, mRenderModel);
    }

    /**
     * Any tap re-arms the auto-hide. With a null mvMedia nothing else happens; an existing
     * downloaded copy only produces a toast.
     */
    @Override
    public void onDownloadClick(View view) {
        reScheduleHideBarRunnable();
        if (mvMedia != null) {
            // STATUS_DOWNLOADING is treated as downloading. The delete confirmation refuses to
            // delete in the same status.
            if (mvMedia.getDownloadStatus() == MVMedia.STATUS_DOWNLOADING) {
                ToastUtil.toastShow(R.string.madv_video_downloading);
            } else {
                MVMedia m = MVMedia.obtainDownloadedMedia(mvMedia);
                if (m == null) {
                    downloadMedia(mvMedia, true);
                } else {
                    ToastUtil.toastShow(R.string.madv_video_downloaded);
                }
            }
        }
    }

    /**
     * Asks for confirmation first. The download status is checked when the user confirms, because
     * a download may have started while the dialog was open.
     */
    @Override
    public void onDeleteClick(View view) {
        if (mvMedia != null) {
            BottomTextDialog.obtain(this).content(R.string.madv_confirm_on_delete)
                    .title(R.string.system_remider_text)
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mvMedia.getDownloadStatus() == MVMedia.STATUS_DOWNLOADING) {
                                ToastUtil.toastShow(R.string.download_ing_can_not_delete);
                            } else {
                                List<MVMedia> mvMedias = new ArrayList<>();
                                mvMedias.add(mvMedia);
                                // The delete target follows mMediaFrom: MEDIA_FROM_CAMERA deletes
                                // camera media, MEDIA_FROM_LOCAL and MEDIA_FROM_OTG delete local
                                // media, and MEDIA_FROM_OTG also posts
                                // UPDATE_OTG_LIST_DUE_TO_DELETE_LOCAL. Any other value deletes
                                // nothing but still closes.
                                if (mMediaFrom == VideoPlayerActivity.MEDIA_FROM_CAMERA) {
                                    MVMediaManager.sharedInstance().deleteCameraMedias(mvMedias);
                                } else if (mMediaFrom == VideoPlayerActivity.MEDIA_FROM_LOCAL) {
                                    MVMediaManager.sharedInstance().deleteLocalMedias(mvMedias);
                                } else if (mMediaFrom == VideoPlayerActivity.MEDIA_FROM_OTG) {
                                    MVMediaManager.sharedInstance().deleteLocalMedias(mvMedias);
                                    EventHelper.post(CustomMessageConstant.UPDATE_OTG_LIST_DUE_TO_DELETE_LOCAL);
                                }
                                finish();
                            }
                        }
                    }).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player view is paused on every pause, not only when finishing.
        mImagePlayerControlView.onPause();

        // Listeners are removed and the player view is destroyed here only when finishing. onDestroy
        // removes the listeners and calls the view's onDestroy again.
        if (isFinishing()) {
            MVCameraClient.getInstance().removeStateListener(mCameraStateListener);
            MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(this);
            OTGHelper.getInstance().removeListener(this);
            mImagePlayerControlView.onDestroy();
        }
    }

    /**
     * The selected display mode becomes the render model for both bottom bars, the player view and
     * the browser helper.
     */
    @Override
    public void onPanBallClick(View view, int displayMode) {
        reScheduleHideBarRunnable();
        mRenderModel = displayMode;
        mBottomBarLand.setRenderModel(mRenderModel);
        mBottomBarPort.setRenderModel(mRenderModel);
        mImagePlayerControlView.setRenderModel(mRenderModel);
        mContinuousBrowserHelper.updateRenderMod(mRenderModel);
    }

    /**
     * The watch mode goes to the landscape top bar and the portrait bottom bar, which hold that
     * control, and to the view and helper.
     */
    @Override
    public void onWholeSplitClick(View view, int watchMode) {
        reScheduleHideBarRunnable();
        mWatchModel = watchMode;
        mTopBarLand.setWatchModel(mWatchModel);
        mBottomBarPort.setWatchModel(mWatchModel);
        mImagePlayerControlView.setWatchModel(mWatchModel);
        mContinuousBrowserHelper.updateWatchMode(mWatchModel);
    }


    /**
     * Events for other media are ignored. For this media, the incoming instance replaces mvMedia,
     * so later reads of its local path and status use the latest values.
     */
    @Override
    public void didDownloadStatusChange(MVMedia m, int status, int error) {
        if (m.isEqualRemoteMedia(mvMedia)) {
            mvMedia = m;
            mTopBarLand.updateDownloadStatus(status);
            mBottomBarPort.updateDownloadStatus(status);
            // On STATUS_DONE with a local path, the player switches to the local file and enables
            // share and content info. The finish toast shows even when the path is empty.
            if (status == MVMedia.STATUS_DONE) {
                if (!TextUtils.isEmpty(mvMedia.getLocalPath())) {
                    mAlreadyDownloaded = true;
                    playURI = mvMedia.getLocalPath();
                    mImagePlayerControlView.setImageURI(playURI);
                    mImagePlayerControlView.updateImage();
                    updateShareBtnStatus();
                    setContentInfoView();
                }
                ToastUtil.toastShow(R.string.madv_video_download_finish);
            }
        }
    }

    /**
     * Progress uses the same 0–360 scale as initView: 256 of 1024 bytes gives 90, and a total of 0
     * gives 0.
     */
    @Override
    public void didDownloadProgressChange(MVMedia m, long downloadedBytes, long totalBytes) {
        if (m.isEqualRemoteMedia(mvMedia)) {
            mvMedia = m;
            int progress = 0;
            if (totalBytes > 0) {
                progress = (int) (360 * downloadedBytes / totalBytes);
            }
            mTopBarLand.updateDownloadProgress(progress);
            mBottomBarPort.updateDownloadProgress(progress);
        }
    }

    /**
     * Returns true only when the current orientation's more menu was shown and actually closed; in
     * that case the auto-hide is re-armed.
     */
    private boolean hideMoreMenu() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mBottomBarPort.isMoreMenuShow()) {
                if (mBottomBarPort.hideMoreMenu()) {
                    reScheduleHideBarRunnable();
                    return true;
                }
            }
        } else {
            if (mTopBarLand.isMoreMenuShow()) {
                if (mTopBarLand.hideMoreMenu()) {
                    reScheduleHideBarRunnable();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether the current orientation's content info view was hidden, letting callers stop
     * at the first layer closed.
     */
    private boolean hideContentInfo() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return mBottomBarPort.hideContentInfoView();
        } else {
            return mTopBarLand.hideContentInfoView();
        }
    }


    /**
     * Back closes the content info first, then the more menu, and only when neither was open does
     * it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (!hideContentInfo()) {
            if (!hideMoreMenu()) {
                super.onBackPressed();
            }
        }
    }

    /**
     * Most OTG callbacks take no action on this screen; only onOff can close it.
     */
    @Override
    public void onAttach() {
    }

    @Override
    public void onDocked(OTGDevice d) {
    }

    @Override
    public void onNoSDCard() {
    }

    @Override
    public void onFetchCapacity(OTGDevice d) {
    }

    @Override
    public void onDataPrepared(OTGDevice d) {
    }

    @Override
    public void onError(String err) {
    }

    @Override
    public void onOff() {
        // Only media from source MEDIA_FROM_OTG closes when this listener receives onOff.
        if (mMediaFrom == VideoPlayerActivity.MEDIA_FROM_OTG) {
            finish();
        }
    }

    @Override
    public void onDelete(MVMedia media, boolean success) {
    }
}
