/*
 * Plays one panoramic video in a full-screen activity whose source, display modes and media record
 * come from intent extras. VideoPlayerControlView renders the video and reports player events back
 * through listener callbacks, while two portrait bars and two landscape bars forward user clicks
 * to this activity. The orientation field decides which pair of bars is shown and updated, and one
 * shared runnable posted on the player view hides the bars 3000 ms after the last interaction.
 * Play position and play/pause status are copied into fields on pause, on phone calls and into
 * saved state, then given back to the player on resume. Camera, download, OTG, event-bus and
 * telephony listeners are registered at creation or start and removed when pausing while
 * finishing, on stop or on destroy; several of them close the page when the media source goes
 * away.
 */
package module.home.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bootstrap.appContainer.AppConst;
import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.MetaData;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.ConnectivityCheckManager;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.StateListenerAdapter;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import module.CustomMessageConstant;
import module.home.udisk.OTGDevice;
import module.home.udisk.OTGHelper;
import module.home.udisk.OTGListener;
import module.home.view.VideoPlayerLandBottomView;
import module.home.view.VideoPlayerLandTopView;
import module.home.view.VideoPlayerPortBottomView;
import module.home.view.VideoPlayerPortTopView;
import module.mediaeditor.activity.MediaEditorActivity;
import module.mediaeditor.utils.VideoUtil;
import module.mediaplayer.PanoramaControlView;
import module.mediaplayer.VideoPlayerControlView;
import module.mediaplayer.VideoPlayerOnClickListener;
import module.protocol.ENUM_SHARE_PLATFORM_TYPE;
import module.utils.ContinuousBrowserHelper;
import module.utils.DateUtil;
import module.utils.MediaScannerUtil;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.EventHelper;
import uikit.component.FreshGuideHelper;
import uikit.component.MyProgressDialog;
import uikit.component.PrivacyManager;
import uikit.component.SPHelper;
import uikit.component.SpotSeekBar;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.ViewHelper;
import uikit.component.base.BaseSnsShareActivity;
import uikit.component.base.BottomTextDialog;

/**
 * Receives callbacks from the player view (touch, status, export, errors), from the four control
 * bars (clicks and seek bar), from the media manager (downloads), from connectivity checks and
 * from OTG devices, all on this one instance.
 */
public class VideoPlayerActivity extends BaseSnsShareActivity implements PanoramaControlView.OnTouchScreenListener, VideoPlayerControlView.OnPlayerStatusChangeListener, VideoPlayerOnClickListener, MVMediaManager.MediaDownloadStatusListener, ConnectivityCheckManager.ConnectivityCallBack , OTGListener{
    /**
     * Keys for the intent extras through which callers pass display modes, the media record, the
     * video URI and its origin to onCreate.
     */
    public static final String RENDER_MODEL = "RENDER_MODEL";
    public static final String WATCH_MODEL = "WATCH_MODEL";
    public static final String MV_MEDIA = "MV_MEDIA";
    public static final String VIDEO_URI = "VIDEO_URI";
    public static final String MEDIA_FROM = "MEDIA_FROM";

    public static final String THUMBNAIL_URI = "THUMBNAIL_URI";
    public static final String TOP_BAR_MODEL = "TOP_BAR_MODEL";
    public static final String VIDEO_TITLE = "VIDEO_TITLE";
    public static final String PLAYER_MODEL = "PLAYER_MODEL";
    public static final String POSITION = "POSITION";
    public static final String FAVOR_NUM = "FAVOR_NUM";
    public static final String IS_FAVOR = "IS_FAVOR";
    public static final String FEED_DETAIL = "FEED_DETAIL";

    /**
     * Values for the MEDIA_FROM extra. They choose which delete call is made, whether a thumbnail
     * is set, whether download progress is shown, and whether OTG events close the page.
     */
    public static final int MEDIA_FROM_CAMERA = 0;
    public static final int MEDIA_FROM_LOCAL = 1;
    public static final int MEDIA_FROM_SAMPLE = 2;
    public static final int MEDIA_FROM_OTG = 3;
    public static final int MEDIA_FROM_DISCOVERY = 4;

    public static final String FILE_NAME = "FILE_NAME";

    /**
     * Values for playerBarModel. Camera preview enables the download and camera-disconnect
     * handling; local preview enables the guide, export and the file-exists check in onResume.
     */
    public static final int MODE_CAMERA_PREVIEW = 2;
    public static final int MODE_LOCAL_PREVIEW = 3;
    /**
     * Values for videoSourceType. They choose the source label on the bars and the button marked
     * as selected in the source dialog.
     */
    public static final int VIDEO_SOURCE_AUTO = 1;
    public static final int VIDEO_SOURCE_FLUENT = 2;
    public static final int VIDEO_SOURCE_HIGH = 3;
    public static final int VIDEO_SOURCE_SUPER_HIGH = 4;
    /**
     * Bundle keys used to carry the play snapshot across activity recreation.
     */
    private static final String MEDIA_PLAY_POSITION_KEY = "MEDIA_PLAY_POSITION_KEY";
    private static final String MEDIA_PLAY_STATUS_KEY = "MEDIA_PLAY_STATUS_KEY";

    /**
     * Needs both flags: mWithGyroData is set from the gyro size in the media metadata in
     * onPrepared, and mWithFrameTime is set from the first nonzero surface timestamp, so this only
     * turns true once both events have happened.
     */
    protected boolean isGyroAdjustAvailable() {
        //这个方法的作用，如果返回true，则ROLL/PITCH菜单可用。
        return mWithGyroData && mWithFrameTime;
    }
    /**
     * Called from onPrepared and onSurfaceTextureTimestampUpdated, the two places where one of the
     * availability flags can change, so the gyro-correct buttons get re-enabled or disabled.
     */
    protected void setGyroButtonVisibility() {
        updateGyoAdjustStatus();
    }

    private VideoPlayerLandTopView mTopBarLand;
    private VideoPlayerPortTopView mTopBarPort;
    private VideoPlayerLandBottomView mBottomBarLand;
    private VideoPlayerPortBottomView mBottomBarPort;
    private VideoPlayerControlView mVideoPlayerControlView;
    private TelephonyManager telephonyManager;

    /**
     * Last orientation applied by onScreenOrientationChanged; most show/hide logic uses it to pick
     * the portrait pair (port top plus port bottom) or the landscape pair of bars.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private String thumbnailURI;
    private int playerBarModel = MODE_LOCAL_PREVIEW;
    /**
     * A value of 1 lets the play/pause button pause; with 2, a pause click only shows a toast, and
     * a finished seek resumes the play-state display.
     */
    private int mPlayerModel = 1;
    private int mRenderModel = 3;
    private int mWatchModel = 1;
    /**
     * Snapshot of the player taken in onPause and on an incoming call, then given back to the
     * player in onResume, after a call ends and after recreation.
     */
    private int mCurrentPlayPosition = 0;
    private boolean mCurrentPlayStatus = false;

    private MVMedia mvMedia;
    /**
     * playURI is the URI most recently given to the player view. It starts equal to videoOrgURI
     * and changes when a source is picked in the dialog, when a download finishes, or when a
     * deleted download makes camera preview fall back to the camera copy.
     */
    private String title,playURI,videoOrgURI,videoFluentURI ,videoHighURI,videoSuperHighURI;
    private int videoSourceType = VIDEO_SOURCE_AUTO;
    private Runnable mHideBarRunnable;
    private MediaPlayer mMediaPlayer;
    /**
     * mAlreadyDownloaded means the video plays from a valid local copy of mvMedia. mIsStitched
     * comes from the metadata in onPrepared and switches export and share between direct use of
     * the file and going through ExportVideoActivity.
     */
    private boolean mAlreadyDownloaded, mIsStitched, mIsContinuousBrowserMode;
    private String filename;
    private boolean mNeedLogin;
    private int isLike, likeNum, positon,mMediaFrom;

    private FreshGuideHelper mFreshGuideHelper;
    /**
     * True until the first onResume. While true, isControlBarShow and onScreenOrientationChanged
     * treat the bars as visible, so the first orientation pass in initView lays them out.
     */
    private boolean mIsFirst = true;
    /**
     * Read by the phone listener so that playback only restarts after a call when the page is in
     * the foreground.
     */
    private boolean mIsResumed;

    private MVCameraClient.StateListener mCameraStateListener;

