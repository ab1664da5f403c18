/*
 * Plays a local panoramic video in a preview player, lets the user trim it with a cut view and
 * pick a render mode, and records the rendered playback into an mp4 temp file through the player
 * view's capture calls. onCreate checks the media passed in the intent, initViews wires the
 * controls, and initPlayer builds one MediaItem spanning the whole file before onPrepared adjusts
 * modes and gyro settings from the capture resolution in the video metadata. Recording toggles
 * between startOrContinueRecording and pauseRecording; one output file is reused across pauses
 * until finishRecord stops capture and opens the preview screen. RecordingTimer adds up elapsed
 * time across segments, and bus events or the exit dialog discard the recording state.
 */
package module.home.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.MediaEditorInfo;
import com.zenrinex.android.media.MediaItem;
import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.TextureMovieEncoder2;
import com.zenrinex.glrenderer.Vec3f;
import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;

import java.io.File;
import java.util.Date;

import module.CustomMessageConstant;
import module.home.activity.recording.RecordingScreenActivity122;
import module.imagepicker.utils.ScreenUtils;
import module.mediaeditor.utils.VideoUtil;
import module.mediaeditor.view.MediaEditorCutView;
import module.mediaplayer.PanoramaControlView;
import module.mediaplayer.VideoPlayerControlView;
import module.utils.DateUtil;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

/**
 * Listens both to player status callbacks and to the cut view's trim-handle callbacks, so trim
 * edits are written straight into mediaItem.
 */
public class RecordingScreenActivity extends BaseActivity implements VideoPlayerControlView.OnPlayerStatusChangeListener, MediaEditorCutView.CutViewListener {
    /**
     * Intent extra key shared by startActivity, which writes it, and onCreate, which reads it.
     */
    private static final String MEDIA = "media";
    private VideoPlayerControlView mVideoPlayerControlView;
    private MVMedia mMvMedia;
    /**
     * Duration read from the source file in initPlayer; it becomes the initial clip end and is
     * passed on to full-screen mode.
     */
    private int mVideoDuration;
    /**
     * The only item in the editor info; the cut view's handles rewrite its ClipStartPos and
     * ClipEndPos.
     */
    private MediaItem mediaItem = new MediaItem();
    /**
     * Makes onDisplayModeChange re-apply the render mode on the first display-mode change only.
     */
    private boolean mIsFirst = true;

    /**
     * Null means no recording has started; a valid file means a paused recording that the next
     * record tap continues instead of starting a new file.
     */
    private File mRecordOutputFile;

    private ImageView mIvPlayerControl;
    private ImageView mIvRecordControl;
    private View mTvRecordFinish;
    private TextView mTvRecordingDuration;
    private TextView mTvRecordHint;
    private View mIvRecordingAllowStatus;
    private View mIvWatermarkControl;
    private TextView mTvModeLittlePlanet;
    private TextView mTvModeBall;

    /**
     * True only between startOrContinueRecording and pauseRecording; it decides whether the record
     * button pauses or starts.
     */
    private boolean mIsRecording;
    private String mOriSource;
    private MediaEditorCutView mCutView;
    private View mModeSelectView;

    /**
     * 2 goes with the little-planet button and 3 with the ball button; it is sent to
     * setRenderModel and copied into the full-screen parameters.
     */
    private int mCurRenderMode = 2;
    /**
     * Lets onResume request the audio permission automatically at most once per activity instance;
     * later resumes without the permission clear the saved audio preference instead.
     */
    private boolean mIsFirstForRequestAudioPermission = true;
    /**
     * Shared by the onResume check and the audio toggle button. Granting turns the saved
     * preference and the toggle on, and denial shows the settings help dialog.
     */
    private PermissionsResultAction mAudioPermissionResultAction = new PermissionsResultAction() {
        @Override
        public void onGranted() {
            SystemInfo.setRecordAudioAllowedStatus(true);
            mIvRecordingAllowStatus.setSelected(true);
            Log.e("Dev@requestPermissionsIfNecessaryForResult", "onGranted");
        }

        @Override
        public void onDenied(String permission) {
            showHelpDialog();
        }
    };

