/*
 * Plays a clip of a panoramic video in whole-view mode and lets the user start, pause, continue
 * and finish a recording over it. Parameters arrive as a parcelable extra. The startPos..endPos
 * window is handed to the player as a single MediaItem, and onPrepared chooses the render settings
 * and the seek bar's total length. While playing, a timer ticking every 50 ms moves the seek bar,
 * and a posted Runnable slides the bottom bar in and out. The recording state in mIsRecording and
 * mRecordOutputFile decides whether leaving needs confirmation, and which .tmp file is deleted or
 * passed on to RecordingPreviewActivity.
 */
package module.home.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.MediaEditorInfo;
import com.zenrinex.android.media.MediaItem;
import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.glrenderer.Vec3f;
import com.zenrinex.madv.R;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.io.File;
import java.util.Date;

import module.CustomMessageConstant;
import module.mediaeditor.utils.VideoUtil;
import module.mediaplayer.PanoramaControlView;
import module.mediaplayer.VideoPlayerControlView;
import module.utils.DateUtil;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.SpotSeekBar;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

public class RecordingScreenActivityWhole extends BaseActivity implements VideoPlayerControlView.OnPlayerStatusChangeListener, PanoramaControlView.OnTouchScreenListener, SpotSeekBar.OnSeekBarChangeListener {
    private final static String PARAMS = "PARAMS";
    /**
     * Supplies videoPath, thumbPath, renderMode and the startPos/endPos clip window, all read from
     * the launching intent.
     */
    private RecordingScreenActivity.RecordingParams mRecordingParams;
    private String mOriSource;
    private int mCurRenderMode;
    private boolean mIsRecording;
    /**
     * The .tmp file for the current recording. It is null before the first start and is reused
     * across pause and continue. It is set back to null once handed to the preview screen, so this
     * screen no longer deletes it.
     */
    private File mRecordOutputFile;
    private CountDownTimer mSeekBarTimer;
    private View mRlBottomBar;
    private View mRlBottomBarContainer;
    private SpotSeekBar mSeekBar;
    private View mDivider;
    private ImageView mIvPlayerControl;
    private ImageView mIvRecordControl;
    private TextView mTvRecordingDuration;
    private TextView mTvFinish;
    private TextView mTvCurPosition;
    private TextView mTvTotalLength;
    private VideoPlayerControlView mVideoPlayerControlView;
    private boolean mIsFirst = true;
    /**
     * The player's duration, narrowed in onPrepared to endPos - startPos when the window fits. It
     * is the divisor that maps positions to the seek bar's 0..1000 progress scale.
     */
    private int mTotalDuration;
    private boolean mClipOk;
    /**
     * Delay in milliseconds before a shown bottom bar hides itself.
     */
    private final int HIDE_INTERVAL = 10000;
    /**
     * Toggles the bottom bar. It is posted on and removed from the same view's queue, so a pending
     * toggle can be cancelled.
     */
    private Runnable mShowOrHideBottomBarRunnable;
    private BottomBarStatus mCurBottomBarStatus = BottomBarStatus.Show;
    /**
     * True while the user drags the seek bar. The timer skips updates so it does not fight the
     * finger.
     */
    private boolean mIsTrackingTouch;
    private boolean mPlayStatusBeforeTrackingTouch;
    /**
     * Null until onPrepared, so timer ticks before preparation do nothing.
     */
    private MediaPlayer mCurPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_recording_screen_whole);

        mRecordingParams = getIntent().getParcelableExtra(PARAMS);
        // mOriSource is assigned inside the check. Missing params or an invalid video file end the
        // screen before any view is bound.
        if (mRecordingParams == null || Util.isNotValidFile(mOriSource = mRecordingParams.videoPath)) {
            finish();
            return;
        }
        mCurRenderMode = mRecordingParams.renderMode;
        initViews();
    }

    private void initViews() {
        mRlBottomBar = getViewById(R.id.rl_bottom_bar);
        mRlBottomBarContainer = getViewById(R.id.ll_bottom_bar_container);
        mIvPlayerControl = getViewById(R.id.iv_player_control, this);
        mSeekBar = getViewById(R.id.seek_bar);
        mTvCurPosition = getViewById(R.id.tv_current_position);
        mTvTotalLength = getViewById(R.id.tv_total_duration);
        mVideoPlayerControlView = getViewById(R.id.video_player);
        mVideoPlayerControlView.setTargetFPS(30);
        mVideoPlayerControlView.setRenderWatermark(true);
        mTvRecordingDuration = getViewById(R.id.tv_duration);
        mIvRecordControl = getViewById(R.id.iv_record_control, this);
        mDivider = getViewById(R.id.view_divider);
        mTvFinish = getViewById(R.id.tv_finish, this);
        // Kept disabled until onPrepared knows the duration that progress is scaled against.
        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(this);
        // A countdown of Integer.MAX_VALUE ms, about 24 days, with 50 ms ticks behaves as a
        // repeating timer. playOrPause starts it and cancels it.
        mSeekBarTimer = new CountDownTimer(Integer.MAX_VALUE, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateCurTimeAndSeekPosition();
            }

            @Override
            public void onFinish() {

            }
        };
        // Show becomes ShowIng and Hide becomes Hiding, each with a 300 ms slide of the container
        // between translationY h and 0. For example, a 120 px bar slides from 120 to 0 when shown.
        // In either transitional state no animator is built, so taps during an animation are
        // ignored.
        mShowOrHideBottomBarRunnable = new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator = null;
                int h = mRlBottomBar.getHeight();
                if (mCurBottomBarStatus == BottomBarStatus.Hide) {
                    mCurBottomBarStatus = BottomBarStatus.ShowIng;
                    animator = ObjectAnimator.ofFloat(mRlBottomBarContainer, "translationY", h, 0).setDuration(300);
                } else if (mCurBottomBarStatus == BottomBarStatus.Show) {
                    mCurBottomBarStatus = BottomBarStatus.Hiding;
                    animator = ObjectAnimator.ofFloat(mRlBottomBarContainer, "translationY", 0, h).setDuration(300);
                }
                if (animator != null) {
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // A finished show re-arms the 10 s auto-hide. A finished hide stays
                            // hidden until the next tap.
                            if (mCurBottomBarStatus == BottomBarStatus.ShowIng) {
                                mCurBottomBarStatus = BottomBarStatus.Show;
                                reScheduleShowOrHideBottomBarRunnable(HIDE_INTERVAL);
                            } else if (mCurBottomBarStatus == BottomBarStatus.Hiding) {
                                mCurBottomBarStatus = BottomBarStatus.Hide;
                            }
                        }
                    });
                    animator.start();
                }
            }
        };
        getViewById(R.id.image_close, this);
        // Puts the recording controls into the not-started state before the player is set up.
        resetRecordingStaff();
        initPlayer();
        // Lets onEvent receive bus messages. It is unregistered in onPause only when the screen is
        // finishing.
        EventHelper.register(this);
        // The bar starts shown, so the first auto-hide comes HIDE_INTERVAL after opening.
        reScheduleShowOrHideBottomBarRunnable(HIDE_INTERVAL);
    }

    private void initPlayer() {
        mVideoPlayerControlView.setThumbnailURI(mRecordingParams.thumbPath);
        mVideoPlayerControlView.setKeepScreenOn(true);
        mVideoPlayerControlView.setVideoURI(mOriSource);
        mVideoPlayerControlView.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Playback starts paused and begins only through the player-control button.
        mVideoPlayerControlView.setCurrentPlayStatus(false);
        mVideoPlayerControlView.setOnTouchScreenListener(this);
        mVideoPlayerControlView.setPhoneGyroEnabled(false, false);
        mVideoPlayerControlView.setVideoPlayerModel(1);
        mVideoPlayerControlView.setWatchModel(PanoramaControlView.WATCH_MODEL_WHOLE);
        mVideoPlayerControlView.setOnPlayerStatusChangeListener(this);
        mVideoPlayerControlView.startMediaPlayerPrepare();
        mVideoPlayerControlView.setPlayerMode(MediaPlayer.Mode.PREVIEW);
        // The clip keeps source times in ClipStartPos/ClipEndPos and is rebased to start at 0
        // globally. For example, startPos 2000 and endPos 7000 give Clip 2000..7000, Global
        // 0..5000 and an mDuration of 5000.
        MediaItem mediaItem = new MediaItem();
        mediaItem.ClipStartPos = mRecordingParams.startPos;
        mediaItem.ClipEndPos = mRecordingParams.endPos;
        mediaItem.GlobalStartPos = 0;
        mediaItem.GlobalEndPos = mRecordingParams.endPos - mRecordingParams.startPos;
        mediaItem.Speed = 1f;
        mediaItem.FilePath = mOriSource;
        mediaItem.MusicClipPath = "";
        mediaItem.Vol = 50;
        mediaItem.MusicClipVol = 50;
        MediaEditorInfo info = new MediaEditorInfo();
        info.mDuration = mediaItem.ClipEndPos - mediaItem.ClipStartPos;
        info.mItems.add(mediaItem);
        mVideoPlayerControlView.setMediaEditorInfo(info);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any pending toggle is dropped. The hide is re-armed only when the bar is fully shown, so
        // a hidden or animating bar gets no stray toggle.
        removeShowOrHideBottomBarRunnable();
        if (mCurBottomBarStatus == BottomBarStatus.Show) {
            reScheduleShowOrHideBottomBarRunnable(HIDE_INTERVAL);
        }
    }

    @Override
    public void onClick(int id) {
        switch (id) {
            case R.id.image_close: {
                checkBeforeExit();
            }
            break;
            case R.id.iv_record_control: {
                updateRecordStatus();
            }
            break;
            case R.id.tv_finish: {
                finishRecord();
            }
            break;
            case R.id.iv_player_control: {
                updatePlayerStatus();
            }
            break;
        }
    }

    private void updatePlayerStatus() {
        if (mVideoPlayerControlView.getCurrentPlayStatus()) {
            playOrPause(false);
        } else {
            playOrPause(true);
        }
    }

    /**
     * Each branch acts only when the current status differs, so repeated calls do not restart the
     * timer or call the player twice. The icon shows the action that is now available.
     */
    private void playOrPause(boolean play) {
        if (play) {
            if (!mVideoPlayerControlView.getCurrentPlayStatus()) {
                mVideoPlayerControlView.setCurrentPlayStatus(true);
                mVideoPlayerControlView.playVideoPlayer();
                mIvPlayerControl.setImageResource(R.drawable.img_player_pause);
                mSeekBarTimer.start();
            }
        } else {
            if (mVideoPlayerControlView.getCurrentPlayStatus()) {
                mVideoPlayerControlView.setCurrentPlayStatus(false);
                mVideoPlayerControlView.pauseVideoPlayer();
                mIvPlayerControl.setImageResource(R.drawable.img_player_play);
                mSeekBarTimer.cancel();
            }
        }
    }

    /**
     * Pressing while recording pauses. Otherwise the user starts or continues only when usable
     * external space is at least 10485760 bytes (10 MiB). Space is checked only at this point, not
     * while recording.
     */
    private void updateRecordStatus() {
        if (mIsRecording) {
            pauseRecording();
        } else {
            // 判断是否还有可用空间
            if (AppStorageManager.getExternalStorageUsableSpace() < 10485760L) {
                ToastUtil.toastShow(R.string.no_more_usable_space);
            } else {
                startOrContinueRecording();
            }
        }
    }

    /**
     * Does nothing until a valid output file exists. An active recording is paused first.
     */
    private void finishRecord() {
        if (!Util.isNotValidFile(mRecordOutputFile)) {
            if (mIsRecording) {
                updateRecordStatus();
            }
            final String path = mRecordOutputFile.getAbsolutePath();
            // Cleared before the preview opens, so a later give-up or reset here cannot delete the
            // file the preview now owns.
            mRecordOutputFile = null;
            RecordingPreviewActivity.startActivity(this, path);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void startOrContinueRecording() {
        // An existing file is reused when continuing. A new one is named with a yyyyMMddHHmmss
        // timestamp plus .mp4.tmp, and the preview strips the .tmp when saving.
        if (!Util.isValidFile(mRecordOutputFile)) {
            String fileName = DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".mp4.tmp";
            mRecordOutputFile = new File(AppStorageManager.getExportAlbumDir(), fileName);
        }
        mIsRecording = true;
        mIvRecordControl.setImageResource(R.drawable.img_recording_screen_controller_recording);
        mTvRecordingDuration.setVisibility(View.VISIBLE);
        mDivider.setVisibility(View.VISIBLE);
        mTvFinish.setVisibility(View.VISIBLE);
        // Finish stays disabled while recording. pauseRecording enables it, so finishing always
        // starts from a paused state.
        mTvFinish.setEnabled(false);
    }

    private void pauseRecording() {
        mTvFinish.setEnabled(true);
        mIvRecordControl.setImageResource(R.drawable.img_recording_screen_controller_pausing);
        mIsRecording = false;
    }

    /**
     * Deletes any output file and hides the duration, divider and Finish views, back to the start
     * icon. It runs at setup and on the abandon message.
     */
    private void resetRecordingStaff() {
        FilesUtils.delete(mRecordOutputFile);
        mTvRecordingDuration.setVisibility(View.GONE);
        mTvRecordingDuration.setText("");
        mDivider.setVisibility(View.GONE);
        mTvFinish.setVisibility(View.GONE);
        mIsRecording = false;
        mIvRecordControl.setImageResource(R.drawable.img_recording_screen_controller_start);
    }

    /**
     * Only Message events are handled. Every other object is ignored.
     */
    public void onEvent(Object obj) {
        if (obj instanceof Message) {
            Message msg = (Message) obj;
            // 如果停止了录制，需要把录制的文件删除
            if (msg.what == CustomMessageConstant.ABANDON_RECORDING_FILE) {
                resetRecordingStaff();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses an active recording, which also enables Finish.
        if (mIsRecording) {
            pauseRecording();
        }
        // Teardown happens only on a real exit, not when the screen is just covered: playback
        // pauses, the bus listener and timer stop, and the player view is released.
        if (isFinishing()) {
            playOrPause(false);
            EventHelper.unRegister(this);
            mSeekBarTimer.cancel();
            if (mVideoPlayerControlView != null) {
                mVideoPlayerControlView.onDestroy();
            }
        }
    }

    /**
     * With nothing recording and no valid output file, the screen exits at once, as it does after
     * finishRecord clears the file. Otherwise the user must confirm, and the output file is
     * deleted before finishing.
     */
    private void checkBeforeExit() {
        if (!mIsRecording &&
                !Util.isValidFile(mRecordOutputFile)) {
            finish();
            return;
        }
        BottomTextDialog.obtain(this)
                .content(R.string.r_u_sure_give_up_this_record_content)
                .title(R.string.system_remider_text)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FilesUtils.delete(mRecordOutputFile);
                        finish();
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        checkBeforeExit();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoPlayerControlView != null) {
            mVideoPlayerControlView.onDestroy();
        }
    }

    private void updateCurTime(int time) {
        VideoUtil.setTimeToTextView(mTvCurPosition, time);
    }

    /**
     * Maps the player position into the clip window and onto 0..1000. For example, startPos 2000,
     * position 4500 and total 5000 give curTime 2500 and progress 500.
     */
    private void updateCurTimeAndSeekPosition() {
        if (mCurPlayer != null && !mIsTrackingTouch) {
            int curTime = mCurPlayer.getCurrentPosition() - mRecordingParams.startPos;
            int progress = (int) (curTime / (float) mTotalDuration * 1000);
            mSeekBar.setProgress(progress);
            updateCurTime(curTime);
        }
    }

    public static void startActivity(Activity activity, RecordingScreenActivity.RecordingParams params) {
        Intent intent = new Intent(activity, RecordingScreenActivityWhole.class);
        intent.putExtra(PARAMS, params);
        activity.startActivity(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Kept so timer ticks can read the position. The seek bar is enabled only at the end of
        // this method.
        mCurPlayer = mediaPlayer;
        mVideoPlayerControlView.setRenderModel(mCurRenderMode);
        int videoCaptureResolutionInMetaData = mediaPlayer.getVideoCaptureResolutionInMetaData();
        if (mVideoPlayerControlView != null) {
            mVideoPlayerControlView.setVideoCaptureResolution(videoCaptureResolutionInMetaData);
            mVideoPlayerControlView.setIllusionVideoCaptureResolution(videoCaptureResolutionInMetaData);
        }
        // Capture resolutions 7, 8 and 9 use render mode 3 with the phone gyro off
        switch (videoCaptureResolutionInMetaData) {
            case 7:
            case 8:
            case 9:
                mCurRenderMode = 3;
                mVideoPlayerControlView.setRenderModel(mCurRenderMode);
                mVideoPlayerControlView.setPhoneGyroEnabled(false, false);
                switch (videoCaptureResolutionInMetaData) {
                    case 7:
                        mVideoPlayerControlView.setGyroAdjustEnabled(false);
                        mVideoPlayerControlView.setModelPostRotation(new Vec3f(0, 1, 0), new Vec3f(0, 0, -1));
                        mVideoPlayerControlView.setFOVDegree(160);
                        break;
                    case 8:
                        mVideoPlayerControlView.setGyroAdjustEnabled(false);
                        break;
                    case 9:
                        mVideoPlayerControlView.setGyroAdjustEnabled(true);
                        mVideoPlayerControlView.setModelPostRotation(new Vec3f(0, 1, 0), new Vec3f(0, 0, 1));
                        mVideoPlayerControlView.setFOVDegree(160);
                        break;
                }
                break;
            default:
                mVideoPlayerControlView.setGyroAdjustEnabled(true);
                break;
        }
        // The window is accepted only when startPos < duration, 0 < endPos <= duration and endPos
        // > startPos. In that case the total becomes the window length, for example 10000 with
        // 2000..7000 gives 5000. Otherwise the full duration stays.
        mTotalDuration = mediaPlayer.getDuration();
        if (mRecordingParams.startPos < mTotalDuration && mRecordingParams.endPos <= mTotalDuration && (mRecordingParams.endPos - mRecordingParams.startPos) > 0 && mRecordingParams.endPos > 0) {
            mClipOk = true;
            mTotalDuration = mRecordingParams.endPos - mRecordingParams.startPos;
        }
        VideoUtil.setTimeToTextView(mTvTotalLength, mTotalDuration);
        mSeekBar.setEnabled(true);
    }

    @Override
    public void onPlay(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPause(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // The position reads as 0 when the player is in the END state, otherwise it is the
        // player's raw position.
        int currentPosition = 0;
        if (mediaPlayer.getState() != MediaPlayer.State.END) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        Log.e("RecordingScreen", "onSeekComplete");
        updateCurTime(currentPosition);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // On reaching the end, the icon switches back to play and the player seeks to the start.
        mIvPlayerControl.setImageResource(R.drawable.img_player_play);
        mVideoPlayerControlView.seekTo(0);
    }

    @Override
    public void onExportComplete(MediaPlayer mediaPlayer, String path) {

    }

    @Override
    public void onExportProgress(MediaPlayer mediaPlayer, int progress) {

    }

    @Override
    public void onError(MediaPlayer mediaPlayer, int i) {

    }

    @Override
    public void onDisplayModeChange(MediaPlayer mediaPlayer, int i) {
        // Only the first display-mode change reapplies the chosen render mode. Later changes are
        // left alone.
        if (mIsFirst) {
            mVideoPlayerControlView.setRenderModel(mCurRenderMode);
            mIsFirst = false;
        }
    }

    @Override
    public void onSurfaceTextureTimestampUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onProgressChanged(SpotSeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, so the timer's own setProgress calls do not trigger seeks.
        // Progress 250 with a total of 5000 maps back to 1250.
        if (fromUser) {
            int curTime = (int) (progress / 1000f * mTotalDuration);
            updateCurTime(curTime);
            mVideoPlayerControlView.seekTo(curTime);
        }
    }

    @Override
    public void onStartTrackingTouch(SpotSeekBar seekBar) {
        // The play state is remembered, playback pauses and the auto-hide is held while the finger
        // is down.
        mIsTrackingTouch = true;
        mPlayStatusBeforeTrackingTouch = mVideoPlayerControlView.getCurrentPlayStatus();
        playOrPause(false);
        if (mCurBottomBarStatus == BottomBarStatus.Show) {
            removeShowOrHideBottomBarRunnable();
        }
    }

    @Override
    public void onStopTrackingTouch(SpotSeekBar seekBar) {
        // Re-arms the auto-hide if the bar is shown and resumes playback only if it was playing
        // before the drag.
        mIsTrackingTouch = false;
        if (mCurBottomBarStatus == BottomBarStatus.Show) {
            reScheduleShowOrHideBottomBarRunnable(HIDE_INTERVAL);
        }
        if (mPlayStatusBeforeTrackingTouch) {
            playOrPause(true);
        }
    }

    private void removeShowOrHideBottomBarRunnable() {
        mIvRecordControl.removeCallbacks(mShowOrHideBottomBarRunnable);
    }

    private void reScheduleShowOrHideBottomBarRunnable(int time) {
        // Removing first keeps at most one toggle pending.
        removeShowOrHideBottomBarRunnable();
        mIvRecordControl.postDelayed(mShowOrHideBottomBarRunnable, time);
    }

    @Override
    public void onSingleTapUp(PanoramaControlView panoramaControlView) {
        // A tap toggles right away: a shown bar hides, a hidden bar shows, and a tap during an
        // animation has no effect.
        reScheduleShowOrHideBottomBarRunnable(0);
    }

    /**
     * ShowIng and Hiding mark a running slide animation. The toggle Runnable acts only in Show and
     * Hide.
     */
    private enum BottomBarStatus {
        Show, ShowIng, Hide, Hiding
    }
}