    /**
     * mIsDragging stops onSeekComplete from switching the bars back to playing during a drag.
     * mIsMakingScreenShot blocks a second snapshot until the first callback has run.
     */
    private boolean mIsDragging, mIsMakingScreenShot;
    /**
     * Last seek bar value set by the user, on a 0..1000 scale that is turned into milliseconds
     * against the video duration.
     */
    private int progressFromUser;
    private ContinuousBrowserHelper mContinuousBrowserHelper;

    private boolean mWithGyroData = false;
    private boolean mWithFrameTime = false;
    /**
     * Stored preference for gyro correction. onGyroAdjustClick toggles it and writes it back, and
     * initView hands it to the player view.
     */
    private boolean isGyroAdjustEnabled = SystemInfo.getGyroAdjustStatus();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_player_activity);
        Intent intent = getIntent();

        // Read before initView, because initView applies this orientation through
        // onScreenOrientationChanged.
        orientation = getResources().getConfiguration().orientation;

        playerBarModel = intent.getIntExtra(TOP_BAR_MODEL,MODE_LOCAL_PREVIEW);
        mPlayerModel = intent.getIntExtra(PLAYER_MODEL,1);
        mRenderModel = intent.getIntExtra(RENDER_MODEL,3);
        mWatchModel = intent.getIntExtra(WATCH_MODEL,1);
        mMediaFrom = intent.getIntExtra(MEDIA_FROM,MEDIA_FROM_CAMERA);
        mIsContinuousBrowserMode = intent.getBooleanExtra(ContinuousBrowserHelper.CONTINUOUS_BROWSER_MODE,false);
        videoOrgURI = intent.getStringExtra(VIDEO_URI);
        thumbnailURI = intent.getStringExtra(THUMBNAIL_URI);
        // When no VIDEO_URI extra is given, the intent data URI is used instead, for example when
        // another app opens a video with this activity.
        if (TextUtils.isEmpty(videoOrgURI)) {
            //兼容从第三方直接播放视频。
            Uri uri = intent.getData();
            if (uri != null) {
                videoOrgURI = uri.toString();
            }
        }

        mvMedia = (MVMedia)intent.getSerializableExtra(MV_MEDIA);
        title = intent.getStringExtra(VIDEO_TITLE);
        // Sample media replace the passed title with their own, unless their title is empty.
        if (MVMedia.isSample(mvMedia)) {
            String t = mvMedia.getTitle();
            if (Util.isNotEmpty(t)) {
                title = t;
            }
        }
        filename = intent.getStringExtra(FILE_NAME);

        isLike = intent.getIntExtra(IS_FAVOR,0);
        likeNum = intent.getIntExtra(FAVOR_NUM, 0);
        positon = intent.getIntExtra(POSITION, 0);

        // The remote path of the media record is the last fallback, so a caller that passes
        // neither a URI extra nor intent data must pass MV_MEDIA.
        if (Util.isEmpty(videoOrgURI)) {
            videoOrgURI = mvMedia.getRemotePath();
        }

        // Example: a local path of /x/a.mp4 that equals videoOrgURI and names a valid file gives
        // true; a remote URI, a path that differs or a missing file gives false, and so does a
        // null mvMedia.
        mAlreadyDownloaded = mvMedia != null && Util.isAllNotEmptyAndEquals(mvMedia.getLocalPath(), videoOrgURI)
                && Util.isValidFile(videoOrgURI);

        // On recreation the saved snapshot is restored. On a fresh start playback is requested
        // from position 0, and the player actually starts in onResume.
        if (savedInstanceState != null) {
            mCurrentPlayPosition = savedInstanceState.getInt(MEDIA_PLAY_POSITION_KEY, 0);
            mCurrentPlayStatus = savedInstanceState.getBoolean(MEDIA_PLAY_STATUS_KEY, false);
        } else {
            mCurrentPlayPosition = 0;
            mCurrentPlayStatus = true;//由于不在onCreate做播放操作，所以此处强制设置播放。
        }
        // Must run before initView, which hands playURI to the player view.
        initVideoSource();

        // Created before initView, because onScreenOrientationChanged, which initView calls, uses
        // the guide helper through refreshGuideView.
        mFreshGuideHelper = FreshGuideHelper.obtain((RelativeLayout) getViewById(R.id.root), "isFirstVideoPlayer");
        initView();
        mHideBarRunnable = new Runnable() {
            @Override
            public void run() {
                hideButtonBar();
            }
        };
        // While the first-run guide is shown, the auto-hide timer only starts once the user
        // dismisses the guide with its OK button.
        if (needShowGuide()) {
            mFreshGuideHelper.okListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reScheduleHideBarRunnable();
                }
            });
            refreshGuideView();
        } else {
            reScheduleHideBarRunnable();
        }

        // In camera preview with a camera connected, a media record that already has a downloaded
        // copy sets both download indicators to status 4 from the start.
        if (MODE_CAMERA_PREVIEW == playerBarModel && MVCameraClient.getInstance().connectingCamera() != null) {
            MVMedia downloadedMedia = MVMedia.obtainDownloadedMedia(mvMedia);
            if (downloadedMedia != null) {
                mTopBarLand.updateDownloadStatus(4);
                mBottomBarPort.updateDownloadStatus(4);
            }
        }

        // Call-state listening is turned off again with LISTEN_NONE in onPause when finishing and
        // in onDestroy.
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Both callbacks only act in camera preview. A change of work state to 2 closes the page
        // when no local copy exists; a disconnect closes it when no local copy exists or when
        // AppConst.sFinishOnCameraDisconnected is set.
        mCameraStateListener = new StateListenerAdapter() {
            @Override
            public void didWorkStateChange(int workState) {
                if (workState == 2 && playerBarModel == MODE_CAMERA_PREVIEW) {
                    if (!mAlreadyDownloaded) {
                        //非下载文件下，工作状态变化时关闭本页面。
                        finish();
                    }
                }
            }

            @Override
            public void didDisconnect(int reason) {
                if (playerBarModel == MODE_CAMERA_PREVIEW) {
                    if (AppConst.sFinishOnCameraDisconnected || !mAlreadyDownloaded) {
                        //非下载文件下，或者开关打开情况下，如果连接状态发生变化，则关闭本页面。
                        finish();
                    }
                }
            }
        };
        MVCameraClient.getInstance().addStateListener(mCameraStateListener);
        OTGHelper.getInstance().addListener(this);
        setContentInfoView();

        // Camera preview gets its export state later, from onPrepared or when a download finishes.
        if (playerBarModel == MODE_LOCAL_PREVIEW) {
            updateExportStatus();
        }

        PrivacyManager.getInstance().setOnAgreeListener(null);
        PrivacyManager.getInstance().checkDeclareAndItems(this);
    }

    /**
     * Every hide runnable is posted on the player view, so it has to be removed through that same
     * view.
     */
    private void removeHideBarRunnable() {
        mVideoPlayerControlView.removeCallbacks(mHideBarRunnable);
    }

    /**
     * While mIsFirst is still true the bars count as shown, so the first tap hides them.
     */
    private boolean isControlBarShow() {
        boolean isShow = false;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isShow = mBottomBarPort.isBottomBarShow() || mIsFirst;
        } else {
            isShow = mBottomBarLand.isShow() || mIsFirst;
        }
        return isShow;
    }

    /**
     * Removing before posting keeps at most one hide runnable pending, so each interaction pushes
     * the hide back to 3000 ms from now.
     */
    private void reScheduleHideBarRunnable() {
        removeHideBarRunnable();
        mVideoPlayerControlView.postDelayed(mHideBarRunnable, 3000);
    }

    /**
     * The timer only restarts when the menu closes; while a menu is open, hideButtonBar returns
     * early anyway.
     */
    @Override
    public void onMoreClick(boolean opening) {
        if (!opening) {
            reScheduleHideBarRunnable();
        }
    }

    /**
     * Toggling is ignored unless both the gyro metadata and frame timestamps are present. The new
     * value is saved before it is pushed to the player view, and the switch icons are refreshed
     * from the player view's own state.
     */
    @Override
    public void onGyroAdjustClick() {
        if (isGyroAdjustAvailable()) {
            isGyroAdjustEnabled = !isGyroAdjustEnabled;
            SystemInfo.setGyroAdjustStatus(isGyroAdjustEnabled);
            if (mVideoPlayerControlView != null) {
                mVideoPlayerControlView.setGyroAdjustEnabled(isGyroAdjustEnabled);
                updateGyroSwitcherStatus();
            }
        }
    }

    /**
     * runOnUiThread runs the update at once on the UI thread and posts it otherwise, so this is
     * safe to call from player callbacks.
     */
    private void updateGyoAdjustStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean enable = isGyroAdjustAvailable();
                mBottomBarPort.setGyroCorrectEnabled(enable);
                mTopBarLand.setGyroCorrectEnabled(enable);
            }
        });
    }

    /**
     * Reads the state back from the player view instead of using the field, so the icons show what
     * the view actually applied.
     */
    private void updateGyroSwitcherStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBottomBarPort.updateGyroStatus(mVideoPlayerControlView.isGyroAdjustEnabled());
                mTopBarLand.updateGyroStatus(mVideoPlayerControlView.isGyroAdjustEnabled());
            }
        });
    }

    /**
     * Flips the player view's phone-gyro flag and then redraws both buttons from its new value.
     */
    @Override
    public void onGyroPhoneClick() {
        boolean enabled = mVideoPlayerControlView.isPhoneGyroEnabled();
        mVideoPlayerControlView.setPhoneGyroEnabled(!enabled);
        updatePhoneGyroStatus();
    }

    private void updatePhoneGyroStatus() {
        boolean enabled = mVideoPlayerControlView.isPhoneGyroEnabled();
        mTopBarLand.updatePhoneGyroStatus(enabled);
        mBottomBarPort.updatePhoneGyroStatus(enabled);
    }

    /**
     * Clicks are ignored while a snapshot is in progress; the flag is cleared in the completion
     * callback, which also dismisses the progress dialog.
     */
    @Override
    public void onScreenShotClick() {
        if (!mIsMakingScreenShot) {
            mIsMakingScreenShot = true;
            final MyProgressDialog.LoadingDialogProxy dialog = new MyProgressDialog.LoadingDialogProxy(this, true);
            // The file name is the current time down to the second followed by .JPG, so two
            // snapshots in the same second get the same name.
            String mOutputFileName = DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".JPG";
            final File mOutputFile = new File(AppStorageManager.getScreenShotAlbumDir(), mOutputFileName);
            FilesUtils.makeSure(mOutputFile);
            mVideoPlayerControlView.takeSnapshot(mOutputFile.getAbsolutePath(), new Runnable() {
                @Override
                public void run() {
                    // Scanning the file adds it to the media store so that galleries list it; the
                    // toast shows the album directory.
                    MediaScannerUtil.scanFile(mOutputFile.getPath(), "image/jpeg");
                    ToastUtil.toastShow(getString(R.string.screen_shot_finish_and_save_to_album,
                            AppStorageManager.getScreenShotAlbumDir()));
                    mIsMakingScreenShot = false;
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Unstitched video closes this page and opens the export screen with the current render model
     * and gyro correction. Stitched video does nothing, and every path returns false.
     */
    @Override
    public boolean onExportClick() {
        if(!mIsStitched) {
            finish();
            ExportVideoActivity.startActivity(this, mvMedia, mRenderModel,
                    mVideoPlayerControlView != null ? mVideoPlayerControlView.isGyroAdjustEnabled() : false);
        }
        return false;
    }

    /**
     * Only acts while the bars are visible. It closes the more-menu with a 30 ms animation, hides
     * the bars at 60 ms and shows the info panel at 150 ms, so the steps run one after another. In
     * portrait the auto-hide timer is cancelled; in landscape it is restarted.
     */
    @Override
    public void onContentInfoClick() {
        if (!isControlBarShow()) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mBottomBarPort.hideMoreMenu(30)) {
                removeHideBarRunnable();
                mVideoPlayerControlView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideButtonBar(30);
                    }
                }, 60);
                mVideoPlayerControlView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBottomBarPort.showContentInfoView();
                    }
                }, 150);
            }
        } else {
            if (mTopBarLand.hideMoreMenu(30)) {
                reScheduleHideBarRunnable();
                mVideoPlayerControlView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideButtonBar(30);
                    }
                }, 60);
                mVideoPlayerControlView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTopBarLand.showContentInfoView();
                    }
                }, 150);
            }
        }
    }

    /**
     * Closes the player before opening the screen-recording page for the same media.
     */
    @Override
    public void onRecordingScreenClick() {
        finish();
        RecordingScreenActivity.startActivity(this, mvMedia);
    }


    private void updateExportStatus() {
        if (mvMedia != null) {
            SPHelper helper = SPHelper.obtain(this, "VideoExportRecord");
            Set<String> set = helper.getSet(mvMedia.getLocalPath());
            if (Util.isNotEmpty(set)) {
                for (String path : set) {
                    if (Util.isValidFile(path)) {
                        break;
                    }
                }
            }
        }

        // Export is allowed in local preview or once a camera file has been downloaded; the
        // stitched flag is passed so the bars can change how export is presented.
        boolean enabled = mAlreadyDownloaded || playerBarModel == MODE_LOCAL_PREVIEW;
        mTopBarLand.updateExportStatus(enabled, mIsStitched);
        mBottomBarPort.updateExportStatus(enabled, mIsStitched);
    }

    /**
     * Uses the current configuration, not the orientation field, to choose which guide to show,
     * after clearing any guide already on screen.
     */
    private void refreshGuideView() {
        mFreshGuideHelper.removeGuideView();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            showGuidePort();
        } else {
            showGuideLand();
        }
    }

    /**
     * The guide only appears on first use and only in local preview.
     */
    private boolean needShowGuide() {
        return mFreshGuideHelper.isFirst() && playerBarModel == MODE_LOCAL_PREVIEW;
    }

    /**
     * Waits 100 ms so the edit button is laid out before its bounds are measured. onPlace lines
     * the overlay up with the anchor: for a root bottom of 1920, an anchor bottom of 1800, an
     * anchor top of 1650 and an anchor left of 40, the margins become bottom 120 and left 40 with
     * height 150.
     */
    private void showGuidePort() {
        if (needShowGuide()) {
            final View anchor = ViewHelper.getView(mBottomBarPort, R.id.edit_layout);
            anchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFreshGuideHelper.anchor(anchor)
                            .guideView(R.layout.view_fresh_guide_video_player_port)
                            .anchorOverlay(R.id.anchor_top)
                            .place(new FreshGuideHelper.Processor() {
                                @Override
                                public void onPlace(View anchorTop, Rect rectRoot, Rect rectAnchor) {
                                    int bottomMargin = rectRoot.bottom - rectAnchor.bottom;
                                    int leftMargin = rectAnchor.left;
                                    ViewGroup.MarginLayoutParams lp = (
                                            ViewGroup.MarginLayoutParams)anchorTop.getLayoutParams();
                                    lp.leftMargin = leftMargin;
                                    lp.bottomMargin = bottomMargin;
                                    lp.height = rectAnchor.bottom - rectAnchor.top;
                                }
                            });
                }
            }, 100);
        }
    }

    private void showGuideLand() {
    }

    /**
     * Playback always starts on the original URI; other sources only replace it when chosen in the
     * source dialog.
     */
    private void initVideoSource() {
        playURI = videoOrgURI;
    }

    /**
     * Builds the continuous-browse helper, links the four bars to this listener, copies the modes
     * and title onto the bars, then sets up the player view and fills in the gyro and share state.
     */
    private void initView() {
        mContinuousBrowserHelper = new ContinuousBrowserHelper(this, mvMedia, mMediaFrom);
        mContinuousBrowserHelper.enableContinuousBrowser(true);
        mContinuousBrowserHelper.updateRenderMod(mRenderModel);
        mContinuousBrowserHelper.updateWatchMode(mWatchModel);
        mVideoPlayerControlView = (VideoPlayerControlView) findViewById(R.id.video_player);
        mTopBarLand = (VideoPlayerLandTopView) findViewById(R.id.top_bar_land);
        mTopBarPort = (VideoPlayerPortTopView) findViewById(R.id.top_bar_port);
        mBottomBarLand = (VideoPlayerLandBottomView) findViewById(R.id.bottom_bar_land);
        mBottomBarPort = (VideoPlayerPortBottomView) findViewById(R.id.bottom_bar_port);
        mTopBarLand.setVideoPlayerOnClickListener(this);
        mTopBarPort.setVideoPlayerOnClickListener(this);
        mBottomBarLand.setVideoPlayerOnClickListener(this);
        mBottomBarPort.setVideoPlayerOnClickListener(this);

        mTopBarLand.switchTopBarMode(playerBarModel);
        mTopBarPort.switchTopBarMode(playerBarModel);
        mBottomBarLand.switchBottomBarMode(playerBarModel);
        mBottomBarPort.switchBottomBarMode(playerBarModel);
        mTopBarLand.setTitleText(title);
        mTopBarPort.setTitleText(title);
        // Play/pause stays disabled until onPrepared gives a player.
        mBottomBarLand.setPlayPauseEnable(false);
        mBottomBarPort.setPlayPauseEnable(false);
        mBottomBarLand.setRenderModel(mRenderModel);
        mBottomBarPort.setRenderModel(mRenderModel);
        mTopBarLand.setWatchModel(mWatchModel);
        mBottomBarPort.setWatchModel(mWatchModel);
        // Runs with mIsFirst still true, so the bars for the current orientation are shown and the
        // auto-hide timer is scheduled.
        onScreenOrientationChanged(orientation);


        switch (videoSourceType){
            case VIDEO_SOURCE_AUTO:
                mTopBarLand.setSourceText(getString(R.string.madv_video_source_auto));
                mBottomBarPort.setSourceText(getString(R.string.madv_video_source_auto));
                break;
            case VIDEO_SOURCE_FLUENT:
                mTopBarLand.setSourceText(getString(R.string.madv_video_source_fluent));
                mBottomBarPort.setSourceText(getString(R.string.madv_video_source_fluent));
                break;
            case VIDEO_SOURCE_HIGH:
                mTopBarLand.setSourceText(getString(R.string.madv_video_source_high));
                mBottomBarPort.setSourceText(getString(R.string.madv_video_source_high));
                break;
            case VIDEO_SOURCE_SUPER_HIGH:
                mTopBarLand.setSourceText(getString(R.string.madv_video_source_super_high));
                mBottomBarPort.setSourceText(getString(R.string.madv_video_source_super_high));
                break;
        }

        mVideoPlayerControlView.setKeepScreenOn(true);
        mVideoPlayerControlView.setVideoURI(playURI);
        // Sample media get no thumbnail on the player view.
        if(MEDIA_FROM_SAMPLE != mMediaFrom) {
            mVideoPlayerControlView.setThumbnailURI(thumbnailURI);
        }
        mVideoPlayerControlView.setVideoPlayerModel(mPlayerModel);
        mVideoPlayerControlView.setRenderModel(mRenderModel);
        mVideoPlayerControlView.setWatchModel(mWatchModel);
        mVideoPlayerControlView.setOnTouchScreenListener(this);
        mVideoPlayerControlView.setOnPlayerStatusChangeListener(this);
        // Replaces the value that onScreenOrientationChanged set above with 1, until the next
        // orientation change.
        mVideoPlayerControlView.setScreenOrientation(1);
        mVideoPlayerControlView.setGyroAdjustEnabled(isGyroAdjustEnabled);
        mVideoPlayerControlView.setContinuousBrowserMode(mIsContinuousBrowserMode);
        // Download progress is scaled to 0..360. For example, 50 of 200 bytes gives 360*50/200 =
        // 90; nothing downloaded leaves 0.
        if (MEDIA_FROM_CAMERA == mMediaFrom) {
            int percent = 0;
            if (mvMedia.getDownloadedSize() > 0) {
                percent = (int)(360 * mvMedia.getDownloadedSize() / mvMedia.getSize());
            }
            mTopBarLand.updateDownloadProgress(percent);
            mBottomBarPort.updateDownloadProgress(percent);
        }

        updatePhoneGyroStatus();
        updateGyoAdjustStatus();
        updateGyroSwitcherStatus();
        updateShareBtnStatus();
    }

    /**
     * All four bars receive the same download flag, which controls their share buttons.
     */
    private void updateShareBtnStatus() {
        mTopBarPort.updateWithFileDownloaded(mAlreadyDownloaded);
        mTopBarLand.updateWithFileDownloaded(mAlreadyDownloaded);
        mBottomBarPort.updateWithFileDownloaded(mAlreadyDownloaded);
        mBottomBarLand.updateWithFileDownloaded(mAlreadyDownloaded);
    }

    /**
     * Saves the snapshot taken in onPause, which runs before this callback.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(MEDIA_PLAY_POSITION_KEY, mCurrentPlayPosition);
        outState.putBoolean(MEDIA_PLAY_STATUS_KEY, mCurrentPlayStatus);
        super.onSaveInstanceState(outState);
    }

    /**
     * The media-manager listener is removed in onPause when finishing, and the connectivity
     * callback in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mVideoPlayerControlView.onStart();
        EventHelper.register(this);
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);
        ConnectivityCheckManager.getInstance(getApplicationContext()).registerCallBack(this);
    }

    /**
     * The file check is skipped on the first resume, because onCreate has just validated the
     * source.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        //local预览onresume时文件被删除，则直接结束播放。
        //camera预览，如果已经下载文件，onresume时文件被删除，则取消预览，改为播放相机中的远程文件。
        if (mIsFirst) {
            mIsFirst = false;//如果为首次进入，则本次判断不适用。
        } else if (playerBarModel == MODE_LOCAL_PREVIEW) {
            if (Util.isNotValidFile(videoOrgURI)) {
                finish();
                ToastUtil.toastShow(R.string.file_not_exist);
            }
        } else if (playerBarModel == MODE_CAMERA_PREVIEW && mAlreadyDownloaded) {
            // A local copy deleted while in camera preview resets the download state, disables
            // export and goes back to the camera's copy, so the share buttons and player URI are
            // refreshed.
            if (Util.isNotValidFile(videoOrgURI)) {
                mTopBarLand.updateDownloadStatus(0);
                mBottomBarPort.updateDownloadStatus(0);

                videoOrgURI = mvMedia.getRemotePath();
                playURI = videoOrgURI;
                mAlreadyDownloaded = false;

                updateExportStatus();

                String remotePath = mvMedia.getRemotePath();
                // In USB-disk mode the disk path is derived from the remote path. Otherwise a path
                // whose upper-cased form ends with MVMedia.AAFileType has that many characters
                // swapped for ABFileType, and the result is turned into an HTTP path.
                if (MVCameraClient.getInstance().connectingCameraOnUDiskMode()) {
                    videoOrgURI = MVMedia.getUDiskPathFromRemotePath(remotePath);
                } else {
                    // 非U盘模式下，AA后缀改为AB后缀，再转为http地址。
                    if (remotePath.toUpperCase().endsWith(MVMedia.AAFileType)) {
                        videoOrgURI = remotePath.substring(0, remotePath.length() - MVMedia.AAFileType.length()) + MVMedia.ABFileType;
                    }
                    videoOrgURI = MVMedia.getHttpPathFromRemotePath(videoOrgURI);
                }
                playURI = videoOrgURI;
                mVideoPlayerControlView.setVideoURI(playURI);

                updateShareBtnStatus();
            }
        }
        mVideoPlayerControlView.setCurrentPlayPosition(mCurrentPlayPosition);
        mVideoPlayerControlView.setCurrentPlayStatus(true);//由于不在onCreate做播放操作，所以此处强制设置播放。
        mVideoPlayerControlView.onResume();
    }

    /**
     * Play status is forced to false before the snapshot is read, so the saved status is always
     * false and the position is the one at pause time.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
        mVideoPlayerControlView.onPause();
        mVideoPlayerControlView.setCurrentPlayStatus(false);//用户进入后默认为认为人为不让视频播放而导致进入pause状态，同时也避免视频在user leave时自行切换状态为播放。
        mCurrentPlayStatus = mVideoPlayerControlView.getCurrentPlayStatus();
        mCurrentPlayPosition = mVideoPlayerControlView.getCurrentPlayPosition();
        // When finishing, listeners and the player are released here rather than waiting for
        // onDestroy, which repeats most of these releases.
        if (isFinishing()) {
            MVCameraClient.getInstance().removeStateListener(mCameraStateListener);
            MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(this);
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            OTGHelper.getInstance().removeListener(this);
            mVideoPlayerControlView.onDestroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the bars' progress updates while the page is not visible; onPlay starts them
        // again.
        mBottomBarLand.stopUpdating();
        mBottomBarPort.stopUpdating();
        mVideoPlayerControlView.onStop();
        ConnectivityCheckManager.getInstance(getApplicationContext()).unregisterCallBack(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeHideBarRunnable();
        EventHelper.unRegister(this);
        MVCameraClient.getInstance().removeStateListener(mCameraStateListener);
        OTGHelper.getInstance().removeListener(this);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (mVideoPlayerControlView != null) {
            mVideoPlayerControlView.onDestroy();
        }
    }

    /**
     * Content info needs a local file, so in camera preview it is only set after download.
     */
    private void setContentInfoView() {
        if (playerBarModel == MODE_LOCAL_PREVIEW) {
            mBottomBarPort.setContentInfo(videoOrgURI);
            mTopBarLand.setContentInfo(videoOrgURI);
        } else if (playerBarModel == MODE_CAMERA_PREVIEW) {
            if (mAlreadyDownloaded) {
                mBottomBarPort.setContentInfo(videoOrgURI);
                mTopBarLand.setContentInfo(videoOrgURI);
            }
        }
    }


    /**
     * Moves an open content-info panel or more-menu to the matching bar for the new orientation,
     * then swaps the bar pairs if bars were visible, if the guide was showing, or on the first
     * pass. In portrait, a showing guide cancels the auto-hide timer instead of restarting it.
     */
    private void onScreenOrientationChanged(int newConfig) {
        orientation = newConfig;
        boolean isShow = mFreshGuideHelper != null && mFreshGuideHelper.isShowing();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mTopBarLand.isContentInfoShow()) {
                mTopBarLand.hideContentInfoView();
                if (mBottomBarPort.isContentInfoHide()) {
                    mBottomBarPort.showContentInfoView();
                }
            } else if (mBottomBarPort.isContentInfoShow()) {
                mBottomBarPort.hideContentInfoView();
            }

            if (isShow || mBottomBarLand.isShow() || mIsFirst) {
                if (mTopBarLand.isMoreMenuShow()) {
                    mTopBarLand.hideMoreMenu(0);
                    if (mBottomBarPort.isMoreMenuHide()) {
                        mBottomBarPort.showMoreMenu();
                    }
                } else if (mBottomBarPort.isMoreMenuShow()) {
                    mBottomBarPort.hideMoreMenu();
                }

                hideLandControlBar(0);
                showPortControlBar(0);

                if (isShow) {
                    removeHideBarRunnable();
                } else {
                    reScheduleHideBarRunnable();
                }
                refreshGuideView();
            }
        } else {
            // Landscape mirrors the portrait steps, but only acts when the portrait bottom bar was
            // showing or on the first pass.
            if (mBottomBarPort.isContentInfoShow()) {
                mBottomBarPort.hideContentInfoView();
                if (mTopBarLand.isContentInfoHide()) {
                    mTopBarLand.showContentInfoView();
                }
            } else if (mTopBarLand.isContentInfoShow()) {
                mTopBarLand.hideContentInfoView();
            }

            if (mBottomBarPort.isBottomBarShow() || mIsFirst) {
                if (mBottomBarPort.isMoreMenuShow()) {
                    mBottomBarPort.hideMoreMenu(0);
                    if (mTopBarLand.isMoreMenuHide()) {
                        mTopBarLand.showMoreMenu();
                    }
                } else if (mTopBarLand.isMoreMenuShow()) {
                    mTopBarLand.hideMoreMenu();
                }

                hidePortControlBar(0);
                showLandControlBar(0);
                reScheduleHideBarRunnable();
                refreshGuideView();
            }
        }
        // The player view gets the phone's screen rotation, which replaces the fixed value from
        // initView.
        if (null != mVideoPlayerControlView) {
            mVideoPlayerControlView.setScreenOrientation(getScreenRotationOnPhone());
        }
        Log.d("orientation", "" + orientation);
    }
    /**
     * Runs for configuration changes that the activity handles itself; otherwise the activity is
     * recreated and onCreate reads the orientation again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        onScreenOrientationChanged(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Finishing rules for bus events: CLEAR_UPLOAD_ACTIVITY always closes the page,
     * SD_CARD_UNMOUNTED only in camera preview, SHARE_PLATFORM_CLICK only when it carries a share
     * platform, and ENTER_PLAYER_FROM_OTG unless the media came from OTG.
     */
    public void onEvent(Object o) {
        // Every event posted on the bus to this page is assumed to be a Message.
        Message msg = (Message) o;
        if (msg.what == CustomMessageConstant.CLEAR_UPLOAD_ACTIVITY) {
            finish();
        } else if (msg.what == CustomMessageConstant.SD_CARD_UNMOUNTED) {
            if (playerBarModel == MODE_CAMERA_PREVIEW) {
                finish();
            }
        } else if (msg.what == CustomMessageConstant.SHARE_PLATFORM_CLICK){
            //回调结束分享页
            if (msg.obj instanceof  ENUM_SHARE_PLATFORM_TYPE) {
                finish();
            }
        } else if (msg.what == CustomMessageConstant.ENTER_PLAYER_FROM_OTG) {
            if (mMediaFrom != MEDIA_FROM_OTG) {
                finish();
            }
        }
    }

    /**视频选择*/
    private void videoSourceSelect(){
        // Shows a dialog that lists the quality levels. The auto option is hidden, and levels with
        // no URI, or high and super-high on decoders limited to 1080, are disabled.
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View view = getLayoutInflater().inflate(R.layout.video_source_select_dialog,null);

        final TextView superHighBtn = (TextView) view.findViewById(R.id.source_super_high);
        final TextView highBtn = (TextView) view.findViewById(R.id.source_high);
        final TextView fluentBtn = (TextView) view.findViewById(R.id.source_fluent);
        final TextView autoBtn = (TextView) view.findViewById(R.id.source_auto);
        View choiceBg = view.findViewById(R.id.choice_bg);
        autoBtn.setVisibility(View.GONE);

        // Marks the button for the current source as selected before the dialog opens.
        switch (videoSourceType){
            case VIDEO_SOURCE_AUTO:
                autoBtn.setSelected(true);
                fluentBtn.setSelected(false);
                highBtn.setSelected(false);
                superHighBtn.setSelected(false);
                break;
            case VIDEO_SOURCE_FLUENT:
                autoBtn.setSelected(false);
                fluentBtn.setSelected(true);
                highBtn.setSelected(false);
                superHighBtn.setSelected(false);
                break;
            case VIDEO_SOURCE_HIGH:
                autoBtn.setSelected(false);
                fluentBtn.setSelected(false);
                highBtn.setSelected(true);
                superHighBtn.setSelected(false);
                break;
            case VIDEO_SOURCE_SUPER_HIGH:
                autoBtn.setSelected(false);
                fluentBtn.setSelected(false);
                highBtn.setSelected(false);
                superHighBtn.setSelected(true);
                break;
        }

        if (TextUtils.isEmpty(videoFluentURI)) {
            fluentBtn.setEnabled(false);
        }
        if (TextUtils.isEmpty(videoHighURI)) {
            highBtn.setEnabled(false);
        }
        if (TextUtils.isEmpty(videoSuperHighURI)) {
            superHighBtn.setEnabled(false);
        }
        if (PlatformUtils.isVideoDecodeLimitedTo1080()) {
            highBtn.setEnabled(false);
            superHighBtn.setEnabled(false);
        }

        // Each quality handler records the current position before swapping the URI, then restores
        // it and prepares the player again, so playback continues from the same point; with an
        // empty URI the dialog just closes.
        superHighBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoBtn.setSelected(false);
                fluentBtn.setSelected(false);
                highBtn.setSelected(false);
                superHighBtn.setSelected(true);
                if (!TextUtils.isEmpty(videoSuperHighURI)) {
                    videoSourceType = VIDEO_SOURCE_SUPER_HIGH;
                    playURI = videoSuperHighURI;
                    mCurrentPlayPosition = mVideoPlayerControlView.getCurrentPlayPosition();
                    mVideoPlayerControlView.setVideoURI(playURI);
                    mVideoPlayerControlView.setCurrentPlayPosition(mCurrentPlayPosition);
                    mVideoPlayerControlView.startMediaPlayerPrepare();
                    mTopBarLand.setSourceText(getString(R.string.madv_video_source_super_high));
                    mBottomBarPort.setSourceText(getString(R.string.madv_video_source_super_high));
                }
                dialog.dismiss();
            }
        });

        highBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoBtn.setSelected(false);
                fluentBtn.setSelected(false);
                highBtn.setSelected(true);
                superHighBtn.setSelected(false);
                if (!TextUtils.isEmpty(videoHighURI)) {
                    videoSourceType = VIDEO_SOURCE_HIGH;
                    playURI = videoHighURI;
                    mCurrentPlayPosition = mVideoPlayerControlView.getCurrentPlayPosition();
                    mVideoPlayerControlView.setVideoURI(playURI);
                    mVideoPlayerControlView.setCurrentPlayPosition(mCurrentPlayPosition);
                    mVideoPlayerControlView.startMediaPlayerPrepare();
                    mTopBarLand.setSourceText(getString(R.string.madv_video_source_high));
                    mBottomBarPort.setSourceText(getString(R.string.madv_video_source_high));
                }
                dialog.dismiss();
            }
        });

        fluentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoBtn.setSelected(false);
                fluentBtn.setSelected(true);
                highBtn.setSelected(false);
                superHighBtn.setSelected(false);
                if (!TextUtils.isEmpty(videoFluentURI)) {
                    videoSourceType = VIDEO_SOURCE_FLUENT;
                    playURI = videoFluentURI;

                    mCurrentPlayPosition = mVideoPlayerControlView.getCurrentPlayPosition();
                    mVideoPlayerControlView.setVideoURI(playURI);
                    mVideoPlayerControlView.setCurrentPlayPosition(mCurrentPlayPosition);
                    mVideoPlayerControlView.startMediaPlayerPrepare();
                    mTopBarLand.setSourceText(getString(R.string.madv_video_source_fluent));
                    mBottomBarPort.setSourceText(getString(R.string.madv_video_source_fluent));
                }
                dialog.dismiss();
            }
        });

        // The auto handler switches to videoFluentURI as well and only differs in the label it
        // sets.
        autoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoBtn.setSelected(true);
                fluentBtn.setSelected(false);
                highBtn.setSelected(false);
                superHighBtn.setSelected(false);
                if (!TextUtils.isEmpty(videoFluentURI)) {
                    videoSourceType = VIDEO_SOURCE_AUTO;
                    playURI = videoFluentURI;

                    mCurrentPlayPosition = mVideoPlayerControlView.getCurrentPlayPosition();
                    mVideoPlayerControlView.setVideoURI(playURI);
                    mVideoPlayerControlView.setCurrentPlayPosition(mCurrentPlayPosition);
                    mVideoPlayerControlView.startMediaPlayerPrepare();
                    mTopBarLand.setSourceText(getString(R.string.madv_video_source_auto));
                    mBottomBarPort.setSourceText(getString(R.string.madv_video_source_auto));
                }
                dialog.dismiss();
            }
        });

        // Tapping the background dims dismisses the dialog without changing the source.
        choiceBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        dialog.show();
    }

    /**
     * A tap first closes an open content-info panel, then an open more-menu, and only when neither
     * was open does it toggle the bars.
     */
    @Override
    public void onSingleTapUp(PanoramaControlView view) {
        if (!hideContentInfo() && !hideMoreMenu()) {
            if (isControlBarShow()) {
                hideButtonBar();
            } else {
                showButtonBar();
            }
        }
    }

    private void showLandControlBar(int duration) {
        mTopBarLand.showTitleBar(duration);
        mBottomBarLand.show(duration);
    }

    private void showPortControlBar(int duration) {
        mTopBarPort.show(duration);
        mBottomBarPort.showBottomBar(duration);
    }

    private void hideLandControlBar(int duration) {
        mTopBarLand.hideTitleBar(duration);
        mBottomBarLand.hide(duration);
    }

    private void hidePortControlBar(int duration) {
        mTopBarPort.hide(duration);
        mBottomBarPort.hideBottomBar(duration);
    }

    /**
     * Default hide with a 300 ms animation; this is what the auto-hide runnable calls.
     */
    private void hideButtonBar() {
        hideButtonBar(300);
    }

    /**
     * Ignored while finishing. Shows the bars and continuous-browse buttons for the current
     * orientation and restarts the 3000 ms timer.
     */
    private void showButtonBar() {
        if (isFinishing()) {
            return;
        }
        removeHideBarRunnable();
        int duration = 300;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            showPortControlBar(duration);
        } else {
            showLandControlBar(duration);
        }
        mContinuousBrowserHelper.showButton(duration);
        reScheduleHideBarRunnable();
    }

    private void showIvBackOriVision()
    {

    }

    /**
     * Returns without hiding while a content-info panel or more-menu is open in the current
     * orientation, so the auto-hide timer does nothing then.
     */
    private void hideButtonBar(int duration) {
        if (isFinishing()) {
            return;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mBottomBarPort.isContentInfoShow() || mBottomBarPort.isMoreMenuShow()) {
                return;
            }
            hidePortControlBar(duration);
        } else {
            if (mTopBarLand.isContentInfoShow() || mTopBarLand.isMoreMenuShow()) {
                return;
            }
            hideLandControlBar(duration);
        }
        mContinuousBrowserHelper.hideButton(duration);
    }

    /**
     * Keeps the prepared player, enables play/pause, resets the time display and seek bar to 0 and
     * the full duration, and gives the player to the bars' progress updaters.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        mBottomBarLand.setPlayPauseEnable(true);
        mBottomBarPort.setPlayPauseEnable(true);
        mBottomBarLand.setTimeOnPlayTextView(0);
        mBottomBarPort.setTimeOnPlayTextView(0);
        mBottomBarLand.setTimeOnTotalTextView(mMediaPlayer.getDuration());
        mBottomBarPort.setTimeOnTotalTextView(mMediaPlayer.getDuration());
        mBottomBarLand.setProgressOnSeekBar(0, mMediaPlayer.getDuration());
        mBottomBarPort.setProgressOnSeekBar(0, mMediaPlayer.getDuration());
        mBottomBarLand.setMediaPlayerToUpdater(mMediaPlayer);
        mBottomBarPort.setMediaPlayerToUpdater(mMediaPlayer);

        // A gyro size above 0 marks gyro data as present. Video counts as stitched when its
        // metadata says so or when it has no LUT, and this choice decides how export and share
        // work.
        MetaData meta = mediaPlayer.getMediaMetaData();
        int gyroSize = meta.getInteger("gyro-size");
        boolean hasLut = VideoUtil.videoContainsLut(meta);
        mIsStitched = VideoUtil.isStitched(meta) || !hasLut;
        updateExportStatus();

        mWithGyroData = gyroSize <= 0 ? false : true;
        setGyroButtonVisibility();

        // The capture resolution from the metadata is passed to the player view.
        int captureResolution = mMediaPlayer.getVideoCaptureResolutionInMetaData();
        if (mVideoPlayerControlView != null) {
            mVideoPlayerControlView.setVideoCaptureResolution(captureResolution);
        }
    }

    /**
     * Starts the bars' periodic progress refresh, which onPause and onCompletion stop.
     */
    @Override
    public void onPlay(MediaPlayer mediaPlayer) {
        mBottomBarLand.setPlayStatus(true);
        mBottomBarPort.setPlayStatus(true);
        mBottomBarLand.startUpdating();
        mBottomBarPort.startUpdating();
    }

    /**
     * Also called by onStartTrackingTouch, so the progress refresh stops during a drag.
     */
    @Override
    public void onPause(MediaPlayer mediaPlayer) {
        mBottomBarLand.setPlayStatus(false);
        mBottomBarPort.setPlayStatus(false);
        mBottomBarLand.stopUpdating();
        mBottomBarPort.stopUpdating();
    }

    /**
     * The time and seek bar show the new position. When not dragging, not at the end and in player
     * model 2, the bars are switched back to playing.
     */
    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        mBottomBarLand.setTimeOnPlayTextView(mMediaPlayer.getCurrentPosition());
        mBottomBarPort.setTimeOnPlayTextView(mMediaPlayer.getCurrentPosition());
        mBottomBarLand.setProgressOnSeekBar(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());
        mBottomBarPort.setProgressOnSeekBar(mMediaPlayer.getCurrentPosition(), mMediaPlayer.getDuration());

        //拖动seekbar时不复位播放状态。
        if (!mIsDragging && (mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration())
                && mPlayerModel == 2) {//视频未完播放，自动进入播放模式。
            mBottomBarLand.setPlayStatus(true);
            mBottomBarPort.setPlayStatus(true);
            mBottomBarLand.startUpdating();
            mBottomBarPort.startUpdating();
        }
    }

    /**
     * Pins the time and seek bar at the full duration so the end shows as complete.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mBottomBarLand.setPlayStatus(false);
        mBottomBarPort.setPlayStatus(false);
        mBottomBarLand.setTimeOnPlayTextView(mMediaPlayer.getDuration());
        mBottomBarPort.setTimeOnPlayTextView(mMediaPlayer.getDuration());
        mBottomBarLand.setProgressOnSeekBar(mMediaPlayer.getDuration(), mMediaPlayer.getDuration());
        mBottomBarPort.setProgressOnSeekBar(mMediaPlayer.getDuration(), mMediaPlayer.getDuration());
        mBottomBarLand.stopUpdating();
        mBottomBarPort.stopUpdating();
    }

    @Override
    public void onExportComplete(MediaPlayer mediaPlayer, String filePath) {}

    @Override
    public void onExportProgress(MediaPlayer mediaPlayer, int percent) {}

    /**
     * Error -1004 closes the page with a preview-error toast, but only in camera preview. Error
     * -1010 always closes it with a bad-file toast. Other codes are ignored.
     */
    @Override
    public void onError(MediaPlayer mediaPlayer, int errorCode) {
        if(errorCode == -1004) {
            if (playerBarModel == MODE_CAMERA_PREVIEW) {
                ToastUtil.toastShow(R.string.madv_video_preview_error);
                finish();
            }
        } else if (errorCode == -1010) {
            ToastUtil.toastShow(R.string.madv_download_file_bad);
            finish();
        }
    }

    /**
     * Comes from the player itself, so the new mode is only reflected in the bars and helper and
     * is not sent back to the player view.
     */
    @Override
    public void onDisplayModeChange(MediaPlayer mediaPlayer, int display) {
        //change render model
        mRenderModel = display;
        mBottomBarLand.setRenderModel(mRenderModel);
        mBottomBarPort.setRenderModel(mRenderModel);
        mContinuousBrowserHelper.updateRenderMod(mRenderModel);
    }

    /**
     * The first nonzero timestamp sets mWithFrameTime, which is never reset here, so the log and
     * the button refresh run at most once.
     */
    @Override
    public void onSurfaceTextureTimestampUpdated(SurfaceTexture surfaceTexture) {
        long timeStamp = surfaceTexture.getTimestamp();
        if (timeStamp != 0 && !mWithFrameTime) {
            Log.e(VideoPlayerActivity.class.getSimpleName(), "timeStamp = " + timeStamp
                    + ", surfaceTexture = " + surfaceTexture);
            mWithFrameTime = true;
            setGyroButtonVisibility();
        }
    }

    @Override
    public void onBackClick(View view) {
        finish();
    }
    /**
     * Closes the menu and bars before opening the source dialog.
     */
    @Override
    public void onSourceClick(View view) {
        hideMoreMenuAndControlBar();
        videoSourceSelect();
    }

    /**
     * Does nothing while the guide is showing. After closing a menu it waits 350 ms, longer than
     * the 300 ms menu animation, before hiding the bars.
     */
    private void hideMoreMenuAndControlBar() {
        if (mFreshGuideHelper == null || !mFreshGuideHelper.isShowing()) {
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
    }

    /**
     * Stitched video is shared straight from playURI. Otherwise sharing goes through the export
     * helper with the current render model and gyro correction, and this page closes.
     */
    @Override
    public void onShareClick(View view) {
        if(mIsStitched) {
            Util.shareBySystem(this, playURI);
        } else {
            ExportVideoActivity.shareBySystem(this, mvMedia, mRenderModel,
                    mVideoPlayerControlView != null ?mVideoPlayerControlView.isGyroAdjustEnabled() : false);
            finish();
        }
    }

    /**
     * Needs a non-empty source. Stops playback and hands the render model and URI to the editor
     * under literal keys, then closes this page with a slide-in transition.
     */
    @Override
    public void onEditClick(View view) {
        if(!TextUtils.isEmpty(videoOrgURI)) {
            removeHideBarRunnable();
            mVideoPlayerControlView.onStop();
            Intent intent = new Intent(this, MediaEditorActivity.class);
            intent.putExtra("RENDER_MODEL", mRenderModel);
            intent.putExtra("MEDIA_URI", videoOrgURI);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    /**
     * Download statuses NONE and STOPPED start a download. DOWNLOADING and DONE only show a toast.
     * Any other status does nothing.
     */
    @Override
    public void onDownloadClick(View view) {
        if (mvMedia != null) {
            int downloadStatus = mvMedia.getDownloadStatus();
            if (downloadStatus == MVMedia.STATUS_DOWNLOADING) {
                ToastUtil.toastShow(R.string.madv_video_downloading);
            } else if (downloadStatus == MVMedia.STATUS_DONE) {
                ToastUtil.toastShow(R.string.madv_video_downloaded);
            } else if (downloadStatus == MVMedia.STATUS_NONE) {
                downloadMedia(mvMedia);
            } else if (downloadStatus == MVMedia.STATUS_STOPPED) {
                downloadMedia(mvMedia);
            }
            // The timer restarts for any status once a media record exists.
            reScheduleHideBarRunnable();
        }
    }


    /**
     * Only starts once storage permission is granted, and wakes the camera first. On decoders
     * limited to 1080 the warning dialog appears until the user confirms once; cancelling starts
     * no download.
     */
    public void downloadMedia(final MVMedia media) {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                MVCameraClient.getInstance().wakeupCamera();
                if (PlatformUtils.isVideoDecodeLimitedTo1080() &&
                        !SystemInfo.getDownloadABDialogShown(VideoPlayerActivity.this)) {
                    BottomTextDialog.obtain(VideoPlayerActivity.this).content(R.string.limited_to_1080).title(R.string.system_remider_text).positive(R.string.system_confirm).negative(R.string.system_cancel).positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SystemInfo.setDownloadABDialogShown(VideoPlayerActivity.this, true);
                            MVMediaManager.sharedInstance().startDownloadingByHttp(media);
                            ToastUtil.toastShow(R.string.madv_video_download_add);
                        }
                    }).show();
                } else {
                    MVMediaManager.sharedInstance().startDownloadingByHttp(media);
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
     * The settings button opens this app's details page in system settings, where the user can
     * grant the denied permission.
     */
    private void showHelpDialog() {
        BottomTextDialog.obtain(this).content(R.string.madv_helper_storage_message).title(R.string.system_remider_text).positive(R.string.madv_helper_setting).negative(R.string.madv_helper_cancel).positive(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }).show();
    }

    /**
     * Deletion is refused while the status is 2. OTG media are deleted like local ones and also
     * post event UPDATE_OTG_LIST_DUE_TO_DELETE_LOCAL. Other sources delete nothing, but the page
     * still closes.
     */
    @Override
    public void onDeleteClick(View view) {
        if(mvMedia != null) {
            BottomTextDialog.obtain(this).content(getString(R.string.madv_confirm_on_delete)).title(R.string.system_remider_text).positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The download status is checked again when the user confirms, since
                            // it may have changed while the dialog was open.
                            if (mvMedia.getDownloadStatus() == MVMedia.STATUS_DOWNLOADING) {
                                ToastUtil.toastShow(R.string.download_ing_can_not_delete);
                            } else {
                                List<MVMedia> medias = new ArrayList<MVMedia>();
                                medias.add(mvMedia);
                                if ( mMediaFrom == MEDIA_FROM_CAMERA) {
                                    MVMediaManager.sharedInstance().deleteCameraMedias(medias);
                                } else if (mMediaFrom == MEDIA_FROM_LOCAL) {
                                    MVMediaManager.sharedInstance().deleteLocalMedias(medias);
                                } else if (mMediaFrom == MEDIA_FROM_OTG) {
                                    MVMediaManager.sharedInstance().deleteLocalMedias(medias);
                                    EventHelper.post(CustomMessageConstant.UPDATE_OTG_LIST_DUE_TO_DELETE_LOCAL);
                                }
                                finish();
                            }
                        }
                    }
            ).show();
            // The timer restarts as soon as the dialog opens, without waiting for an answer.
            reScheduleHideBarRunnable();
        }
    }



    /**
     * A user-chosen render mode is pushed to both bottom bars, the player view and the browse
     * helper, unlike onDisplayModeChange, which skips the player view.
     */
    @Override
    public void onPanBallClick(View view, int renderMod) {
        mRenderModel = renderMod;
        mBottomBarLand.setRenderModel(mRenderModel);
        mBottomBarPort.setRenderModel(mRenderModel);
        mVideoPlayerControlView.setRenderModel(mRenderModel);
        mContinuousBrowserHelper.updateRenderMod(mRenderModel);
        reScheduleHideBarRunnable();
    }

    /**
     * The watch mode goes to the same two bars as in initView, the landscape top and the portrait
     * bottom, plus the player view and the browse helper.
     */
    @Override
    public void onWholeSplitClick(View view, int watchModel) {
        mWatchModel = watchModel;
        mTopBarLand.setWatchModel(mWatchModel);
        mBottomBarPort.setWatchModel(mWatchModel);
        mVideoPlayerControlView.setWatchModel(mWatchModel);
        mContinuousBrowserHelper.updateWatchMode(mWatchModel);
        reScheduleHideBarRunnable();
    }



    /**
     * Needs a prepared player and a tag on the button holding its current playing state. Playing
     * is always allowed; pausing only in player model 1. The timer restarts even when the click is
     * ignored.
     */
    @Override
    public void onPlayPauseClick(View view) {
        if(null != mVideoPlayerControlView && null != mMediaPlayer && null != view.getTag()) {
            boolean isPlaying = (boolean)view.getTag();
            if(!isPlaying) {
                mVideoPlayerControlView.setCurrentPlayStatus(true);//true为播放状态，false为暂停状态
                mVideoPlayerControlView.playVideoPlayer();
            } else {
                if (mPlayerModel == 1) {
                    mVideoPlayerControlView.setCurrentPlayStatus(false);
                    mVideoPlayerControlView.pauseVideoPlayer();
                } else {
                    ToastUtil.toastShow(R.string.madv_video_on_rtsp_view);
                }
            }
        }
        reScheduleHideBarRunnable();

    }

    /**
     * Only user drags seek. Progress is on a 0..1000 scale: 250 with a duration of 60000 ms gives
     * 250/1000*60000 = 15000 ms, which is shown and sought to at once.
     */
    @Override
    public void onProgressChanged(SpotSeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (mMediaPlayer != null) {
                progressFromUser = progress;
                int position = (int)(progressFromUser / 1000.0f * mMediaPlayer.getDuration());
                mBottomBarLand.setTimeOnPlayTextView(position);
                mBottomBarPort.setTimeOnPlayTextView(position);
                mVideoPlayerControlView.seekTo(position);
            }
        }
    }

    /**
     * Freezes the bars' progress display and takes the player view's seek lock, and keeps the bars
     * visible during the drag.
     */
    @Override
    public void onStartTrackingTouch(SpotSeekBar seekBar) {
        mIsDragging = true;
        if (mMediaPlayer != null) {
            onPause(mMediaPlayer);
            mVideoPlayerControlView.setSeekLock(true);
            removeHideBarRunnable();
        }
    }

    /**
     * Performs a final seek to the last user value before releasing the lock; for example, 500
     * with a duration of 8000 ms seeks to 4000 ms.
     */
    @Override
    public void onStopTrackingTouch(SpotSeekBar seekBar) {
        mIsDragging = false;
        if (mMediaPlayer != null) {
            mVideoPlayerControlView.seekTo((int)(mMediaPlayer.getDuration() * (progressFromUser / 1000.0)));
            mVideoPlayerControlView.setSeekLock(false);

            reScheduleHideBarRunnable();
        }
    }

    /**
     * Matches on the remote identity because the media manager sends its own record, which then
     * replaces the one held here. When the download finishes, playback moves to the local file at
     * the same position and the share and info views are updated.
     */
    @Override
    public void didDownloadStatusChange(MVMedia mvMedia, int downloadStatus, int failedReason) {
        if (mvMedia.isEqualRemoteMedia(this.mvMedia)) {
            this.mvMedia = mvMedia;
            mTopBarLand.updateDownloadStatus(downloadStatus);
            mBottomBarPort.updateDownloadStatus(downloadStatus);
            if (downloadStatus == MVMedia.STATUS_DONE) {
                ToastUtil.toastShow(R.string.madv_video_download_finish);
                videoOrgURI = mvMedia.getLocalPath();
                playURI = videoOrgURI;
                mAlreadyDownloaded = true;
                boolean currentStatus = mVideoPlayerControlView.getCurrentPlayStatus();
                if (currentStatus) {
                    mVideoPlayerControlView.pauseVideoPlayer();
                }
                mVideoPlayerControlView.setCurrentPlayPosition(mVideoPlayerControlView.getCurrentPlayPosition());
                mVideoPlayerControlView.setVideoURI(playURI);
                mVideoPlayerControlView.startMediaPlayerPrepare();
                updateShareBtnStatus();
                setContentInfoView();
            }
        }
    }

    /**
     * Uses the same 0..360 scale as initView; a total size of 0 leaves it at 0 instead of dividing
     * by zero.
     */
    @Override
    public void didDownloadProgressChange(MVMedia mvMedia, long downloadSize, long size) {
        if (mvMedia.isEqualRemoteMedia(this.mvMedia)) {
            this.mvMedia = mvMedia;
            int percent = 0;
            if (size > 0) {
                percent = (int)(360 * downloadSize / size);
            }
            mTopBarLand.updateDownloadProgress(percent);
            mBottomBarPort.updateDownloadProgress(percent);
        }
    }

    @Override
    public void onConnectivityLost() {}

    @Override
    public void onConnectivityWifiNetwork() {}

    @Override
    public void onConnectivityMobileNetwork() {}

    /**
     * Returns true only when a more-menu was open in the current orientation and the bar reports
     * it closed, which also restarts the timer. Callers use this to decide whether the event is
     * consumed.
     */
    private boolean hideMoreMenu() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mBottomBarPort.isMoreMenuShow() && mBottomBarPort.hideMoreMenu(300)) {
                reScheduleHideBarRunnable();
                return true;
            }
        } else if (mTopBarLand.isMoreMenuShow() && mTopBarLand.hideMoreMenu(300)) {
            reScheduleHideBarRunnable();
            return true;
        }
        return false;
    }

    /**
     * The bar's boolean result decides whether a tap or back press is consumed here.
     */
    private boolean hideContentInfo() {
        return orientation == Configuration.ORIENTATION_PORTRAIT ? mBottomBarPort.hideContentInfoView() : mTopBarLand.hideContentInfoView();
    }

    /**
     * Back first closes a content-info panel or more-menu; only when neither was open does it
     * leave the page.
     */
    @Override
    public void onBackPressed() {
        if (!hideContentInfo() && !hideMoreMenu()) {
            super.onBackPressed();
        }
    }

    /**
     * When a call rings, playback pauses and the position is saved. When the call ends while the
     * page is in the foreground, playback resumes from that position.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(state == TelephonyManager.CALL_STATE_RINGING){
                mVideoPlayerControlView.onPause();
                mVideoPlayerControlView.setCurrentPlayStatus(false);//用户进入后默认为认为人为不让视频播放而导致进入pause状态，同时也避免视频在user leave时自行切换状态为播放。
                mCurrentPlayStatus = mVideoPlayerControlView.getCurrentPlayStatus();
                mCurrentPlayPosition = mVideoPlayerControlView.getCurrentPlayPosition();
            } else if(state == TelephonyManager.CALL_STATE_IDLE && mIsResumed){
                mVideoPlayerControlView.setCurrentPlayPosition(mCurrentPlayPosition);
                mVideoPlayerControlView.setCurrentPlayStatus(true);//来电结束后恢复播放。
                mVideoPlayerControlView.onResume();
            }
        }
    };

    @Override
    public void onAttach() {
    }

    @Override
    public void onDocked(OTGDevice device) {
    }

    @Override
    public void onNoSDCard() {
    }

    @Override
    public void onFetchCapacity(OTGDevice otgDevice) {
    }

    @Override
    public void onDataPrepared(OTGDevice device) {
    }

    @Override
    public void onError(String msg) {
    }

    /**
     * Turning off the OTG device closes the page only when the media came from OTG.
     */
    @Override
    public void onOff() {
        if (mMediaFrom == MEDIA_FROM_OTG){
            finish();
        }
    }

    @Override
    public void onDelete(MVMedia media, boolean delResult) {
    }


}