    /**
     * Drives the on-screen recording duration and keeps the total recorded time across pauses.
     */
    private RecordingTimer mRecordingTimer = new RecordingTimer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.activity_recording_screen);

        // The activity cannot work without a readable source file, so it closes before any view is
        // set up. mOriSource is assigned inside the condition, only after the null check passes.
        mMvMedia = (MVMedia) getIntent().getSerializableExtra(MEDIA);
        if (mMvMedia == null || Util.isNotValidFile(mOriSource = mMvMedia.getLocalPath())) {
            finish();
            return;
        }

        initViews();
    }

    private void initViews() {
        getViewById(R.id.image_close, this);
        mModeSelectView = getViewById(R.id.mode_select_view);
        mModeSelectView.setVisibility(View.INVISIBLE);
        mVideoPlayerControlView = getViewById(R.id.video_player);
        mVideoPlayerControlView.setTargetFPS(30.f);
        // The second setRenderWatermark call, made from the saved preference, is the one that
        // takes effect.
        mVideoPlayerControlView.setRenderWatermark(true);

        mIvWatermarkControl = getViewById(R.id.iv_watermark, this);
        mIvWatermarkControl.setSelected(SystemInfo.getWatermarkAllowedStatus());
        mVideoPlayerControlView.setRenderWatermark(mIvWatermarkControl.isSelected());

        mIvPlayerControl = getViewById(R.id.iv_play, this);
        mIvRecordControl = getViewById(R.id.iv_record_control, this);
        mTvRecordFinish = getViewById(R.id.iv_finish, this);


        mTvRecordHint = getViewById(R.id.tv_recording_hint);
        mTvRecordingDuration = getViewById(R.id.tv_recording_duration);
        mTvModeLittlePlanet = getViewById(R.id.tv_mode_little_planet, this);
        mTvModeBall = getViewById(R.id.tv_mode_ball, this);
        mCutView = getViewById(R.id.cut_view, this);
        mIvRecordingAllowStatus = getViewById(R.id.iv_audio_allow_status, this);
        getViewById(R.id.tv_mode_full_screen, this);

        // The player height is the screen-width-based value ScreenUtils returns for the factor
        // 0.5625, which is the ratio 9:16.
        int height = ScreenUtils.getScreenWScale(.5625F);
        mVideoPlayerControlView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        mCutView.setVideoURI(mOriSource);
        mCutView.setCutViewListener(this);

        // Called here while mRecordOutputFile is still null, so nothing is deleted; it only puts
        // the duration text, hint and buttons into their idle state.
        resetRecordingStaff();
        initPlayer();
        EventHelper.register(this);
    }

    private void initPlayer() {
        mVideoPlayerControlView.setThumbnailURI(mMvMedia.getSnapshotOrThumbnailPath());
        mVideoPlayerControlView.setKeepScreenOn(true);
        mVideoPlayerControlView.setVideoURI(mOriSource);
        mVideoPlayerControlView.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        mVideoPlayerControlView.setCurrentPlayStatus(false);

        mVideoPlayerControlView.setVideoPlayerModel(1);
        mVideoPlayerControlView.setWatchModel(PanoramaControlView.WATCH_MODEL_WHOLE);
        mVideoPlayerControlView.setOnPlayerStatusChangeListener(this);
        mVideoPlayerControlView.setPlayerMode(MediaPlayer.Mode.PREVIEW);

        // The item covers the whole file at normal speed. For example, a duration of 60000 gives
        // ClipStartPos 0, ClipEndPos 60000, GlobalStartPos 0 and GlobalEndPos 60000.
        mVideoDuration = VideoUtil.getVideoDuration(mOriSource);

        mediaItem.ClipStartPos = 0;
        mediaItem.ClipEndPos = mVideoDuration;
        mediaItem.GlobalStartPos = 0;
        mediaItem.GlobalEndPos = mediaItem.ClipEndPos - mediaItem.ClipStartPos;
        mediaItem.Speed = 1;
        mediaItem.FilePath = mOriSource;
        mediaItem.MusicClipPath = "";
        mediaItem.Vol = 50;
        mediaItem.MusicClipVol = 50;

        MediaEditorInfo mEditorInfo = new MediaEditorInfo();
        mEditorInfo.mDuration = mediaItem.ClipEndPos - mediaItem.ClipStartPos;
        mEditorInfo.mItems.add(mediaItem);
        mVideoPlayerControlView.setMediaEditorInfo(mEditorInfo);

        // The little-planet button is selected first and the ball mode is applied after
        // preparation starts, so mode 3 holds until onPrepared picks the final mode.
        mTvModeLittlePlanet.performClick();

        mVideoPlayerControlView.startMediaPlayerPrepare();
        onClick(R.id.tv_mode_ball);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkRecordAudioPermission();
    }

    /**
     * Three cases. With the system permission granted, the toggle mirrors the saved preference. On
     * the first resume without permission, a request is made only if the user had audio turned on.
     * On later resumes without permission, the preference and toggle are switched off.
     */
    private void checkRecordAudioPermission() {
        boolean hasPermission = PermissionsManager.getInstance().hasPermission(this, Manifest.permission.RECORD_AUDIO);
        boolean userAllowStatus = SystemInfo.getRecordAudioAllowedStatus();

        if (hasPermission) {
            mIvRecordingAllowStatus.setSelected(userAllowStatus);
        } else if (mIsFirstForRequestAudioPermission) {
            mIsFirstForRequestAudioPermission = false;
            if (userAllowStatus)
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(RecordingScreenActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, mAudioPermissionResultAction);
        } else {
            SystemInfo.setRecordAudioAllowedStatus(false);
            mIvRecordingAllowStatus.setSelected(false);
        }
    }

    /**
     * Receives the ids of the views registered through getViewById(id, this). Other methods also
     * call it directly to reuse the mode-switch branches.
     */
    @Override
    public void onClick(int id) {
        switch (id) {
            case R.id.image_close:
                checkBeforeExit();
                break;
            case R.id.iv_watermark:
                mIvWatermarkControl.setSelected(!mIvWatermarkControl.isSelected());
                SystemInfo.setWatermarkAllowedStatus(mIvWatermarkControl.isSelected());
                mVideoPlayerControlView.setRenderWatermark(mIvWatermarkControl.isSelected());
                break;
            case R.id.iv_play:
                updatePlayerStatus();
                break;
            // Hands the current trim range, render mode and audio choice to the full-screen
            // recorder. This screen is finished before that one is launched.
            case R.id.tv_mode_full_screen: {
                RecordingParams params = new RecordingParams();
                params.videoPath = mMvMedia.getLocalPath();
                params.thumbPath = mMvMedia.getSnapshotOrThumbnailPath();
                params.totalDuration = mVideoDuration;
                params.startPos = mediaItem.ClipStartPos;
                params.endPos = mediaItem.ClipEndPos;
                params.renderMode = mCurRenderMode;
                params.captureAudio = mIvRecordingAllowStatus.isSelected();

                finish();

                //switch to full screen mode.
                RecordingScreenActivityWhole.startActivity(this, params);
            }
            break;
            case R.id.tv_mode_little_planet:
                mTvModeBall.setSelected(false);
                mTvModeLittlePlanet.setSelected(true);
                mCurRenderMode = 2;
                mVideoPlayerControlView.setRenderModel(mCurRenderMode);
                break;
            case R.id.tv_mode_ball:
                mTvModeBall.setSelected(true);
                mTvModeLittlePlanet.setSelected(false);
                mCurRenderMode = 3;
                mVideoPlayerControlView.setRenderModel(mCurRenderMode);
                break;
            // The preference can be toggled only while the system permission is held. Otherwise a
            // request is made, and the result action turns the toggle on once it is granted.
            case R.id.iv_audio_allow_status:
                if (PermissionsManager.getInstance().hasPermission(RecordingScreenActivity.this, Manifest.permission.RECORD_AUDIO)) {
                    mIvRecordingAllowStatus.setSelected(!mIvRecordingAllowStatus.isSelected());
                    SystemInfo.setRecordAudioAllowedStatus(mIvRecordingAllowStatus.isSelected());
                } else {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(RecordingScreenActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, mAudioPermissionResultAction);
                }
                break;
            case R.id.iv_record_control:
                updateRecordStatus();
                break;
            case R.id.iv_finish:
                finishRecord();
                break;
            default:
                break;
        }
    }

    /**
     * Shown after the audio permission is denied. Cancel turns audio recording off. The settings
     * button opens this app's system settings page, and the next onResume checks the permission
     * again.
     */
    private void showHelpDialog() {
        BottomTextDialog.obtain(this).content(R.string.madv_helper_audio_message)
                .title(R.string.system_remider_text)
                .positive(R.string.madv_helper_setting)
                .negative(R.string.madv_helper_cancel).negative(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemInfo.setRecordAudioAllowedStatus(false);
                mIvRecordingAllowStatus.setSelected(false);
            }
        })
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }

    private void updatePlayerStatus() {
        if (mVideoPlayerControlView.getCurrentPlayStatus()) {
            playOrPause(false);
        } else {
            playOrPause(true);
        }
    }

    /**
     * Acts only when the requested state differs from the current one, so the player's play flag,
     * the player itself and the button icon stay in step even with repeated calls.
     */
    private void playOrPause(boolean play) {
        if (play) {
            if (!mVideoPlayerControlView.getCurrentPlayStatus()) {
                mVideoPlayerControlView.setCurrentPlayStatus(true);
                mVideoPlayerControlView.playVideoPlayer();
                mIvPlayerControl.setImageResource(R.drawable.selector_record_player_pause);
            }
        } else {
            if (mVideoPlayerControlView.getCurrentPlayStatus()) {
                mVideoPlayerControlView.setCurrentPlayStatus(false);
                mVideoPlayerControlView.pauseVideoPlayer();
                mIvPlayerControl.setImageResource(R.drawable.selector_record_player_play);
            }
        }
    }

    /**
     * The free-space check runs only when starting or continuing; the limit is 10 × 1024 × 1024 =
     * 10,485,760 bytes. Pausing is never blocked.
     */
    private void updateRecordStatus() {
        if (mIsRecording) {
            pauseRecording();
        } else {
            // require at least 10 MB of free space
            if (AppStorageManager.getExternalStorageUsableSpace() < 10L * 1024 * 1024) {
                ToastUtil.toastShow(R.string.no_more_usable_space);
                return;
            }
            startOrContinueRecording();
        }
    }

    /**
     * If capture is still running, it is paused first, so the timer and capture stop before the
     * encoder is finished. The finish button is enabled only after a pause with recorded time,
     * which is when mRecordOutputFile has been set.
     */
    private void finishRecord() {
        Log.e("#VideoCapture#", "finishRecord");
        if (mIsRecording) {
            Log.e("#VideoCapture#", "finishRecord#1");
            updateRecordStatus();
            Log.e("#VideoCapture#", "finishRecord#2");
        }
        // The path is copied into a final local so the encoder callback can log it after the call
        // returns.
        final String path = mRecordOutputFile.getAbsolutePath();
        Log.e("#VideoCapture#", "finishRecord#3");
        mVideoPlayerControlView.finishVideoCapturing(new TextureMovieEncoder2.MovieEncoderCallBack() {
            @Override
            public void onRecordStopped() {
                Log.e("#VideoCapture#", "onRecordStopped : path=" + path);
                // The preview opens, and this screen closes, only if the encoder left a usable
                // file; otherwise the user stays here.
                if (!Util.isNotValidFile(mRecordOutputFile)) {
                    RecordingPreviewActivity.startActivity(RecordingScreenActivity.this, path);
                    RecordingScreenActivity.this.finish();
                }
            }
        });
    }

    /**
     * A valid output file means a paused recording is being continued, so no new file or capture
     * session is set up. Otherwise a new file is named from a 14-digit timestamp plus ".mp4.tmp"
     * in the screenshot album folder, and capture starts.
     */
    private void startOrContinueRecording() {
        if (Util.isValidFile(mRecordOutputFile)) {
            Log.e("#VideoCapture#", "startOrContinueRecording#1");
        } else {
            final Date date = new Date();
            String fileName = DateUtil.format(date, "yyyyMMddHHmmss") + ".mp4.tmp";
            mRecordOutputFile = new File(AppStorageManager.getScreenShotAlbumDir(), fileName);
            FilesUtils.makeSure(mRecordOutputFile);

            Log.e("#VideoCapture#", "startOrContinueRecording#0 filename=" + mRecordOutputFile.getAbsolutePath());

            // Audio and watermark are fixed once capture begins (the audio flag is passed to
            // startVideoCapturing), so both controls are dimmed and disabled for the rest of this
            // recording.
            ObjectAnimator.ofFloat(mIvRecordingAllowStatus, "alpha", .4f).setDuration(300).start();
            mIvRecordingAllowStatus.setEnabled(false);
            ObjectAnimator.ofFloat(mIvWatermarkControl, "alpha", .4f).setDuration(300).start();
            mIvWatermarkControl.setEnabled(false);

            mVideoPlayerControlView.startVideoCapturing(mRecordOutputFile, mIvRecordingAllowStatus.isSelected());
        }

        // Runs for both new and continued captures; a new capture is started and then resumed the
        // same way a paused one is.
        mVideoPlayerControlView.resumeVideoCapturing();

        // The fade runs only from full opacity, so repeated starts do not restart the animation;
        // the button stays disabled while recording.
        if (mTvRecordFinish.getAlpha() == 1.f) {
            mTvRecordFinish.animate().alpha(.6f).setDuration(300).start();
        }
        mTvRecordFinish.setEnabled(false);
        mIvRecordControl.setImageResource(R.drawable.img_record_stop);

        mIsRecording = true;
        mTvRecordingDuration.setVisibility(View.VISIBLE);
        mTvRecordHint.setVisibility(View.VISIBLE);
        mRecordingTimer.onRecordingBegin();
    }

    /**
     * Forwards the result to PermissionsManager, which calls the registered result action such as
     * mAudioPermissionResultAction.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.e("Dev@", "onRequestPermissionsResult");
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    /**
     * Also called from onPause when nothing is recording. In that case the timer adds no time
     * because its isStart flag is already false.
     */
    private void pauseRecording() {
        Log.e("#VideoCapture#", "pauseRecording");
        mTvRecordHint.setVisibility(View.GONE);
        mIvRecordControl.setImageResource(R.drawable.img_record_start);
        mIsRecording = false;

        mTvRecordHint.setVisibility(View.GONE);
        mVideoPlayerControlView.pauseVideoCapturing();
        mRecordingTimer.onRecordingPause();

        // The finish button becomes usable only once some recorded time exists, so an empty
        // recording cannot be finished.
        if (mRecordingTimer.totalTime > 0L) {
            mTvRecordFinish.animate().alpha(1.f).setDuration(300).start();
            mTvRecordFinish.setEnabled(true);
        }
    }

    /**
     * Deletes any output file, clears the timer total and returns the record and finish buttons to
     * their start state, so the next record tap creates a new file.
     */
    private void resetRecordingStaff() {
        Log.e("#VideoCapture#", "resetRecordingStaff");
        FilesUtils.delete(mRecordOutputFile);

        mTvRecordingDuration.setVisibility(View.GONE);
        mTvRecordingDuration.setText("");
        mTvRecordHint.setVisibility(View.GONE);
        mIsRecording = false;
        mRecordOutputFile = null;
        mRecordingTimer.clear();

        mTvRecordFinish.setAlpha(.6f);
        mTvRecordFinish.setEnabled(false);
        mIvRecordControl.setImageResource(R.drawable.img_record_start);
    }

    /**
     * Both the abandon and save messages from the event bus lead to a full reset, so the next
     * recording starts in a new file.
     */
    public void onEvent(Object obj) {
        if (obj instanceof Message) {
            Message msg = (Message) obj;
            if (msg.what == CustomMessageConstant.ABANDON_RECORDING_FILE) {
                resetRecordingStaff();
            } else if (msg.what == CustomMessageConstant.SAVE_RECORDING_FILE) {
                resetRecordingStaff();
            }
        }
    }

    /**
     * Recording is paused every time the activity leaves the foreground. Only when it is finishing
     * are playback stopped, the bus listener removed and the player released.
     */
    @Override
    protected void onPause() {
        super.onPause();

        pauseRecording();

        if (isFinishing()) {
            playOrPause(false);
            EventHelper.unRegister(this);
            if (mVideoPlayerControlView != null) {
                mVideoPlayerControlView.onDestroy();
            }
        }
    }

    /**
     * Exits at once when nothing is recording and no recorded file exists. Otherwise it asks for
     * confirmation, and confirming deletes the file before finishing.
     */
    private void checkBeforeExit() {
        if (!mIsRecording && !Util.isValidFile(mRecordOutputFile)) {
            finish();
            return;
        }
        BottomTextDialog.obtain(this).content(R.string.r_u_sure_give_up_this_record_content)
                .title(R.string.system_remider_text)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FilesUtils.delete(mRecordOutputFile);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        checkBeforeExit();
    }

    /**
     * The player's onDestroy may already have been called from onPause when the activity was
     * finishing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoPlayerControlView != null) {
            mVideoPlayerControlView.onDestroy();
        }
        Log.e("Dev@RecordingScreenActivity", "onDestroy");
    }

    /**
     * Opens RecordingScreenActivity122 with the media under the same MEDIA extra key.
     */
    public static void startActivity(Context activity, MVMedia mvMedia) {
        Intent intent = new Intent(activity, RecordingScreenActivity122.class);
        intent.putExtra(MEDIA, mvMedia);
        activity.startActivity(intent);
    }

    /**
     * Binds the cut view to the player with the current clip range, passes the capture resolution
     * from the metadata to the player view, then picks modes from that value.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.getMediaMetaData().getInteger("disp-mode");

        mCutView.bindToMediaPlayer(mp, mp.getDuration(), mediaItem.ClipStartPos, mediaItem.ClipEndPos);
        mVideoPlayerControlView.setRenderModel(mCurRenderMode);

        int videoCaptureResolution = mp.getVideoCaptureResolutionInMetaData();

        if (mVideoPlayerControlView != null) {
            mVideoPlayerControlView.setVideoCaptureResolution(videoCaptureResolution);
            mVideoPlayerControlView.setIllusionVideoCaptureResolution(videoCaptureResolution);
        }

        // Values 7, 8 and 9 force little-planet mode, hide the mode selector and turn off phone
        // gyro. Any other value selects ball mode, turns gyro on and shows the selector.
        switch (videoCaptureResolution) {
            case 7:
            case 8:
            case 9: {
                onClick(R.id.tv_mode_little_planet);
                mModeSelectView.setVisibility(View.INVISIBLE);
                mVideoPlayerControlView.setPhoneGyroEnabled(false, false);
                switch (videoCaptureResolution) {
                    // Rotates the model with forward (0,1,0) and up (0,-1,0), turns gyro
                    // adjustment off and uses an 80-degree field of view. Mode 2 was already set
                    // by the little-planet click above.
                    case 7: {
                        mVideoPlayerControlView.setGyroAdjustEnabled(false);
                        Vec3f forward = new Vec3f(0, 1, 0);
                        Vec3f up = new Vec3f(0, -1, 0);
                        mVideoPlayerControlView.setModelPostRotation(forward, up);
                        mCurRenderMode = 2;
                        mVideoPlayerControlView.setFOVDegree(80);
                        mVideoPlayerControlView.setEnablePitchDragging(false);
                        return;
                    }
                    // Keeps the default model rotation and field of view, and turns off only gyro
                    // adjustment and pitch dragging.
                    case 8: {
                        mVideoPlayerControlView.setGyroAdjustEnabled(false);
                        mVideoPlayerControlView.setEnablePitchDragging(false);
                        return;
                    }
                    // Like value 7, but with up (0,1,0) and gyro adjustment left on.
                    case 9: {
                        mVideoPlayerControlView.setGyroAdjustEnabled(true);
                        Vec3f forward = new Vec3f(0, 1, 0);
                        Vec3f up = new Vec3f(0, 1, 0);
                        mVideoPlayerControlView.setModelPostRotation(forward, up);
                        mCurRenderMode = 2;
                        mVideoPlayerControlView.setFOVDegree(80);
                        mVideoPlayerControlView.setEnablePitchDragging(false);
                        return;
                    }
                    default: {
                        mVideoPlayerControlView.setEnablePitchDragging(false);
                    }
                    return;
                }
            }
            default: {
                onClick(R.id.tv_mode_ball);
                mVideoPlayerControlView.setPhoneGyroEnabled(true, false);
                mVideoPlayerControlView.setGyroAdjustEnabled(true);
                mModeSelectView.setVisibility(View.VISIBLE);
                break;
            }
        }
        // Reached only from the outer default branch; each inner branch turns off pitch dragging
        // itself before returning.
        mVideoPlayerControlView.setEnablePitchDragging(false);
    }

    protected void setModeSelectionViewVisibility(int visible) {
    }

    @Override
    public void onPlay(MediaPlayer mp) {
        mCutView.onMediaPlayerPlay();
    }

    @Override
    public void onPause(MediaPlayer mp) {
        mCutView.onMediaPlayerPause();
    }

    /**
     * A player in END state reports position 0, so the cut view's cursor goes back to the start;
     * the pause icon is restored only if playback is still flagged on.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        int currentPosition = mp.getState() == MediaPlayer.State.END ? 0 : mp.getCurrentPosition();
        Log.e("Dev", "onSeekComplete");
        mCutView.setSeekTime(currentPosition);
        if (mVideoPlayerControlView.getCurrentPlayStatus()) {
            mIvPlayerControl.setImageResource(R.drawable.selector_record_player_pause);
        }
    }

    /**
     * Rewinds to the start and shows the play icon so the next tap replays from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mIvPlayerControl.setImageResource(R.drawable.selector_record_player_play);
        mCutView.onMediaPlayerCompletion();
        mVideoPlayerControlView.seekTo(0);
    }

    @Override
    public void onExportComplete(MediaPlayer mp, String filePath) {

    }

    @Override
    public void onExportProgress(MediaPlayer mp, int progress) {

    }

    @Override
    public void onError(MediaPlayer mp, int type) {

    }

    /**
     * Re-applies the chosen render mode on the first display-mode change only.
     */
    @Override
    public void onDisplayModeChange(MediaPlayer mp, int displayMode) {
        if (mIsFirst) {
            mVideoPlayerControlView.setRenderModel(mCurRenderMode);
            mIsFirst = false;
        }
    }

    @Override
    public void onSurfaceTextureTimestampUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Locks seeking while a cut-view handle is dragged; onStopTouch releases the lock.
     */
    @Override
    public void onStartTouch() {
        mVideoPlayerControlView.setSeekLock(true);
    }

    /**
     * Only changes made by the user's touch move the clip start, and playback is paused so the new
     * range can be checked.
     */
    @Override
    public void onMinChanged(int seekValue, boolean touchMin) {
        if (touchMin) {
            mediaItem.ClipStartPos = seekValue;
            playOrPause(false);
        }
    }

    /**
     * Same as onMinChanged, but for the clip end.
     */
    @Override
    public void onMaxChanged(int seekValue, boolean touchMin) {
        if (touchMin) {
            mediaItem.ClipEndPos = seekValue;
            playOrPause(false);
        }
    }

    /**
     * Moves the player to the dragged position and shows the play icon, because dragging leaves
     * the player paused.
     */
    @Override
    public void onSeekChanged(int seekValue, boolean touchMin) {
        if (touchMin) {
            if (mVideoPlayerControlView != null) {
                mVideoPlayerControlView.seekTo(seekValue);
                mIvPlayerControl.setImageResource(R.drawable.selector_record_player_play);
            }
        }
    }

    @Override
    public void onFPSChanged(float fps, boolean touchMin) {

    }

    @Override
    public void onStopTouch() {
        if (mVideoPlayerControlView != null) {
            mVideoPlayerControlView.setSeekLock(false);
        }
    }

    /**
     * A CountDownTimer used as a repeating 100 ms ticker. Its Integer.MAX_VALUE millisecond length
     * (about 24.8 days) keeps it from finishing during use.
     */
    private class RecordingTimer extends CountDownTimer {
        long lastStartTime;
        long totalTime;
        boolean isStart;

        public RecordingTimer() {
            super(Integer.MAX_VALUE, 100);
        }

        @Override
        public void onTick(long l) {
            // Shown time is the earlier total plus the current segment. For example, 5000 ms
            // recorded earlier and a resume 1200 ms ago show 6200.
            long now = totalTime + System.currentTimeMillis() - lastStartTime;
            VideoUtil.setTimeToTextView(mTvRecordingDuration, (int) now);
        }

        @Override
        public void onFinish() {

        }

        void onRecordingBegin() {
            lastStartTime = System.currentTimeMillis();
            start();
            isStart = true;
        }

        /**
         * Adds the running segment only if one was started, so repeated pauses, such as onPause
         * with no recording, never count time twice.
         */
        void onRecordingPause() {
            if (isStart) {
                totalTime += System.currentTimeMillis() - lastStartTime;
            }
            cancel();
            isStart = false;
        }

        /**
         * Only the total is reset; lastStartTime is overwritten on the next onRecordingBegin.
         */
        void clear() {
            totalTime = 0L;
        }
    }

    /**
     * Carries the trim range, render mode and audio choice to the full-screen recorder. The Parcel
     * constructor and writeToParcel must keep the same field order: videoPath, thumbPath,
     * renderMode, startPos, endPos, totalDuration, captureAudio.
     */
    public static class RecordingParams implements Parcelable {
        int renderMode = 2;
        String videoPath;
        String thumbPath;
        int startPos;
        int endPos;
        int totalDuration;
        boolean captureAudio;

        public RecordingParams() {
        }

        protected RecordingParams(Parcel in) {
            videoPath = in.readString();
            thumbPath = in.readString();
            renderMode = in.readInt();
            startPos = in.readInt();
            endPos = in.readInt();
            totalDuration = in.readInt();
            captureAudio = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(videoPath);
            dest.writeString(thumbPath);
            dest.writeInt(renderMode);
            dest.writeInt(startPos);
            dest.writeInt(endPos);
            dest.writeInt(totalDuration);
            // The boolean is sent as byte 1 or 0, and the reading constructor treats any non-zero
            // byte as true.
            dest.writeByte(captureAudio ? (byte) 1 : (byte) 0);
        }

        /**
         * Required by Parcelable so the receiving activity can rebuild the parameters through the
         * Parcel constructor.
         */
        public static final Parcelable.Creator<RecordingParams> CREATOR = new Parcelable.Creator<RecordingParams>() {
            @Override
            public RecordingParams createFromParcel(Parcel source) {
                return new RecordingParams(source);
            }

            @Override
            public RecordingParams[] newArray(int size) {
                return new RecordingParams[size];
            }
        };
    }
}
