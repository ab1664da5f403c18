/*
 * Portrait bottom control bar of a video player. It binds its child views once inflation finishes,
 * shows playback time and seek progress, and forwards button taps and seek-bar events to one
 * VideoPlayerOnClickListener, doing nothing extra when none is set. Callers switch what is visible
 * through the mode, download and export methods. The bar keeps two values of its own, mRenderModel
 * and mWatchModel, which its buttons cycle or flip before reporting the new value. The more menu,
 * the bottom bar and the content info panel each animate through their own AnimUtil, and the more
 * button only acts while the bottom bar is neither hidden nor hiding.
 */
package module.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.madv.R;

import java.util.concurrent.TimeUnit;

import module.mediaplayer.VideoPlayerOnClickListener;
import module.mediaplayer.utils.SeekBarUpdater;
import module.mediaplayer.utils.TimeUpdater;
import module.protocol.FEED;

import uikit.component.SpotSeekBar;
import uikit.component.anim.AnimUtil;
import uikit.component.progressWheel.ProgressWheel;

public class VideoPlayerPortBottomView extends RelativeLayout
        implements View.OnClickListener, SpotSeekBar.OnSeekBarChangeListener {

    private ImageView mImagePlayPause;
    private TextView mPlayTime;
    private TextView mTotalTime;
    private SpotSeekBar mPlaySeekBar;
    private TextView mSourceText;

    private LinearLayout mEditLayout;
    private LinearLayout mDownloadLayout;
    private LinearLayout mPanBallLayout;

    private ImageView mEditBtn;
    private RelativeLayout mDownloadBtn;
    private ProgressWheel mDownloadProgress;
    private ImageView mImagePanBall;
    private TextView mPanBallTitle;

    /**
     * Receiver for every forwarded event. It may stay null, and then taps only change local state
     * such as the render or watch model.
     */
    private VideoPlayerOnClickListener videoPlayerOnClickListener;

    private TimeUpdater mTimeUpdater;
    private SeekBarUpdater mSeekBarUpdater;

    private ImageView mMoreBtn;
    private TextView mTvMore;
    /**
     * Three separate animators, one each for the more menu, the bottom bar and the content info
     * panel. All are created in initView, so every method using them needs inflation to have
     * finished.
     */
    private AnimUtil mAnimUtil;
    private AnimUtil mBottomBarAnimUtil;
    private AnimUtil mContentInfoAnimUtil;
    /**
     * Current render model, starting at 3. setRenderModel overwrites it, and a pan-ball tap moves
     * it to the next value in its cycle.
     */
    private int mRenderModel = 3;
    /**
     * Current watch model, starting at 1. The VR switcher is shown selected whenever this holds
     * anything other than 1.
     */
    private int mWatchModel = 1;
    private View mLlBottomBar;
    private PlayerContentInfoViewPort mContentInfoView;
    private LinearLayout mLlMoreMenu;
    private View mSwitcherGyro;
    private View mSwitcherGyroPhone;
    private View mSwitcherVrMode;
    private View mFlExportToPhone;
    private View mDeleteBtn;
    private View mFlGyro;
    private View mTvExportStatus;
    private View mTvContentInfo;
    private View mLlRecordScreen;
    private Context mContext;

    public VideoPlayerPortBottomView(Context context) {
        this(context, null);
    }

    public VideoPlayerPortBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Children can only be looked up after inflation. In the layout editor initView is skipped,
     * which leaves every view field null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            initView();
        }

    }

    /**
     * Each lookup expects the inflated layout to hold a view of the cast type under that id. A
     * missing id leaves a null field, and the setOnClickListener call that follows throws. The
     * animators and updaters are built here from the views found, so every later method depends on
     * this having run.
     */
    private void initView() {
        mImagePlayPause = (ImageView) findViewById(R.id.video_player_play_pause2);
        mPlayTime = (TextView) findViewById(R.id.video_player_play_time2);
        mTotalTime = (TextView) findViewById(R.id.video_player_total_time2);
        mPlaySeekBar = (SpotSeekBar) findViewById(R.id.video_player_seek_bar2);
        mSourceText = (TextView) findViewById(R.id.video_source_text2);
        mEditLayout = (LinearLayout) findViewById(R.id.edit_layout);
        mDownloadLayout = (LinearLayout) findViewById(R.id.download_layout);
        mPanBallLayout = (LinearLayout) findViewById(R.id.pan_ball_layout);
        mEditBtn = (ImageView) findViewById(R.id.edit_button2);
        mDownloadBtn = (RelativeLayout) findViewById(R.id.download_button_layout2);
        mDownloadProgress = (ProgressWheel) findViewById(R.id.progress_bar2);
        mImagePanBall = (ImageView) findViewById(R.id.video_player_pan_ball2);
        mPanBallTitle = (TextView) findViewById(R.id.video_player_pan_ball_title2);
        // The screenshot button is not kept in a field; only its click is wired, and it is routed
        // through onClick by its id.
        findViewById(R.id.iv_make_screen_shot).setOnClickListener(this);
        mTvContentInfo = findViewById(R.id.tv_content_info);
        mTvContentInfo.setOnClickListener(this);
        mLlBottomBar = findViewById(R.id.ll_bottom_bar);
        mBottomBarAnimUtil = AnimUtil.obtain(mLlBottomBar).type(0);
        mContentInfoView = (PlayerContentInfoViewPort) findViewById(R.id.content_info_view);
        mContentInfoAnimUtil = AnimUtil.obtain(mContentInfoView).type(0);
        mLlRecordScreen = findViewById(R.id.ll_record_screen);
        mLlRecordScreen.setOnClickListener(this);

        mMoreBtn = (ImageView) findViewById(R.id.more_button2);
        mMoreBtn.setOnClickListener(this);
        mTvMore = (TextView) findViewById(R.id.tv_more);
        mLlMoreMenu = (LinearLayout) findViewById(R.id.ll_more_menu);
        mAnimUtil = AnimUtil.obtain(mLlMoreMenu).type(1);

        mSwitcherGyro = findViewById(R.id.iv_switcher_gyro);
        mSwitcherGyroPhone = findViewById(R.id.iv_switcher_gyro_phone);
        mSwitcherGyro.setOnClickListener(this);
        mSwitcherGyroPhone.setOnClickListener(this);

        mSwitcherVrMode = findViewById(R.id.iv_switcher_vr_mode);
        mSwitcherVrMode.setOnClickListener(this);

        mFlExportToPhone = findViewById(R.id.fl_export_to_phone);
        mFlExportToPhone.setOnClickListener(this);
        mTvExportStatus = findViewById(R.id.tv_already_import_to_phone);

        mFlGyro = findViewById(R.id.fl_gyro);
        mDeleteBtn = findViewById(R.id.tv_delete);

        mImagePlayPause.setOnClickListener(this);
        mSourceText.setOnClickListener(this);

        mEditBtn.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
        mImagePanBall.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);

        mPlaySeekBar.setOnSeekBarChangeListener(this);

        // The updaters write straight into the play-time text and the seek bar, which are the same
        // views the manual time and progress setters write to.
        mTimeUpdater = new TimeUpdater(mPlayTime);
        mSeekBarUpdater = new SeekBarUpdater(mPlaySeekBar);
    }

    /**
     * GONE removes the whole gyro block and also frees its layout space.
     */
    public void setGyroCorrectEnabled(boolean enabled) {
        mFlGyro.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void updateGyroStatus(boolean enabled) {
        mSwitcherGyro.setSelected(enabled);
    }

    /**
     * The two flags are independent, so the export button and the exported label can be shown or
     * hidden separately.
     */
    public void updateExportStatus(boolean exportEnabled, boolean exportSuccess) {
        mFlExportToPhone.setVisibility(exportEnabled ? View.VISIBLE : View.GONE);
        mTvExportStatus.setVisibility(exportSuccess ? View.VISIBLE : View.GONE);
    }

    public void updatePhoneGyroStatus(boolean enabled) {
        mSwitcherGyroPhone.setSelected(enabled);
    }

    public void setContentInfo(FEED feed) {
        mContentInfoView.setFeed(feed);
    }

    /**
     * Local files also reveal the content info button, which mode 2 hides. Calling this after
     * switchBottomBarMode(2) shows it again.
     */
    public void setContentInfo(String localFilePathUrl) {
        mTvContentInfo.setVisibility(View.VISIBLE);
        mContentInfoView.setLocalFilePath(1, localFilePathUrl);
    }

    public boolean isMoreMenuShow() {
        return mAnimUtil.isShowOrGoingToShow();
    }

    public boolean isMoreMenuHide() {
        return mAnimUtil.isHideOrGoingToHide();
    }

    /**
     * Uses a default duration of 300, the same value hideBottomBar(listener) passes.
     */
    public boolean hideMoreMenu() {
        return hideMoreMenu(300);
    }

    /**
     * The button and label are deselected only when the animator's hide returns true. When it
     * returns false, both keep their selected state and false is returned.
     */
    public boolean hideMoreMenu(int duration) {
        boolean value = false;
        if (mAnimUtil.hide(duration, null)) {
            mMoreBtn.setSelected(false);
            mTvMore.setSelected(false);
            value = true;
        }
        return value;
    }

    /**
     * The button and label are selected only when show returns true. Otherwise they are left as
     * they were and false is returned.
     */
    public boolean showMoreMenu() {
        boolean value = true;
        if (mAnimUtil.show()) {
            mMoreBtn.setSelected(true);
            mTvMore.setSelected(true);
        } else {
            value = false;
        }
        return value;
    }

    /**
     * Consuming every touch keeps taps on empty parts of the bar from reaching views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Mode 2 shows the import controls, mode 3 the full set of operations;
     * other modes leave the bar unchanged.
     */
    public void switchBottomBarMode(int mode) {
        // Both modes hide the source text and show the pan-ball and delete controls. Mode 2 shows
        // the download layout and hides edit, export, recording and content info. Mode 3 does the
        // reverse.
        switch (mode) {
            case 2: // import
                mSourceText.setVisibility(View.GONE);
                mEditLayout.setVisibility(View.GONE);
                mDownloadLayout.setVisibility(View.VISIBLE);
                mPanBallLayout.setVisibility(View.VISIBLE);
                mDeleteBtn.setVisibility(VISIBLE);
                mFlExportToPhone.setVisibility(GONE);
                mLlRecordScreen.setVisibility(GONE);
                mTvContentInfo.setVisibility(GONE);
                break;

            case 3: // optional operation
                mSourceText.setVisibility(View.GONE);
                mEditLayout.setVisibility(View.VISIBLE);
                mDownloadLayout.setVisibility(View.GONE);
                mPanBallLayout.setVisibility(View.VISIBLE);
                mDeleteBtn.setVisibility(VISIBLE);
                mFlExportToPhone.setVisibility(VISIBLE);
                mTvContentInfo.setVisibility(VISIBLE);
                mLlRecordScreen.setVisibility(VISIBLE);
                break;

            default:
                break;
        }
    }


    /**
     * Only true hides the download layout. False hides export, edit and recording but leaves the
     * download layout as it was, for example visible after updateDownloadStatus.
     */
    public void updateWithFileDownloaded(boolean downloaded) {
        mFlExportToPhone.setVisibility(downloaded ? VISIBLE : GONE);
        mEditLayout.setVisibility(downloaded ? VISIBLE : GONE);
        mLlRecordScreen.setVisibility(downloaded ? VISIBLE : GONE);
        if (downloaded) {
            mDownloadLayout.setVisibility(GONE);
        }
    }

    /**
     * An unknown value is still stored but leaves the icon and title unchanged. Values 0 and 4
     * share the flat icon and title.
     */
    public void setRenderModel(int renderModel) {
        mRenderModel = renderModel;
        switch (mRenderModel) {
            case 0:
            case 4:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_flat);
                mPanBallTitle.setText(R.string.madv_video_plain);
                break;
            case 3:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_spherical);
                mPanBallTitle.setText(R.string.madv_video_stereo);
                break;
            case 2:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_little_planet);
                mPanBallTitle.setText(R.string.madv_video_planet);
                break;
            case 1:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_pano);
                mPanBallTitle.setText(R.string.madv_video_sphere);
                break;
            case 5:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_crystal);
                mPanBallTitle.setText(R.string.madv_video_crystalball);
                break;
            default:
                break;
        }
    }

    /**
     * Any value other than 1 selects the VR switcher, so 2 and any other value look the same.
     */
    public void setWatchModel(int watchModel) {
        mWatchModel = watchModel;
        if (mWatchModel == 1) {
            mSwitcherVrMode.setSelected(false);
        } else {
            mSwitcherVrMode.setSelected(true);
        }
    }

    public void setSourceText(String titleText) {
        mSourceText.setText(titleText);
    }

    public void setPlayPauseEnable(boolean enable) {
        mImagePlayPause.setEnabled(enable);
    }

    /**
     * The Boolean tag records the shown state on the button itself, next to the pause or play
     * icon.
     */
    public void setPlayStatus(boolean isPlaying) {
        if (isPlaying) {
            mImagePlayPause.setTag(true);
            mImagePlayPause.setImageResource(R.drawable.img_player_pause);
        } else {
            mImagePlayPause.setTag(false);
            mImagePlayPause.setImageResource(R.drawable.img_player_play);
        }
    }

    /**
     * Both updaters receive the same player, so the time text and the seek bar follow one source.
     */
    public void setMediaPlayerToUpdater(MediaPlayer mediaPlayer) {
        mTimeUpdater.setMediaPlayer(mediaPlayer);
        mSeekBarUpdater.setMediaPlayer(mediaPlayer);
    }

    public void startUpdating() {
        mTimeUpdater.startUpdating();
        mSeekBarUpdater.startUpdating();
    }

    public void stopUpdating() {
        mTimeUpdater.stopUpdating();
        mSeekBarUpdater.stopUpdating();
    }

    /**
     * For example, 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 62 * 60 = 5 seconds,
     * which shows "01:02:05". 65,000 ms has no hour, so it shows "01:05".
     */
    public void setTimeOnPlayTextView(int milliseconds) {
        long hour = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minute = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(hour);
        // Seconds are the remainder after all whole minutes, not only after the hours, so they
        // stay within 0 to 59.
        long second = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));
        if (hour == 0) {
            mPlayTime.setText(String.format("%02d:%02d", minute, second));
        } else {
            mPlayTime.setText(String.format("%02d:%02d:%02d", hour, minute, second));
        }
    }

    /**
     * Same formatting as setTimeOnPlayTextView, applied to the total-time label: 65,000 shows
     * "01:05" and 3,725,000 shows "01:02:05".
     */
    public void setTimeOnTotalTextView(int milliseconds) {
        long hour = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long minute = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(hour);
        long second = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds));
        if (hour == 0) {
            mTotalTime.setText(String.format("%02d:%02d", minute, second));
        } else {
            mTotalTime.setText(String.format("%02d:%02d:%02d", hour, minute, second));
        }
    }

    /**
     * Scales progress to a 0 to 1000 range. For example, 30,000 of 120,000 gives 250. A current
     * time of zero or less leaves the bar where it was rather than setting it to 0.
     */
    public void setProgressOnSeekBar(int currentPlaybackTime, int totalPlaybackTime) {
        if (currentPlaybackTime > 0) {
            double position = ((double) currentPlaybackTime / (double) totalPlaybackTime) * 1000;
            mPlaySeekBar.setProgress((int) position);
        }
    }

    /**
     * States 1 and 2 show both the progress wheel and the download layout. State 4 hides both.
     * Every other state hides the wheel and shows the layout.
     */
    public void updateDownloadStatus(int state) {
        switch (state) {
            case 1:
            case 2:
                mDownloadProgress.setVisibility(VISIBLE);
                mDownloadLayout.setVisibility(View.VISIBLE);
                break;
            default:
                mDownloadProgress.setVisibility(View.GONE);
                mDownloadLayout.setVisibility(View.VISIBLE);
                if (state == 4) {
                    mDownloadLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * The wheel is made visible only below 360. Values of 360 or more update it but leave its
     * visibility as updateDownloadStatus set it.
     */
    public void updateDownloadProgress(int progress) {
        mDownloadProgress.setProgress(progress);
        if (progress < 360) {
            mDownloadProgress.setVisibility(VISIBLE);
        }
    }

    /**
     * Most branches forward to the listener only. The more, VR and pan-ball branches first change
     * local state, and the listener then gets the new value.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_switcher_gyro:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onGyroAdjustClick();
                }
                break;
            case R.id.iv_make_screen_shot:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onScreenShotClick();
                }
                break;
            case R.id.iv_switcher_gyro_phone:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onGyroPhoneClick();
                }
                break;
            case R.id.tv_content_info:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onContentInfoClick();
                }
                break;
            case R.id.tv_delete:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onDeleteClick(v);
                }
                break;

            case R.id.edit_button2:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onEditClick(v);
                }
                break;
            case R.id.download_button_layout2:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onDownloadClick(v);
                }
                break;
            case R.id.more_button2:
                // Only status 0 and status 2 lead to a toggle. Any other status, or any tap while
                // the bottom bar is hidden or hiding, changes nothing and reports nothing.
                int curStatus = mAnimUtil.getCurrentStatus();
                // From status 0 the toggle deselects the button and label and reports false.
                if (curStatus == 0) {
                    if (!isBottomBarHide()) {
                        mAnimUtil.toggle();
                        mMoreBtn.setSelected(false);
                        mTvMore.setSelected(false);
                        if (videoPlayerOnClickListener != null) {
                            videoPlayerOnClickListener.onMoreClick(false);
                        }
                    }
                } else if (curStatus == 2) {
                    if (!isBottomBarHide()) {
                        mAnimUtil.toggle();
                        mMoreBtn.setSelected(true);
                        mTvMore.setSelected(true);
                        if (videoPlayerOnClickListener != null) {
                            videoPlayerOnClickListener.onMoreClick(true);
                        }
                    }
                }
                break;
            case R.id.fl_export_to_phone:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onExportClick();
                }
                break;
            case R.id.iv_switcher_vr_mode:
                // Flips between 1 and 2: from 1 the tap gives 2, and from any other value it gives
                // 1. The new value, not the old one, is reported.
                setWatchModel(mWatchModel != 1 ? 1 : 2);
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onWholeSplitClick(v, mWatchModel);
                }
                break;
            case R.id.video_player_play_pause2:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onPlayPauseClick(v);
                }
                break;
            case R.id.video_source_text2:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onSourceClick(v);
                }
                break;
            case R.id.ll_record_screen:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onRecordingScreenClick();
                }
                break;
            case R.id.video_player_pan_ball2:
                // cycle to the next render model and show its icon and title
                switch (mRenderModel) {
                    // The cycle runs 3, 1, 2, 5, 4 and back to 3. Value 0 joins it at 3, so a bar
                    // set to 0 shows the stereo icon after one tap.
                    case 0:
                    case 4:
                        mRenderModel = 3;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_spherical);
                        mPanBallTitle.setText(R.string.madv_video_stereo);
                        break;
                    case 3:
                        mRenderModel = 1;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_pano);
                        mPanBallTitle.setText(R.string.madv_video_sphere);
                        break;
                    case 2:
                        mRenderModel = 5;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_crystal);
                        mPanBallTitle.setText(R.string.madv_video_crystalball);
                        break;
                    case 1:
                        mRenderModel = 2;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_little_planet);
                        mPanBallTitle.setText(R.string.madv_video_planet);
                        break;
                    case 5:
                        mRenderModel = 4;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_flat);
                        mPanBallTitle.setText(R.string.madv_video_plain);
                        break;
                    default:
                        break;
                }
                // The listener is told even when mRenderModel held an unknown value, which the
                // default branch leaves unchanged.
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onPanBallClick(v, mRenderModel);
                }
                break;
            default:
                break;
        }
    }

    public boolean isContentInfoShow() {
        return mContentInfoAnimUtil.isShowOrGoingToShow();
    }

    public boolean isContentInfoHide() {
        return mContentInfoAnimUtil.isHideOrGoingToHide();
    }

    /**
     * The whole bar is made visible first, because the panel is its child and cannot appear while
     * its parent is hidden.
     */
    public boolean showContentInfoView() {
        setVisibility(VISIBLE);
        return mContentInfoAnimUtil.show();
    }

    /**
     * Only the panel animates out; the bar's own visibility is left as it is.
     */
    public boolean hideContentInfoView() {
        return mContentInfoAnimUtil.hide();
    }

    /**
     * Visibility is set first for the same reason as in showContentInfoView; the animator then
     * decides whether the show is taken.
     */
    public boolean showBottomBar(int duration) {
        setVisibility(VISIBLE);
        return mBottomBarAnimUtil.show(duration, null);
    }

    /**
     * Uses a fixed duration of 300 and passes the listener so the caller can act when the hide
     * animation reports progress.
     */
    public boolean hideBottomBar(Animation.AnimationListener listener) {
        return mBottomBarAnimUtil.hide(300, listener);
    }

    public boolean hideBottomBar(int duration) {
        return mBottomBarAnimUtil.hide(duration, null);
    }

    public boolean isBottomBarShow() {
        return mBottomBarAnimUtil.isShowOrGoingToShow();
    }

    /**
     * The more button checks this to ignore taps while the bar is hidden or on its way out.
     */
    public boolean isBottomBarHide() {
        return mBottomBarAnimUtil.isHideOrGoingToHide();
    }

    public void setVideoPlayerOnClickListener(VideoPlayerOnClickListener videoPlayerOnClickListener) {
        this.videoPlayerOnClickListener = videoPlayerOnClickListener;
    }

    /**
     * The seek-bar callbacks are forwarded unchanged, with fromUser included, so the listener
     * decides how to seek.
     */
    @Override
    public void onProgressChanged(SpotSeekBar seekBar, int progress, boolean fromUser) {
        if (videoPlayerOnClickListener != null) {
            videoPlayerOnClickListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SpotSeekBar seekBar) {
        if (videoPlayerOnClickListener != null) {
            videoPlayerOnClickListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SpotSeekBar seekBar) {
        if (videoPlayerOnClickListener != null) {
            videoPlayerOnClickListener.onStopTrackingTouch(seekBar);
        }
    }

}
