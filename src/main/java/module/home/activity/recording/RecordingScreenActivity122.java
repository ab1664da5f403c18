/*
 * Plays the panoramic video of an MVMedia passed in the intent and records what the player renders
 * into a timestamped .mp4.tmp file, then hands that file to RecordingPreviewActivity. Taps and
 * seek-bar events are forwarded to a ScreenRecordingPresenter, which calls back through the
 * IScreenRecordingView methods here to change the UI and drive the player's capture calls. One
 * RecordVideoInfo object holds the state these paths share (output path, recorded duration, ratio,
 * speed and the prepared, playing and recording flags), and it is saved and restored across
 * recreation. Player callbacks such as onPrepared and onCompletion finish setup that needs the
 * decoded stream, and lifecycle methods pause, finish capture or release the player.
 */
package module.home.activity.recording;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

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
import module.home.activity.RecordingPreviewActivity;
import module.imagepicker.utils.ScreenUtils;
import module.mediaeditor.utils.VideoUtil;
import module.mediaplayer.PanoramaControlView;
import module.mediaplayer.VideoPlayerControlView;
import module.protocol.RenderMode;
import module.utils.DateUtil;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.anim.AnimUtil;
import uikit.component.base.BottomTextDialog;

/**
 * 录屏模式
 */
public class RecordingScreenActivity122 extends BaseActivity
        implements
        VideoPlayerControlView.OnPlayerStatusChangeListener,
        IScreenRecordingView,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Intent extra key under which startActivity stores the MVMedia and onCreate reads it back
     * with getSerializableExtra.
     */
    private static final String MEDIA = "media";

    /**
     * Session state that must survive recreation. A ratioType or speed of -1 means none chosen
     * yet: updateRecordRatio only acts when the new ratio differs from ratioType, and
     * initSpeedAfterPrepared skips a speed of -1.
     */
    private static class RecordVideoInfo implements Parcelable {

        /**
         * Absolute path of the capture file, set in startRecording; onResume, finishRecord and
         * checkBeforeExit all check it for a valid file before acting.
         */
        String outputFile;
        long duration;
        int renderMode;
        int ratioType = -1;
        float speed = -1;
        boolean prepared = false;
        boolean recording = false;
        boolean playingVideo = false;
        /**
         * Set in startRecording and never set back to false by this class, so after the first
         * capture onStop finishes capture and onResume opens the preview.
         */
        boolean everRecording = false;

        public RecordVideoInfo() {
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing one order
         * without the other would put values into the wrong fields. Each boolean is one byte, with
         * any nonzero byte meaning true.
         */
        protected RecordVideoInfo(Parcel in) {
            outputFile = in.readString();
            duration = in.readLong();
            renderMode = in.readInt();
            ratioType = in.readInt();
            speed = in.readFloat();
            prepared = in.readByte() != 0;
            recording = in.readByte() != 0;
            playingVideo = in.readByte() != 0;
            everRecording = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must stay in step with the Parcel constructor above.
            dest.writeString(outputFile);
            dest.writeLong(duration);
            dest.writeInt(renderMode);
            dest.writeInt(ratioType);
            dest.writeFloat(speed);
            dest.writeByte((byte) (prepared ? 1 : 0));
            dest.writeByte((byte) (recording ? 1 : 0));
            dest.writeByte((byte) (playingVideo ? 1 : 0));
            dest.writeByte((byte) (everRecording ? 1 : 0));
        }

        /**
         * Lets Bundle.getParcelable in onCreate rebuild the saved object.
         */
        public static final Parcelable.Creator<RecordVideoInfo> CREATOR = new Parcelable.Creator<RecordVideoInfo>() {
            @Override
            public RecordVideoInfo createFromParcel(Parcel source) {
                return new RecordVideoInfo(source);
            }

            @Override
            public RecordVideoInfo[] newArray(int size) {
                return new RecordVideoInfo[size];
            }
        };
    }

    /**
     * Created in onCreate, either restored from the saved Bundle or new; every recording and
     * playback method reads or writes it.
     */
    private RecordVideoInfo mCurRecordVideoInfo;
    TextView mTvSpeedTittle;
    private AnimUtil mAmSettingPanel;
    private AnimUtil mAmControlPanel;
    private ImageView mIvPlay;
    ImageView[] mArrSpeed;
    private ImageView mIvPlaySpeed;
    private int[] mSpeedResIdArr;


    int currentSpeedIndex = 2;
    /**
     * One ratio button per index: 0, 1 and 2 are bound in initViews to the 1:1, 16:9 and 9:16
     * views, and changePlayerRatio selects by that index.
     */
    private View[] mArrRecordRatio = new View[3];
    AnimUtil animUtil;

    TextView mTvRecordingControl;
    private TextView mTvNextStep;
    private ConstraintLayout mControlPanel;

    /**
     * Bundle key used by onSaveInstanceState and onCreate for mCurRecordVideoInfo.
     */
    private final String CUR_RECORD_VIDEO_INFO = "CUR_RECORD_VIDEO_INFO";

    //view
    private VideoPlayerControlView mVideoPlayerControlView;
    private SeekBar mSeekBar;
    TextView mTvTotalDuration;
    TextView mTvCurrentPlayPos;
    private View mTvDiscard;

    private RenderMode[] mRenderModeArr;

    private TextView mTvRecordingDuration;
    private View mIvBack;
    private View mIvSetting;


    private View mIvGyro;
    private View mTvTitle;

    private MVMedia mMvMedia;
    /**
     * First read from the file in initPlayer and later replaced by the player's own duration in
     * onPrepared; updateVideoPlayTime does nothing while it is 0.
     */
    private int mVideoDuration;
    private ScreenRecordingPresenter mScreenRecordingPresenter;
    private View mIvWatermark;
    private ImageView mIvRenderMode;
    private View mRlTitleBar;
    private View mIvRecordingAllowStatus;
    private AnimUtil mRenderModePanelAnim;
    private LinearLayout mLlRenderModePanel;

    /**
     * Granting marks the audio toggle selected and stores the allowed status. Denial goes back
     * through the presenter's audio toggle and then shows the dialog that links to the app
     * settings.
     */
    private PermissionsResultAction mAudioPermissionResultAction = new PermissionsResultAction() {

        @Override
        public void onGranted() {
            mIvRecordingAllowStatus.setSelected(true);
            SystemInfo.setRecordAudioAllowedStatus(true);
            Log.e("Rowan@requestPermissionsIfNecessaryForResult", "onGranted");
        }

        @Override
        public void onDenied(String permission) {
            mScreenRecordingPresenter.clickAudioAllowBtn();
            showHelpDialog();
        }
    };


    /**
     * Assigned inside the onCreate validity check, so initPlayer can use the checked path as the
     * video source.
     */
    private String mOriSource;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestFullScreen();
        setContentView(R.layout.activity_recording_screen_190);
        mMvMedia = (MVMedia) getIntent().getSerializableExtra(MEDIA);
        // The screen closes at once when no media was passed or its local path is not a valid
        // file; in that case initViews never runs.
        if (mMvMedia == null || Util.isNotValidFile(mOriSource = mMvMedia.getLocalPath())) {
            finish();
        } else {
            // Saved state wins over a fresh object, so flags such as everRecording and the output
            // path carry over when the activity is recreated.
            if (savedInstanceState != null && savedInstanceState.containsKey(CUR_RECORD_VIDEO_INFO)) {
                RecordVideoInfo rInfo = savedInstanceState.getParcelable(CUR_RECORD_VIDEO_INFO);
                if (rInfo != null) {
                    mCurRecordVideoInfo = rInfo;
                }
            }
            if (mCurRecordVideoInfo == null) {
                mCurRecordVideoInfo = new RecordVideoInfo();
            }
            initViews();
        }

    }

    /**
     * Views are bound and wired before the presenter is built, so views used by the
     * IScreenRecordingView callbacks, such as mControlPanel, already exist when the presenter is
     * constructed. Click listeners given through getViewById(id, this) end up in onClick(int).
     */
    private void initViews() {
        mRlTitleBar = getViewById(R.id.rl_title);
        mTvTotalDuration = (TextView) getViewById(R.id.tv_total);
        mTvCurrentPlayPos = (TextView) getViewById(R.id.tv_current);
        VideoUtil.setTimeToTextView(mTvCurrentPlayPos, 0);
        mSeekBar = (SeekBar) getViewById(R.id.sb_video_play);
        mSeekBar.setOnSeekBarChangeListener(this);


        mTvRecordingDuration = (TextView) getViewById(R.id.tv_recording_duration);


        mTvTitle = getViewById(R.id.tv_title);
        mTvDiscard = getViewById(R.id.tv_discard, this);
        mIvBack = getViewById(R.id.iv_back, this);
        mTvNextStep = (TextView) getViewById(R.id.tv_next_step, this);
        mIvRenderMode = (ImageView) getViewById(R.id.iv_render_mode, this);
        // Hidden when MVMedia.is120Fps reports true for this media; onPrepared also hides it for
        // capture-resolution codes 7, 8 and 9.
        mIvRenderMode.setVisibility(MVMedia.is120Fps(mMvMedia) ? View.GONE : View.VISIBLE);
        mIvRecordingAllowStatus = getViewById(R.id.iv_toggle_record_sound_inside_video, this);
        mIvGyro = getViewById(R.id.iv_switcher_gyro, this);
        mIvWatermark = getViewById(R.id.iv_switcher_watermark, this);
        mControlPanel = (ConstraintLayout) getViewById(R.id.cl_control_container);
        // The control panel and setting panel each get their own AnimUtil; showSettingPanel and
        // hideSettingPanel swap which one is visible.
        mAmControlPanel = AnimUtil.obtain(mControlPanel, false).type(1);
        ConstraintLayout settingPanel = (ConstraintLayout) getViewById(R.id.cl_setting_container);
        mAmSettingPanel = AnimUtil.obtain(settingPanel).type(0);

        getViewById(R.id.iv_close_setting, this);
        mIvSetting = getViewById(R.id.iv_setting_panel, this);
        mIvPlay = (ImageView) getViewById(R.id.iv_record_play, this);
        animUtil = AnimUtil.obtain(getViewById(R.id.cl_control_container)).type(1);
        mTvRecordingControl = (TextView) getViewById(R.id.tv_recording_control, this);
        int[] ratioRes = new int[]{R.id.tv_screen_ratio_1_1, R.id.tv_screen_ratio_16_9, R.id.tv_screen_ratio_9_16};
        for (int i = 0; i < ratioRes.length; i++) {
            final int finalI = i;
            // The listener reads mScreenRecordingPresenter only when clicked, so it can be
            // attached before the presenter is created a few lines below.
            mArrRecordRatio[i] = getViewById(ratioRes[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mScreenRecordingPresenter.changeRecordRatio(finalI);
                }
            });
        }
        mVideoPlayerControlView = (VideoPlayerControlView) getViewById(R.id.video_player);
        // The player is configured and its preparation started before the presenter exists.
        initPlayer();
        mScreenRecordingPresenter = new ScreenRecordingPresenter(this, mMvMedia);
        // Registration lets onEvent receive the recording-file messages; it is removed in onPause
        // when finishing, otherwise in onDestroy.
        EventHelper.register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("#Rowan#", "onStart");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e("#Rowan#", "onRestart");
    }

    /**
     * When a capture was ever started and its file still exists, this screen closes and the
     * preview opens instead. onStop has already finished capture in that case, so resuming here
     * would show a stopped recorder.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mCurRecordVideoInfo.everRecording) {
            //  说明之前有录制过，需要重新进入预览页
            String path = mCurRecordVideoInfo.outputFile;
            Log.e("#Rowan#", "onResume : path=" + path);
            if (!Util.isNotValidFile(mCurRecordVideoInfo.outputFile)) {
                finish();
                RecordingPreviewActivity.startActivity(this, path);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the session so the output path and flags survive a configuration change or
        // process death.
        outState.putParcelable(CUR_RECORD_VIDEO_INFO, mCurRecordVideoInfo);
    }

    /**
     * The total-duration label is filled from the file before preparation so it is not empty
     * meanwhile; onPrepared later overwrites both the label and mVideoDuration with the player's
     * value.
     */
    private void initPlayer() {
        mVideoPlayerControlView.setThumbnailURI(mMvMedia.getSnapshotOrThumbnailPath());
        mVideoPlayerControlView.setKeepScreenOn(true);
        mVideoPlayerControlView.setVideoURI(mOriSource);
        mVideoPlayerControlView.setScreenOrientation(1);
        mVideoPlayerControlView.setCurrentPlayStatus(false);
        mVideoPlayerControlView.setVideoPlayerModel(1);
        mVideoPlayerControlView.setWatchModel(PanoramaControlView.WATCH_MODEL_WHOLE);
        // The status listener is registered before preparation starts, so onPrepared and the other
        // player callbacks reach this activity.
        mVideoPlayerControlView.setOnPlayerStatusChangeListener(this);
        mVideoPlayerControlView.setPlayerMode(MediaPlayer.Mode.PLAYBACK);
        mVideoDuration = VideoUtil.getVideoDuration(mOriSource);
        VideoUtil.setTimeToTextView(mTvTotalDuration, mVideoDuration);
        mVideoPlayerControlView.startMediaPlayerPrepare();
    }


    /**
     * Confirming deletes the capture file and resets the recording UI and presenter before the
     * screen closes.
     */
    private void showDiscardDialog() {
        BottomTextDialog.obtain(this).content(R.string.r_u_sure_give_up_this_record_content)
                .title(R.string.system_remider_text)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetRecordingStaff();
                        finish();
                    }
                })
                .show();
    }


    /**
     * Most buttons only forward to the presenter, which then calls back into the
     * IScreenRecordingView methods below. The speed button is wired later, in initPlaySpeed.
     */
    @Override
    public void onClick(int id) {
        switch (id) {
            case R.id.iv_back:
                checkBeforeExit();
                break;
            case R.id.tv_next_step:
                finishRecord();
                break;
            case R.id.tv_discard:
                showDiscardDialog();
                break;
            case R.id.iv_render_mode:
                mScreenRecordingPresenter.clickRendModeBtn();
                break;
            case R.id.iv_setting_panel:
                mScreenRecordingPresenter.showSettingBtn();
                break;
            case R.id.iv_toggle_record_sound_inside_video:
                mScreenRecordingPresenter.clickAudioAllowBtn();
                break;
            case R.id.iv_record_play:
                mScreenRecordingPresenter.clickPlayVideo();
                break;
            case R.id.iv_record_play_speed:
                mScreenRecordingPresenter.clickPlaySpeedBtn();
                break;
            case R.id.tv_recording_control:
                mScreenRecordingPresenter.recordVideo();
                break;
            case R.id.iv_close_setting: {
                mScreenRecordingPresenter.closeSettingPanel();
                break;
            }
            case R.id.iv_switcher_watermark: {
                mScreenRecordingPresenter.clickWatermarkBtn();
                break;
            }
            case R.id.iv_switcher_gyro:
                mScreenRecordingPresenter.clickGyroBtn();
                break;
        }
    }

    /**
     * The positive button opens the system app-details screen for this package, so the user can
     * grant microphone access after denying it.
     */
    private void showHelpDialog() {
        BottomTextDialog.obtain(this).content(R.string.madv_helper_audio_message)
                .title(R.string.system_remider_text)
                .positive(R.string.madv_helper_setting)
                .negative(R.string.madv_helper_cancel)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);

                    }
                })
                .show();
    }

    /**
     * Playback is paused first so capture does not end mid-frame of a running video. Once the
     * encoder reports it has stopped and the file is valid, the player is released and the preview
     * opens; with an invalid file the screen stays as it is.
     */
    private void finishRecord() {
        Log.e("#VideoCapture#", "finishRecord");
        pauseVideoIfNeeded();
        Log.e("#VideoCapture#", "finishRecord#3");
        mVideoPlayerControlView.finishVideoCapturing(new TextureMovieEncoder2.MovieEncoderCallBack() {
            @Override
            public void onRecordStopped() {
                String path = mCurRecordVideoInfo.outputFile;
                Log.e("#VideoCapture#", "onRecordStopped : path=" + path);
                if (!Util.isNotValidFile(mCurRecordVideoInfo.outputFile)) {

                    if (mVideoPlayerControlView != null) {
                        mVideoPlayerControlView.onDestroy();
                    }
                    finish();
                    RecordingPreviewActivity.startActivity(RecordingScreenActivity122.this, path);
                }
            }
        });
    }


    /**
     * The setting panel slides in over 300 and the control panel hides, so only one of the two is
     * shown at a time.
     */
    @Override
    public void showSettingPanel() {
        mAmSettingPanel.show(300, null);
        mAmControlPanel.hide();
    }

    @Override
    public void hideSettingPanel() {
        mAmSettingPanel.hide();
        mAmControlPanel.show(300, null);
    }

    /**
     * Turning off just deselects the toggle and returns true. Turning on without the permission
     * starts a request and returns false, so the toggle stays off until
     * mAudioPermissionResultAction selects it on grant.
     */
    @Override
    public boolean switchAudio(boolean turnOn) {
        boolean result = true;
        if (turnOn) {
            boolean hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                mIvRecordingAllowStatus.setSelected(true);
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
                        this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        mAudioPermissionResultAction);
            } else {
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
                        this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        mAudioPermissionResultAction);
                result = false;
            }
        } else {
            mIvRecordingAllowStatus.setSelected(false);
        }
        return result;
    }

    @Override
    public void showSpeedParams() {
        // The speed title and icons take the place of the record button while they are shown.
        Util.viewsVisible(mTvSpeedTittle);
        Util.viewsVisible(mArrSpeed);
        Util.viewsInvisible(mTvRecordingControl);
    }

    @Override
    public void hideSpeedParams() {
        Util.viewsInvisible(mTvSpeedTittle);
        Util.viewsInvisible(mArrSpeed);
        Util.viewsVisible(mTvRecordingControl);
    }

    /**
     * The chosen icon is tinted with the primary colour and marked selected, all others are
     * cleared, and the play-speed button shows the matching image. index must be valid for both
     * mArrSpeed and mSpeedResIdArr. The speed is stored first and applied only once the player is
     * prepared.
     */
    @Override
    public void changeSpeedParams(int index, float speedX) {
        for (ImageView v : mArrSpeed) {
            v.setColorFilter(v == mArrSpeed[index] ? ContextCompat.getColor(this, R.color.colorPrimary) : Color.TRANSPARENT);
            v.setSelected(v == mArrSpeed[index]);
        }
        mIvPlaySpeed.setImageResource(mSpeedResIdArr[index]);
        mCurRecordVideoInfo.speed = speedX;
        initSpeedAfterPrepared();

    }

    /**
     * Ratio 0 maps to 1:1, 2 to 9:16, and any other value to 16:9. The choice is stored and
     * persisted. Layout waits for two nested posts so the title bar and control panel have
     * measured heights before the player size is worked out.
     */
    private void updateRecordRatio(final int ratio) {
        if (mCurRecordVideoInfo.ratioType != ratio) {
            mCurRecordVideoInfo.ratioType = ratio;
            SystemInfo.setRecordScreenRatio(ratio);
            mRlTitleBar.post(new Runnable() {
                @Override
                public void run() {
                    final int titleBarHeight = mRlTitleBar.getHeight();
                    mControlPanel.post(new Runnable() {
                        @Override
                        public void run() {
                            final int controlPanelHeight = mControlPanel.getHeight();
                            final int screenH = ScreenUtils.getScreenH();
                            final int screenW = ScreenUtils.getScreenW();
                            float recordRatio;
                            if (ratio == 0) {
                                recordRatio = 1f;
                            } else if (ratio == 2) {
                                recordRatio = 9 / 16f;
                            } else {
                                recordRatio = 16 / 9f;
                            }
                            int topMargin = 0, leftMargin = 0;
                            // Example for a 1080 x 1920 screen with a 150 title bar and a 400
                            // control panel: availableH = 1920 - 150 - 400 = 1370.
                            final int availableH = screenH - titleBarHeight - controlPanelHeight;
                            //第一步首先假设完全占据全屏宽度
                            int destW = screenW, destH = (int) (destW / recordRatio);
                            // The video is shrunk to screen height and centred horizontally only
                            // when a full-width frame would be taller than the screen.
                            if (destH > screenH) {
                                //   超出范围后纠正
                                destH = screenH;
                                destW = (int) (destH * recordRatio);
                                leftMargin = (screenW - destW) / 2;
                            } else {
                                //  为竖屏的情况下，
                                if (recordRatio < 1) {
                                    //  自动居中
                                    topMargin = (screenH - destH) / 2;
                                } else {
                                    //  若达不到屏幕的要求
                                    if (availableH < screenW) {
                                        //  既然达不到屏幕的要求，为了最大限度填满屏幕
                                        //  考虑 minus 完后的值比 titlebar的高度要高
                                        if (availableH + titleBarHeight * 2 >= destH) {
                                            int goodMinus = (destH - availableH) / 2;
                                            topMargin = titleBarHeight - goodMinus;
                                        }

                                    } else {
                                        //  既然满足的了屏幕的要求，那么就在可用区域内居中
                                        topMargin = (availableH - destH) / 2 + titleBarHeight;
                                    }
                                }
                            }
                            // The player's layout params are cast to MarginLayoutParams, so its
                            // parent must supply margin-capable params.
                            ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) mVideoPlayerControlView.getLayoutParams());
                            lp.topMargin = topMargin;
                            lp.leftMargin = leftMargin;
                            lp.width = destW;
                            lp.height = destH;
                            mVideoPlayerControlView.requestLayout();
                        }
                    });
                }
            });
        }
    }

    /**
     * Acts only when a capture resolution has been read, a ratio has been chosen and the media
     * is120Fps. It is called only from onPrepared, so a ratio chosen after preparation does not
     * trigger it again. Codes 7 and 8 disable gyro adjustment and 9 enables it, with 7 and 9 using
     * different post-rotation vectors. The FOV is 93 for ratios 0 and 2 and 80 for ratio 1.
     */
    private void adjustFovOnInitFor120Fps() {
        if (mVideoResolution != -1 && mCurRecordVideoInfo.ratioType > -1 && MVMedia.is120Fps(mMvMedia)) {
            switch (mVideoResolution) {
                case 7:
                    mVideoPlayerControlView.setGyroAdjustEnabled(false);
                    mVideoPlayerControlView.setModelPostRotation(new Vec3f(0, 1, 0), new Vec3f(0, -1, 0));
                    break;
                case 8:
                    mVideoPlayerControlView.setGyroAdjustEnabled(false);
                    break;
                case 9:
                    mVideoPlayerControlView.setGyroAdjustEnabled(true);
                    mVideoPlayerControlView.setModelPostRotation(new Vec3f(0, 1, 0), new Vec3f(0, 1, 0));
                    break;
                default:
                    break;
            }
            switch (mCurRecordVideoInfo.ratioType) {
                case 0:
                    mVideoPlayerControlView.setFOVDegree(93);
                    break;
                case 1:
                    mVideoPlayerControlView.setFOVDegree(80);
                    break;
                case 2:
                    mVideoPlayerControlView.setFOVDegree(93);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds one ImageView per speed icon and places them in the control panel below the speed
     * title as a spread horizontal chain. All ids are generated in the first loop because the
     * second loop's constraints refer to neighbour ids. At least two icons are needed, since the
     * first and last entries look up a neighbour.
     */
    @Override
    public void initPlaySpeed(int[] iconResIdArr, int[] speedResIdArr) {
        mTvSpeedTittle = (TextView) getViewById(R.id.tv_play_speed_title);
        mIvPlaySpeed = (ImageView) getViewById(R.id.iv_record_play_speed, this);
        mSpeedResIdArr = speedResIdArr;
        int size = iconResIdArr.length;
        final int dp36 = ScreenUtils.dp2px(36);
        mArrSpeed = new ImageView[size];
        for (int i = 0; i < size; i++) {
            ImageView iv = new ImageView(this);
            iv.setId(View.generateViewId());
            iv.setImageResource(iconResIdArr[i]);
            final int finalI = i;
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mScreenRecordingPresenter.changePlaySpeed(finalI);
                }
            });
            mArrSpeed[i] = iv;
        }
        final int controlPanelId = mControlPanel.getId();
        for (int i = 0; i < size; i++) {
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(dp36, dp36);
            lp.topToBottom = mTvSpeedTittle.getId();
            lp.bottomToBottom = controlPanelId;
            // The first view anchors the chain to the panel's left edge, the last to its right
            // edge, and middle views link to both neighbours.
            if (i == 0) {
                lp.horizontalChainStyle = ConstraintSet.CHAIN_SPREAD;
                lp.leftToLeft = controlPanelId;
                lp.rightToLeft = mArrSpeed[i + 1].getId();
            }
            if (i == size - 1) {
                lp.rightToRight = controlPanelId;
                lp.leftToRight = mArrSpeed[i - 1].getId();
            }
            if (i > 0 && i < size - 1) {
                lp.leftToRight = mArrSpeed[i - 1].getId();
                lp.rightToLeft = mArrSpeed[i + 1].getId();
            }
            mControlPanel.addView(mArrSpeed[i], lp);
        }
        // The speed controls start hidden; showSpeedParams reveals them.
        Util.viewsInvisible(mTvSpeedTittle);
        Util.viewsInvisible(mArrSpeed);
    }

    /**
     * The flag and icon always change, but the player is started only when it is not already
     * playing, so a repeated call does not restart it.
     */
    @Override
    public void playVideo() {
        mCurRecordVideoInfo.playingVideo = true;
        mIvPlay.setImageResource(R.drawable.img_record_pause);
        if (!mVideoPlayerControlView.getCurrentPlayStatus()) {
            mVideoPlayerControlView.playVideoPlayer();
            mVideoPlayerControlView.setCurrentPlayStatus(true);
        }

    }

    /**
     * Goes through the presenter's clickPlayVideo toggle rather than pauseVideo, and only while
     * playingVideo is set, so the toggle lands on pause.
     */
    private void pauseVideoIfNeeded() {
        if (mCurRecordVideoInfo.playingVideo) {
            mScreenRecordingPresenter.clickPlayVideo();
        }
    }

    /**
     * Mirror of playVideo: the flag and icon always change, and the player is paused only when it
     * reports it is playing.
     */
    @Override
    public void pauseVideo() {
        mCurRecordVideoInfo.playingVideo = false;
        mIvPlay.setImageResource(R.drawable.img_record_play);
        mVideoPlayerControlView.getPlayState();
        if (mVideoPlayerControlView.getCurrentPlayStatus()) {
            mVideoPlayerControlView.pauseVideoPlayer();
            mVideoPlayerControlView.setCurrentPlayStatus(false);
        }
    }

    /**
     * The position is scaled to the seek bar range: with duration 60000, position 15000 and max
     * 100, progress = (int)(100 * 0.25) = 25. Skipping a zero duration avoids dividing by it.
     */
    @Override
    public void updateVideoPlayTime() {
        if (mVideoDuration != 0) {
            float ratio = (float) mVideoPlayerControlView.getCurrentPlayPosition() / mVideoDuration;
            int pos = mVideoPlayerControlView.getCurrentPlayPosition();
            int progress = (int) (mSeekBar.getMax() * ratio);
            MediaPlayer.State state = mVideoPlayerControlView.getPlayState();
            Log.e("Rowan","" + state);
            //播放完毕
            if (state == MediaPlayer.State.COMPLETED) {
                pos = 0;
                progress = 0;
                mVideoPlayerControlView.seekTo(0);
            }
            VideoUtil.setTimeToTextView(mTvCurrentPlayPos, pos);
            mSeekBar.setProgress(progress);
        }
    }

    /**
     * Keeps the latest recorded duration in the saved state as well as on screen.
     */
    @Override
    public void updateRecordingDuration(long time) {
        VideoUtil.setTimeToTextView(mTvRecordingDuration, (int) time);
        mCurRecordVideoInfo.duration = time;
    }

    /**
     * Gyro and pitch dragging are exclusive: turning the gyro on disables pitch dragging, and
     * turning it off re-enables it.
     */
    @Override
    public void switchGyro(boolean turnOn) {
        mIvGyro.setSelected(turnOn);

        mVideoPlayerControlView.setPhoneGyroEnabled(turnOn, false);
        mVideoPlayerControlView.setEnablePitchDragging(!turnOn);
    }

    /**
     * Applies the watermark to rendering and persists the choice.
     */
    @Override
    public void switchWatermark(boolean turnOn) {
        mIvWatermark.setSelected(turnOn);
        mVideoPlayerControlView.setRenderWatermark(turnOn);
        SystemInfo.setWatermarkAllowedStatus(turnOn);
    }

    /**
     * index picks which ratio button is selected and type is the ratio code passed to
     * updateRecordRatio; they are separate parameters.
     */
    @Override
    public void changePlayerRatio(int index, int type) {
        for (View v : mArrRecordRatio) {
            v.setSelected(v == mArrRecordRatio[index]);
        }
        updateRecordRatio(type);
    }

    /**
     * Refuses with a toast when less than 10 * 1024 * 1024 = 10485760 bytes are usable. Otherwise
     * it names the file by the current time with a .mp4.tmp suffix in the screenshot album
     * directory, starts capture at the chosen ratio and resumes it. Audio and settings buttons are
     * dimmed and disabled, so the audio choice is fixed for this capture. Returns whether capture
     * started.
     */
    @Override
    public boolean startRecording() {
        boolean started = false;
        if (AppStorageManager.getExternalStorageUsableSpace() < 10 * 1024 * 1024) {
            ToastUtil.toastShow(R.string.no_more_usable_space);
        } else {
            mCurRecordVideoInfo.duration = 0;
            mCurRecordVideoInfo.recording = true;
            mCurRecordVideoInfo.everRecording = true;
            String fileName = DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".mp4.tmp";
            File file = new File(AppStorageManager.getScreenShotAlbumDir(), fileName);
            FilesUtils.makeSure(file);
            mCurRecordVideoInfo.outputFile = file.getAbsolutePath();
            mTvRecordingControl.setText(R.string.click_to_pause);
            mTvRecordingControl.setBackgroundResource(R.drawable.selector_shape_h_40dp_rc_red);
            ObjectAnimator.ofFloat(mIvRecordingAllowStatus, "alpha", 0.4f).setDuration(300).start();
            ObjectAnimator.ofFloat(mIvSetting, "alpha", 0.4f).setDuration(300).start();
            mIvRecordingAllowStatus.setEnabled(false);
            mIvSetting.setEnabled(false);
            // Whether audio is recorded comes from the toggle's selected state, which switchAudio
            // and the permission callback set.
            mVideoPlayerControlView.startVideoCapturing(file, mIvRecordingAllowStatus.isSelected(), mCurRecordVideoInfo.ratioType);
            mVideoPlayerControlView.resumeVideoCapturing();
            Util.viewsGone(mIvBack, mTvTitle, mTvNextStep, mTvDiscard);
            Util.viewsVisible(mTvRecordingDuration);
            Util.setLeftDrawable(mTvRecordingControl, R.drawable.img_record_ing_will_pause, 1f);
            Util.setLeftDrawable(mTvRecordingDuration, R.drawable.img_recording_indicator, 1f);
            started = true;
        }
        return started;
    }

    /**
     * Uses the presenter's record toggle, only while recording, so the toggle pauses rather than
     * starts a capture.
     */
    private void pauseRecordingIfNeeded() {
        if (mCurRecordVideoInfo.recording) {
            mScreenRecordingPresenter.recordVideo();
        }
    }

    /**
     * Next step and discard appear only while paused, so the file can be finished or thrown away
     * only between capture segments.
     */
    @Override
    public void pauseRecording() {
        mCurRecordVideoInfo.recording = false;
        mTvRecordingControl.setText(R.string.continous_recording);
        mTvRecordingControl.setBackgroundResource(R.drawable.selector_shape_h_40dp_rc_primary);
        Log.e("#VideoCapture#", "pauseRecording");
        mVideoPlayerControlView.pauseVideoCapturing();
        Util.viewsVisible(mTvNextStep, mTvDiscard);
        Util.setLeftDrawable(mTvRecordingControl, R.drawable.img_continue_recording, 1f);
        Util.setLeftDrawable(mTvRecordingDuration, R.drawable.img_recording_duration, 1f);

    }

    /**
     * Resumes the same capture file started in startRecording; no new file is created.
     */
    @Override
    public void continueRecording() {
        mCurRecordVideoInfo.recording = true;
        mTvRecordingControl.setText(R.string.click_to_pause);
        mTvRecordingControl.setBackgroundResource(R.drawable.selector_shape_h_40dp_rc_red);
        Util.viewsGone(mIvBack, mTvTitle, mTvNextStep, mTvDiscard);
        Util.viewsVisible(mTvRecordingDuration);
        Util.setLeftDrawable(mTvRecordingControl, R.drawable.img_record_ing_will_pause, 1f);
        Util.setLeftDrawable(mTvRecordingDuration, R.drawable.img_recording_indicator, 1f);


        mVideoPlayerControlView.resumeVideoCapturing();

    }

    /**
     * The panel highlight is found by matching rm.mode in mRenderModeArr, with index 0 used when
     * no entry matches. This relies on the panel's children being added in the same order as
     * mRenderModeArr, which initRenderMode does.
     */
    @Override
    public void changeRenderMode(RenderMode rm) {
        mIvRenderMode.setImageResource(rm.resId);
        mCurRecordVideoInfo.renderMode = rm.mode;
        mVideoPlayerControlView.setRenderModel(rm.mode);


        //  色值切换
        int index = 0;
        final int size = mRenderModeArr.length;
        for (int i = 0; i < size; i++) {
            if (rm.mode == mRenderModeArr[i].mode) {
                index = i;
                break;
            }
        }
        final int count = mLlRenderModePanel.getChildCount();
        for (int m = 0; m < count; m++) {
            ImageView child = ((ImageView) mLlRenderModePanel.getChildAt(m));
            if (m == index) {
                child.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
            } else {
                child.setColorFilter(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Adds one icon per render mode, with a 10 dp margin on each side, in array order; each click
     * sends that mode to the presenter.
     */
    @Override
    public void initRenderMode(RenderMode[] renderModeArr) {
        mRenderModeArr = renderModeArr;
        mLlRenderModePanel = (LinearLayout) getViewById(R.id.ll_render_mode_container);
        mRenderModePanelAnim = AnimUtil.obtain(mLlRenderModePanel).type(1);
        final int dp8 = ScreenUtils.dp2px(10);
        for (final RenderMode rm : mRenderModeArr) {
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.leftMargin = dp8;
            lp.rightMargin = dp8;
            iv.setImageResource(rm.resId);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mScreenRecordingPresenter.clickSpecifiedRenderMode(rm);
                }
            });
            mLlRenderModePanel.addView(iv, lp);
        }
    }

    @Override
    public void switchRenderModePanel(boolean on) {
        if (on) {
            mRenderModePanelAnim.show();
        } else {
            mRenderModePanelAnim.hide();
        }
    }

    //重置录屏资源（需要清除删除文件等操作）之后执行
    private void resetRecordingStaff() {
        // Used by the discard dialog, the back-confirmation dialog and onEvent. It deletes the
        // capture file, zeroes both time labels, rewinds the player, restores the title and back
        // button, and finally resets the presenter's recording state.
        Log.e("#VideoCapture#", "resetRecordingStaff");
        FilesUtils.delete(mCurRecordVideoInfo.outputFile);
        mTvRecordingDuration.setVisibility(View.GONE);

        VideoUtil.setTimeToTextView(mTvRecordingDuration, 0);
        mVideoPlayerControlView.seekTo(0);

        Util.viewsVisible(mIvBack, mTvTitle);
        Util.viewsGone(mTvDiscard, mTvNextStep, mTvRecordingDuration);
        VideoUtil.setTimeToTextView(mTvCurrentPlayPos, 0);
        mScreenRecordingPresenter.resetRecord();
    }

    public void onEvent(Object obj) {
        // Messages ABANDON_RECORDING_FILE and SAVE_RECORDING_FILE both lead to a full reset. Other
        // objects and message codes are ignored.
        if (obj instanceof Message) {
            Message msg = (Message) obj;
            switch (msg.what) {
                case CustomMessageConstant.ABANDON_RECORDING_FILE:
                    resetRecordingStaff();
                    break;

                case CustomMessageConstant.SAVE_RECORDING_FILE:
                    resetRecordingStaff();
                    break;
            }
        }
    }

    /**
     * Any playback and capture are paused each time the activity leaves the foreground. Only when
     * finishing does it also drop event registration and release the player.
     */
    @Override
    protected void onPause() {
        super.onPause();
        pauseVideoIfNeeded();
        pauseRecordingIfNeeded();

        if (isFinishing()) {
            EventHelper.unRegister(this);
            if (mVideoPlayerControlView != null) {
                mVideoPlayerControlView.onDestroy();
            }
        }
    }

    /**
     * Ends the encoder whenever a capture was ever started, so leaving the screen closes the file;
     * onResume then sends the user to the preview.
     */
    @Override
    protected void onStop() {
        super.onStop();
        //  说明之前有录制过
        if (mCurRecordVideoInfo.everRecording) {
            mVideoPlayerControlView.finishVideoCapturing(new TextureMovieEncoder2.MovieEncoderCallBack() {
                @Override
                public void onRecordStopped() {
                    Log.e("Rowan#onStop", "finishVideoCapturing for everRecording");
                    if (mVideoPlayerControlView != null) {
                        mVideoPlayerControlView.onDestroy();
                    }
                }
            });
        }
    }

    /**
     * When the presenter reports it closed the setting panel, back does nothing more. With a valid
     * capture file a confirmation dialog pauses, deletes and closes; without one, playback is
     * paused and the screen closes directly.
     */
    private void checkBeforeExit() {
        if (!mScreenRecordingPresenter.closeSettingPanel()) {
            //   保证输出文件存在的前提下
            if (Util.isValidFile(mCurRecordVideoInfo.outputFile)) {
                BottomTextDialog.obtain(this).content(R.string.r_u_sure_give_up_this_record_content)
                        .title(R.string.system_remider_text)
                        .positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pauseVideoIfNeeded();
                                pauseRecordingIfNeeded();
                                resetRecordingStaff();
                                finish();
                            }
                        })
                        .show();
            } else {
                pauseVideoIfNeeded();
                finish();
            }
        }
    }


    @Override
    public void onBackPressed() {
        checkBeforeExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A finishing activity already dropped its event registration in onPause. One destroyed
        // for recreation drops it here.
        if (!isFinishing()) {
            EventHelper.unRegister(this);
        }
        // The player is released here whether or not onPause already released it.
        if (mVideoPlayerControlView != null) {
            mVideoPlayerControlView.onDestroy();
        }
    }

    /**
     * The MVMedia goes in as a Serializable extra, matching the getSerializableExtra read in
     * onCreate.
     */
    public static void startActivity(Context activity, MVMedia mvMedia) {
        Intent intent = new Intent(activity, RecordingScreenActivity122.class);
        intent.putExtra(MEDIA, mvMedia);
        activity.startActivity(intent);
    }


    /**
     * Stays -1 until onPrepared reads the capture resolution from the file's metadata;
     * adjustFovOnInitFor120Fps does nothing while it is -1.
     */
    private int mVideoResolution = -1;

    /**
     * Replaces the duration with the player's value, informs the presenter and passes the metadata
     * capture resolution to the player view. Codes 7, 8 and 9 hide render modes, turn off and dim
     * the gyro control and set the FOV; any other code enables gyro adjustment and has the
     * presenter turn the gyro on. It then marks the player prepared and applies any speed chosen
     * earlier.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mVideoDuration = mediaPlayer.getDuration();

        VideoUtil.setTimeToTextView(mTvTotalDuration, mVideoDuration);
        mScreenRecordingPresenter.onMediaPlayerPrepared(mediaPlayer);
        mVideoResolution = mediaPlayer.getVideoCaptureResolutionInMetaData();
        if (mVideoPlayerControlView != null) {
            mVideoPlayerControlView.setVideoCaptureResolution(mVideoResolution);
            mVideoPlayerControlView.setIllusionVideoCaptureResolution(mVideoResolution);
        }
        switch (mVideoResolution) {
            case 7:
            case 8:
            case 9:
                mIvRenderMode.setVisibility(View.GONE);
                //  为了适配先禁止物理重力roll
                mVideoPlayerControlView.setPhoneGyroEnabled(false, false);
                mVideoPlayerControlView.setEnablePitchDragging(false);
                mIvGyro.setSelected(false);
                mIvGyro.animate().alpha(0.4f).start();
                mIvGyro.setEnabled(false);
                adjustFovOnInitFor120Fps();
                break;
            default:
                mVideoPlayerControlView.setGyroAdjustEnabled(true);
                mScreenRecordingPresenter.setGyroOn();
                break;
        }
        mCurRecordVideoInfo.prepared = true;
        initSpeedAfterPrepared();
    }

    /**
     * Called from both changeSpeedParams and onPrepared, so whichever of the two happens second
     * applies the stored speed.
     */
    private void initSpeedAfterPrepared() {
        if (mCurRecordVideoInfo.speed != -1 && mCurRecordVideoInfo.prepared) {
            mVideoPlayerControlView.setPlaySpeed(mCurRecordVideoInfo.speed);
        }
    }

    @Override
    public void onPlay(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPause(MediaPlayer mediaPlayer) {
        Log.e("Rowan@RecordingScreenActivity", "onPause");
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (mediaPlayer.getState() != MediaPlayer.State.END) {
            mediaPlayer.getCurrentPosition();
        }
        Log.e("Rowan", "onSeekComplete");
        if (mVideoPlayerControlView.getCurrentPlayStatus()) {
        }
    }

    /**
     * Toggles play through the presenter so its state shows paused, then rewinds the player, time
     * label and seek bar to 0.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mScreenRecordingPresenter.clickPlayVideo();
        MediaPlayer.State state = mVideoPlayerControlView.getPlayState();
        Log.e("Rowan onCompletion", "" + state);
        mVideoPlayerControlView.seekTo(0);
        VideoUtil.setTimeToTextView(mTvCurrentPlayPos, 0);
        mSeekBar.setProgress(0);
    }

    @Override
    public void onExportComplete(MediaPlayer mediaPlayer, String filePath) {

    }

    @Override
    public void onExportProgress(MediaPlayer mediaPlayer, int num) {

    }

    @Override
    public void onError(MediaPlayer mediaPlayer, int error) {

    }

    @Override
    public void onDisplayModeChange(MediaPlayer mediaPlayer, int currentMode) {

    }

    @Override
    public void onSurfaceTextureTimestampUpdated(SurfaceTexture surface) {

    }

    /**
     * Only user drags seek; the setProgress calls in updateVideoPlayTime arrive with fromUser
     * false and so do not seek. Example: progress 50 of max 100 with duration 60000 gives newPos =
     * 30000.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            int newPos = (int) (((float) progress / seekBar.getMax()) * mVideoDuration);
            mVideoPlayerControlView.seekTo(newPos);
            VideoUtil.setTimeToTextView(mTvCurrentPlayPos, newPos);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The presenter is told when a drag starts and ends, bracketing the seeks made in
        // onProgressChanged.
        mScreenRecordingPresenter.startTrackingVideo();

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mScreenRecordingPresenter.stopTrackingVideo();
    }
}
