/*
 * Shows the connected camera's live stream and keeps the on-screen controls in step with the
 * camera's state. MVCameraClient state callbacks (mode, shooting, battery, storage, settings,
 * disconnect) and MVMediaManager thumbnail callbacks arrive here and are routed to a
 * NewCameraControlViewFresh, a CameraSettingPanel and several labels. mCameraMode and
 * mCameraSubmode are shared by those callbacks and by statusChange, so each branch that depends on
 * the mode reads their latest values. onResume acts as the re-entry point: it finishes the
 * activity if no camera is connected, resyncs all views, then handles any pending firmware-update
 * result, SD-card mount warning and weak-password prompt. Every SD-card warning goes through one
 * lazily created dialog whose text and buttons are rewritten for each case.
 */
package module.home.activity;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.common.UiThreadExecutor;
import com.zenrinex.madv.connection.AMBARequest;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;
import com.zenrinex.madv.model.ImageFilterBean;
import com.zenrinex.madv.model.MVCameraDevice;
import com.zenrinex.madv.model.SDCardWhiteListCache;

import foundation.activeandroid.query.Select;
import foundation.helper.SystemInfo;
import foundation.helper.TimeUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

import module.CustomMessageConstant;
import module.cameraconn.activity.CameraUpdateActivity;
import module.cameraconn.activity.CameraUpdateAlertActivity;
import module.home.view.NewCameraControlViewFresh;
import module.mediaplayer.PanoramaControlView;
import module.mediaplayer.VideoPlayerControlView;
import module.utils.CameraSettingPanel;
import module.utils.MultiLanguageUtil;
import module.utils.UpdateChecker;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

/**
 * Registers itself with the camera client for state callbacks, with the media manager for media
 * callbacks, and with the control view for status changes. Many client callbacks are left empty
 * because this screen only reacts to shooting, mode, storage, battery and setting events.
 */
public class NewCameraActivity extends BaseActivity implements View.OnClickListener,
        MVCameraClient.StateListener, MVMediaManager.MediaDataSourceListener,
        NewCameraControlViewFresh.StatusChangeListener {
    public static final int BACK_KEY_EXIT_MESSAGE = 1;
    /**
     * Status codes that statusChange compares against: a mode switch, a countdown text update, and
     * the end of the countdown.
     */
    public static final int STATUS_MODE = 0;
    public static final int STATUS_TIMER_COUNTDOWN = 1;
    public static final int STATUS_TIMER_COUNTDOWN_END = 2;

    /**
     * Player for the live stream; its onStart/onResume/onPause/onStop/onDestroy are forwarded from
     * this activity's lifecycle.
     */
    private VideoPlayerControlView mVideoPlayerControl;

    //ui define
    private ImageView mBack;
    private ImageView mSetting;
    private TextView mVideoTime;
    private LinearLayout mVideoTimeView;
    private TextView mSlowTime;
    private LinearLayout mSlowTimeView;
    private TextView mTimerHint;
    private TextView mPreviewHintView;
    private TextView mDelayMode;
    private NewCameraControlViewFresh mControlView;

    /**
     * The one dialog shared by every SD-card warning. ensureDialog creates it on first use, and
     * later warnings only replace its text and buttons, so no two warnings stack on screen.
     */
    private BottomTextDialog unRecommendSDCardDialog;

    //变量
    private boolean mChargingAnimationStart = false;
    /**
     * Stops the automatic update checks in onResume and didReceiveAllSettingItems from running
     * more than once per activity instance; the retry button in onResume sets it and calls
     * checkCameraUpdate directly.
     */
    private boolean mCheckCameraUpdate = false;
    /**
     * Ensures setCameraViews replays the storage state only on its first run, although onResume
     * calls it every time the screen returns.
     */
    private boolean mHandledStorageChange = false;
    private boolean mUnSupportSDCardShown = false;
    private boolean mUnWhiteListSDCardCheck = false;
    /**
     * Preference file "guide" holds the isFirstGuideGestures flag; the editor is kept so the guide
     * button can write it.
     */
    private SharedPreferences mShared;
    private SharedPreferences.Editor mEditor;

    private FrameLayout mGuideGesturesView;
    private TextView mGuideGesturesBtn;
    private View splashView;

    /**
     * Filter looked up by didCameraModeChange; its uuid is applied to the player.
     */
    private ImageFilterBean mCurrentFilter = null;
    private CameraSettingPanel mSettingPanel;

    /**
     * Mode 0 is handled as video (recording time, capacity given in minutes, record button reset)
     * and mode 1 as photo (flash on end of shooting, photo count). Both default to 1 until the
     * camera reports its real mode.
     */
    private int mCameraMode = 1;
    private int mCameraSubmode = 1;
    /**
     * Directory of downloaded firmware; startCameraUpdate appends the stored file name and checks
     * that the file exists.
     */
    private String firmwareLocalPath = AppStorageManager.getDownloadDir() + "/MadV/download/bin/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_camera);
        // Mode 0 opens the preference file as private to the app.
        mShared = getSharedPreferences("guide", 0);
        mEditor = mShared.edit();
        mSettingPanel = new CameraSettingPanel(this);
        // The media listener is registered here and removed in onDestroy, so thumbnail callbacks
        // cover the activity's whole life.
        MVMediaManager.sharedInstance().addMediaDataSourceListener(this);
        MVMediaManager.sharedInstance().getCameraMedias(false);

        mVideoPlayerControl = (VideoPlayerControlView) findViewById(R.id.video_player_control);
        splashView = findViewById(R.id.splash);
        //初始化 ui
        mBack = (ImageView) findViewById(R.id.new_camera_return);
        mSetting = (ImageView) findViewById(R.id.new_camera_setting);
        mVideoTimeView = (LinearLayout) findViewById(R.id.new_camera_video_time_view);
        mVideoTime = (TextView) findViewById(R.id.new_camera_video_time);
        mSlowTimeView = (LinearLayout) findViewById(R.id.new_camera_control_slow_view);
        mSlowTime = (TextView) findViewById(R.id.new_camera_control_slow_videoTime);
        mControlView = (NewCameraControlViewFresh) findViewById(R.id.new_camera_control);
        mTimerHint = (TextView) findViewById(R.id.new_camera_timer_text);
        mDelayMode = (TextView) findViewById (R.id.camera_delay_mode);
        mPreviewHintView = (TextView) findViewById(R.id.preview_hint_text);

        mGuideGesturesView = (FrameLayout) findViewById(R.id.guide_gestures_view);
        mGuideGesturesBtn = (TextView) findViewById(R.id.guide_gestures_btn);
        //设置让屏幕一直被点亮
        mVideoPlayerControl.setKeepScreenOn(true);

        //设置视频 uri 和 开始播放
        mVideoPlayerControl.setVideoURI("rtsp://" + AMBARequest.CAMERA_HOST + "/live");
        // Playback is marked active before the lifecycle starts; onPause clears it and onResume
        // sets it again.
        mVideoPlayerControl.setCurrentPlayStatus(true);
        mVideoPlayerControl.setVideoPlayerModel(2);
        //设置观看模式
        mVideoPlayerControl.setWatchModel(PanoramaControlView.WATCH_MODEL_WHOLE);
        //设置是否启动 陀螺仪
        mVideoPlayerControl.setPhoneGyroEnabled(false,false);

        mControlView.setOnStatusChangeListener(this);

        mBack.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        mGuideGesturesView.setOnClickListener(this);
        mGuideGesturesBtn.setOnClickListener(this);

        //show Guide
        boolean isFirstGuideGestures = mShared.getBoolean("isFirstGuideGestures", true);
        if (isFirstGuideGestures) {
            mGuideGesturesView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The state listener is added on every start; onPause removes it only when finishing, and
        // onDestroy removes it again.
        mVideoPlayerControl.onStart();

        MVCameraClient.getInstance().addStateListener(this);
    }

    @Override
    protected void onResume() {
        // Re-entry sync: player resumed, camera checked, views rebuilt, then pending update,
        // SD-card and password prompts shown.
        super.onResume();

        mVideoPlayerControl.setCurrentPlayStatus(true);
        mVideoPlayerControl.onResume();

        final MVCameraDevice camera = MVCameraClient.getInstance().connectingCamera();
        // With no connected camera there is nothing to preview, so the activity closes and skips
        // the rest of the sync.
        if (camera == null) {
            finish();
            return;
        }
        setCameraViews();
        mSettingPanel.onCameraStorageChanged();

        // Work state 15 always shows the take-photo dialog. State 6 shows it only while video is
        // shooting. Any other state dismisses it, so a stale dialog does not survive a return to
        // this screen.
        int workState = MVCameraClient.getInstance().getWorkState();
        android.util.Log.e("Varek", "workState in NewCameraActivity =-> " + workState);
        if (workState == 15) {
            mControlView.showTakePhotoDialog();
        } else if(workState == 6){
            if(MVCameraClient.getInstance().isVideoShooting()){
                mControlView.showTakePhotoDialog();
            }
        }else {
            mControlView.dismissTakePhotoDialog();
        }

        int updateState = MVCameraClient.getInstance().getUpdateState();
        boolean allSettingReceived = MVCameraClient.getInstance().getAllSettingReceived();
        // -1 means no pending update result. The value is reset to -1 at the end, so each result
        // is handled only once, even across later resumes.
        if (updateState != -1) {
            if (updateState == 1) {
                ToastUtil.toastShow(R.string.hard_update_success);
            } else if (updateState == 2) {
                BottomTextDialog.obtain(this)
                        .content(R.string.hard_update_fail_retry)
                        .title(R.string.system_remider_text)
                        .positive(R.string.update_retry)
                        .negative(R.string.update_cancel)
                        .positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing the last cancel time lets cameraUpdate go straight to
                                // startCameraUpdate instead of waiting for UpdateChecker's time
                                // check.
                                SystemInfo.setLatestCancelUpdateTime(NewCameraActivity.this, null);
                                mCheckCameraUpdate = true;
                                checkCameraUpdate();
                            }
                        })
                        .negative(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Records now as the cancel time, so cameraUpdate prompts again
                                // only once UpdateChecker.checkUpdateTime accepts it. Setting the
                                // flag keeps didReceiveAllSettingItems from starting another
                                // check.
                                SystemInfo.setLatestCancelUpdateTime(NewCameraActivity.this, new Date());
                                if(!mCheckCameraUpdate) {
                                    mCheckCameraUpdate = true;
                                }
                            }
                        })
                        .show();
            } else if (updateState == 0
                    && allSettingReceived
                    && !mCheckCameraUpdate) {
                mCheckCameraUpdate = true;
                checkCameraUpdate();
            }
            MVCameraClient.getInstance().setUpdateState(-1);
        }

        // Replays the current mount state without forcing, so SystemInfo's stored choice decides
        // whether the dialog appears: -2 uses the blacklist dialog, and 1 and 0 use the
        // recommended-card dialog.
        int mountedState = MVCameraClient.getInstance().getSDCardMountedState();
        if (mountedState == -2) {
            checkAndShowDialogForFirstMountedBlacklistSDCard(false);
        } else if (mountedState == 1) {
            checkAndShowDialogForFirstConnectToCameraOrMountedWhiteGraySDCard(false);
        }else if(mountedState == 0){
            checkAndShowDialogForFirstConnectToCameraOrMountedWhiteGraySDCard(false);
        }

        //check easy password
        if (camera.firstConnect && SystemInfo.willShowEasyPasswordDialog(camera.serialID)) {
            camera.firstConnect = false;

            String password = camera.password;
            // Prompts when the password is empty or equals the fixed literal; "no more reminder"
            // disables the prompt for this serial only.
            if (Util.isEmpty(password) || "12345678".equals(password)) {
                BottomTextDialog.obtain(this)
                        .content(R.string.password_so_easy)
                        .showTitle(false)
                        .cancelAble(false)
                        .positive(R.string.change, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(CameraSettingWiFiActivity.class);
                            }
                        })
                        .negative(R.string.no_more_reminder, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SystemInfo.setWillShowEasyPasswordDialog(camera.serialID, false);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();


        // The player is paused on every pause. Full teardown happens here only when finishing, so
        // the stream and listener stop before the next screen appears; onDestroy repeats these
        // steps.
        mVideoPlayerControl.onPause();
        mVideoPlayerControl.setCurrentPlayStatus(false);

        if (isFinishing()) {
            MVCameraClient.getInstance().removeStateListener(this);


            mVideoPlayerControl.onDestroy();

            ToastUtil.cancel();

            foundation.activeandroid.util.Log.e("Varek", "onPause isFinishing");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Forwards the stop to the player; release happens in onPause (when finishing) or in
        // onDestroy.
        mVideoPlayerControl.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters both listeners and releases the player and the control view's timer and
        // dialogs, so none of them outlive the window.
        MVCameraClient.getInstance().removeStateListener(this);

        MVMediaManager.sharedInstance().removeMediaDataSourceListener(this);

        if ( mVideoPlayerControl != null){
            mVideoPlayerControl.onDestroy();
        }

        mControlView.cancelTimer();
        mControlView.dismissTakePhotoDialog();
        mControlView.dismissSlowlyWriteDialog();
        mControlView.dismissWaitSaveDoneDialog();
    }

    //设置 相机（mode）（param）
    private void setCameraViews(){
        MVCameraDevice camera = MVCameraClient.getInstance().connectingCamera();
        int param = 0;
        if (camera != null) {
            mCameraMode = camera.getCameraMode();
            mCameraSubmode = camera.getCameraSubMode();
            mSettingPanel.onCameraModeChange(mCameraMode, mCameraSubmode);
            param = camera.getCameraSubModeParam();

            if (camera.recentMedia != null) {
                // Only a non-null bitmap is shown here; thumbnails that arrive later reach the
                // same view through didFetchRecentMediaThumbnail.
                Bitmap thumbnail = MVMediaManager.sharedInstance().getThumbnailImageAsync(camera.recentMedia);
                if (thumbnail != null) {
                    didTakeMedia(thumbnail);
                }
            } else {
                mControlView.setDefaultPreview();
            }

            refreshSpecialModeStatus(0, 0);
        }

        mControlView.changeCameraModel(mCameraMode, mCameraSubmode, param);
        MVCameraClient.getInstance().setCameraMode(mCameraMode, mCameraSubmode, param);

        setVoltage();

        // handle the case when sdcard is mounted before this activity is opened.
        int newState = MVCameraClient.getInstance().getStorageState();
        // Passing 0 as the old state makes a current state of 1 count as a fresh mount, so
        // handleStorageChange shows the capacity tip once on entry.
        if(!mHandledStorageChange) {
            mHandledStorageChange = true;
            handleStorageChange(0, newState);
        }

        int previewMode = MVCameraClient.getInstance().getConnectingCameraPreviewMode();
        // The render mode comes from the camera's preview-mode setting; it is applied again in
        // didReceiveAllSettingItems and when setting 22 changes.
        mVideoPlayerControl.setRenderModel(previewMode);
    }

    /**
     * Updates the shooting progress and decides two overlays. The center mode label shows for
     * interval, delay or 120 fps shooting, and the slow-time counter shows for slow or delay
     * shooting. Example: only slow shooting active gives center label hidden and slow counter
     * visible with videoTime; only interval shooting gives the label with the interval count and
     * the slow counter forced to 0.
     */
    private void refreshSpecialModeStatus(int shootTime, int videoTime) {
        mControlView.updateShootingProgress( shootTime);

        boolean willShowModeStatusInCenter = false;
        boolean willSlowTimeShow = false;

        MVCameraDevice camera = MVCameraClient.getInstance().connectingCamera();
        // With no camera both flags stay false, so both overlays are hidden.
        if (camera != null) {
            willShowModeStatusInCenter = MVCameraClient.isIntervalShooting() ||
                    MVCameraClient.isDelayShooting() ||
                    MVCameraClient.is120FPSShooting();
            willSlowTimeShow = MVCameraClient.isSlowShooting() || MVCameraClient.isDelayShooting();

            if (MVCameraClient.isIntervalShooting()) {
                mDelayMode.setText(getString(R.string.interval_shoot_ing, camera.getCapIntervalNum()));
            } else if (MVCameraClient.isDelayShooting()) {
                mDelayMode.setText(R.string.camera_delay_mode);
            } else if (MVCameraClient.is120FPSShooting()) {
                mDelayMode.setText(R.string._120_fps_shoot_ing);
            }
        }

        boolean isShowing = mDelayMode.getVisibility() == View.VISIBLE;
        // Visibility is written only when it differs, so repeated timer ticks do not reset an
        // unchanged view.
        if (isShowing != willShowModeStatusInCenter) {
            mDelayMode.setVisibility(willShowModeStatusInCenter ? View.VISIBLE : View.GONE);
        }
        boolean isShowTimeViewShow = mSlowTimeView.getVisibility() == View.VISIBLE;
        if (isShowTimeViewShow != willSlowTimeShow) {
            mSlowTimeView.setVisibility(willSlowTimeShow ? View.VISIBLE : View.GONE);
        }
        // Outside slow or delay shooting the hidden counter is reset to zero, so a later show does
        // not start from an old value.
        if (!willSlowTimeShow) {
            videoTime = 0;
        }

        mVideoTime.setText(TimeUtil.secToTime(shootTime));
        mSlowTime.setText(TimeUtil.secToTime(videoTime));
    }

    /**
     * 检测相机升级
     */
    private void checkCameraUpdate() {

        // Runs off the UI thread. The update helpers post back to the UI thread before touching the
        // screen. The camera's version and serial are stored, and event CHECK_NEW_VERSION_REMINDER
        // is posted, before any comparison.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("checkUpdate", 0L, "checkUpdate") {
            @Override
            public void execute() {
                MVCameraDevice device = MVCameraClient.getInstance().connectingCamera();
                if (device != null) {
                    String cameraVersion = device.getFirmwareVersion();
                    String cameraSID = device.getSerialID();
                    SystemInfo.setCameraVersionName(NewCameraActivity.this, cameraVersion);
                    SystemInfo.setCameraSerialID(NewCameraActivity.this, cameraSID);
                    EventHelper.post(CustomMessageConstant.CHECK_NEW_VERSION_REMINDER);
                    String localVersion = SystemInfo.getLocalVersionName(NewCameraActivity.this);
                    if (Util.isAllNotEmpty(localVersion, cameraVersion)) {
                        final int ret = Util.compareVersion(localVersion, cameraVersion);
                        if (ret > 0) {
                            // 相机 升级
                            if (cameraVersion.equals("1.3.85.70.5.11443")) {
                                cameraForceUpdate(localVersion);
                            } else {
                                cameraUpdate(localVersion);
                            }

                        } else {
                            MVCameraClient.getInstance().checkAndUpdateRemoter();
                        }
                    } else {
                        MVCameraClient.getInstance().checkAndUpdateRemoter();
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread. It prompts immediately when the user never postponed, and otherwise
     * only when UpdateChecker.checkUpdateTime accepts the last cancel time.
     */
    private void cameraUpdate(final String firmwareVersion){
        UiThreadExecutor.runTask("cameraUpdate", new Runnable() {
            @Override
            public void run() {
                Date latestCancelUpdateTime = SystemInfo.getLatestCancelUpdateTime(NewCameraActivity.this);
                if (latestCancelUpdateTime != null) {
                    if (UpdateChecker.checkUpdateTime(latestCancelUpdateTime)) {
                        startCameraUpdate(firmwareVersion);
                    }
                } else {
                    startCameraUpdate(firmwareVersion);
                }
            }
        }, 0L);
    }

    /**
     * Forced update: closes this screen and clears the cancel time. It then refuses with a toast
     * when battery is under 50 percent or video is shooting, and otherwise opens the update
     * screen. Example: voltage 40 shows the low-voltage toast and nothing else. finish() only
     * schedules closing, so the steps after it still run.
     */
    private void cameraForceUpdate(final String firmwareVersion){
        UiThreadExecutor.runTask("cameraUpdate", new Runnable() {
            @Override
            public void run() {
                finish();
                SystemInfo.setLatestCancelUpdateTime(NewCameraActivity.this, null);
                MVCameraClient camera = MVCameraClient.getInstance();
                int voltagePercent = camera.getVoltagePercent();
                if(voltagePercent < 50){
                    ToastUtil.toastShow(R.string.hard_update_low_voltage);
                }else if(MVCameraClient.getInstance().isVideoShooting()){
                    ToastUtil.toastShow(R.string.shoot_ing_pls_wait);
                }else{
                    Intent i = new Intent(NewCameraActivity.this, CameraUpdateActivity.class);
                    i.putExtra("VERSION_KEY",firmwareVersion);
                    startActivity(i);
                }
            }
        }, 0L);
    }
    /**
     * Opens the update alert only when the firmware file already exists at firmwareLocalPath plus
     * the stored file name; without the file nothing happens.
     */
    private void startCameraUpdate(String firmwareVersion){
        String fileName = SystemInfo.getLocalFWFileName(this);
        String localPath = firmwareLocalPath + fileName;
        File localFile = new File(localPath);
        if (localFile.exists()) {
            Intent intent = new Intent(this, CameraUpdateAlertActivity.class);
            intent.putExtra("VERSION_KEY", firmwareVersion);
            startActivity(intent);
        }
    }
    /**
     * Resets the submode to 0 for mode 0 or to 1 for mode 1, with parameter 0, before closing; any
     * other mode is sent nothing.
     */
    private void cameraFinish() {

        if (mCameraMode == 0) {
            MVCameraClient.getInstance().setCameraMode(mCameraMode, 0, 0);
        } else if (mCameraMode == 1) {
            MVCameraClient.getInstance().setCameraMode(mCameraMode, 1, 0);
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_gestures_btn:
                mGuideGesturesView.setVisibility(View.GONE);
                mEditor.putBoolean("isFirstGuideGestures", false);
                // commit() writes synchronously, so the flag is saved before onCreate can read it
                // again.
                mEditor.commit();
                break;
            case R.id.new_camera_return: {

                // Back is ignored while timed shooting runs, so the screen cannot close
                // mid-countdown.
                if (!MVCameraClient.isTimingShooting()) {
                    finish();
                }

                break;
            }
            case R.id.new_camera_setting: {

                // Settings are blocked while video or interval shooting is in progress; the early
                // return leaves the switch just as break would.
                if ( MVCameraClient.getInstance().isVideoShooting() ||  MVCameraClient.isIntervalShooting()) {
                    return;
                }
                Intent intent = new Intent(this, CameraSettingActivity.class);
                startActivity(intent);
                break;
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("Varek", String.format("onKeyDown keyCode =-> %s, event =-> %s", keyCode, event));
        // The control view gets first refusal of hardware keys. Unhandled keys reach the default
        // handling (for example back closing the screen) only when no timed shooting is running;
        // otherwise the key is consumed.
        boolean handled = mControlView.onExternalKeyEvent(event);
        if (!handled && !MVCameraClient.isTimingShooting()) {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    private void setVoltage() {
        MVCameraClient camera = MVCameraClient.getInstance();
        // Feeds the client's current battery values through the change callback, so its overlay
        // visibility logic also runs on demand.
        didVoltagePercentChanged(camera.getVoltagePercent(), camera.isCharging());
    }

    private void handleStorageChange(int oldState, int newState) {
        // The capacity tip appears only when the state moves to 1 from 0 or 3. In mode 0 the video
        // capacity is divided by 60 and a toast appears only if the result is above 0 (150 gives
        // 2, 59 gives none). Other modes always toast the photo count, even 0. State 2 toasts that
        // the card is full.
        if (1 == newState && (0 == oldState || 3 == oldState)) {
            if (mCameraMode == 0) {
                int videoTime = MVCameraClient.getInstance().getVideoCapacity() / 60;
                if (videoTime > 0) {
                    String time = getResources().getQuantityString(R.plurals.sd_card_about_full_tip1, videoTime, videoTime);
                    ToastUtil.toastShow(this, time);
                }
            } else {
                int photos = MVCameraClient.getInstance().getPhotoCapacity();
                String papers = getResources().getQuantityString(R.plurals.sd_card_about_full_tip2, photos, photos);
                ToastUtil.toastShow(this, papers);
            }
        } else if (2 == newState) {
            ToastUtil.toastShow(this, R.string.sd_card_full);
        }
    }

    @Override
    public void statusChange(int status, Bundle bundle) {
        if (status == STATUS_MODE) {
            // A mode change from the control view keeps the current submode, and falls back to 1
            // when the bundle has no mode.
            mCameraMode = bundle.getInt("mode", 1);
            mSettingPanel.onCameraModeChange(mCameraMode, mCameraSubmode);
        } else if (status == STATUS_TIMER_COUNTDOWN) {
            if (mTimerHint.getVisibility() == View.GONE) {
                mTimerHint.setVisibility(View.VISIBLE);
            }

            // The countdown text is shown as given; STATUS_TIMER_COUNTDOWN_END hides it again.
            String time = bundle.getString("timer");
            mTimerHint.setText(time);
        } else if (status == STATUS_TIMER_COUNTDOWN_END) {
            if (mTimerHint.getVisibility() == View.VISIBLE) {
                mTimerHint.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void didConnectSuccess(MVCameraDevice camera) {

    }

    @Override
    public void didConnectFail(String errMsg) {

    }

    @Override
    public void didSetWifi(boolean success, String errMsg) {

    }

    @Override
    public void didRestartWifi(boolean success, String errMsg) {

    }

    @Override
    public void didDisconnect(int error) {
        Log.e("Varek@NewCameraActivity", String.format("didDisconnect =-> %s", error));

        // Codes 1, 2 and 3 map to specific reasons and anything else to a generic message; every
        // case then closes the screen. The toasts use the application context so they do not
        // belong to the closing activity.
        switch (error){

            case 1:
                ToastUtil.toastShow(getApplicationContext(),getString(R.string.camera_on_connect_other));
                break;

            case 2:
                ToastUtil.toastShow(getApplicationContext(),getString(R.string.camera_on_storage_state));
                break;

            case 3:
                ToastUtil.toastShow(getApplicationContext(),getString(R.string.camera_on_standby_state));
                break;

            default:
                ToastUtil.toastShow(getApplicationContext(),getString(R.string.camera_on_disconnect));
                break;

        }
        finish();
    }

    @Override
    public void didVoltagePercentChanged(int voltagePercent, boolean isCharging) {
        // The recording-time view stays visible only outside mode 1 while video is shooting;
        // otherwise the time, slow-time and mode labels are hidden. refreshSpecialModeStatus then
        // shows the labels again as needed and resets both counters to zero. Example: mode 0 while
        // recording keeps the time view visible.
        if (!(mCameraMode != 1 && MVCameraClient.getInstance().isVideoShooting())) {
            mVideoTimeView.setVisibility(View.GONE);
            mSlowTimeView.setVisibility(View.GONE);
            mDelayMode.setVisibility(View.GONE);
        }else{
            mVideoTimeView.setVisibility(View.VISIBLE);
        }

        mSettingPanel.onVoltagePercentChanged(voltagePercent, isCharging);

        refreshSpecialModeStatus(0, 0);
    }

    @Override
    public void didCameraModeChange(int cameraMode, int subMode, int param) {

        // Mode 1 submode 0 applies the filter whose ID is the parameter. Submodes 1 and 2, and
        // mode 0, reset to filter 0. Submode 3 only toggles the mode label by interval shooting. A
        // missing filter leaves the player's filter unchanged.
        if(cameraMode == 1){
            if (subMode == 0) {

                mCurrentFilter = ImageFilterBean.findImageFilterByID(param);
                if(mCurrentFilter!= null && mVideoPlayerControl != null){
                    mVideoPlayerControl.setFilterID(mCurrentFilter.uuid);
                }

            } else if (subMode == 1) {

                mCurrentFilter = ImageFilterBean.findImageFilterByID(0);
                if(mCurrentFilter!= null && mVideoPlayerControl != null){
                    mVideoPlayerControl.setFilterID(mCurrentFilter.uuid);
                }

            } else if (subMode == 2) {

                mCurrentFilter = ImageFilterBean.findImageFilterByID(0);
                if(mCurrentFilter!= null && mVideoPlayerControl != null){
                    mVideoPlayerControl.setFilterID(mCurrentFilter.uuid);
                }

            }else if (subMode == 3 ){

                mDelayMode.setVisibility(MVCameraClient.isIntervalShooting() ? View.VISIBLE : View.GONE);

            }

        }else if(cameraMode == 0){

            mCurrentFilter = ImageFilterBean.findImageFilterByID(0);

            if(mCurrentFilter!= null && mVideoPlayerControl != null){
                mVideoPlayerControl.setFilterID(mCurrentFilter.uuid);
            }

        }

        // Stored only after the filter step, then shared with the control view and panel.
        mCameraMode = cameraMode;
        mCameraSubmode = subMode;

        Log.e("Varek", String.format("didCameraModeChange mCameraMode =-> %s, subMode =-> %s, param =-> %s",
                mCameraMode, mCameraSubmode, param) );

        mControlView.changeCameraModel(cameraMode, subMode, param);

        mSettingPanel.onCameraModeChange(cameraMode, subMode);

        // Mode 0 passes the camera's video capture resolution to the player and other modes pass
        // 0; this reads connectingCamera() directly.
        if(mCameraMode == 0){
            mVideoPlayerControl.setIllusionVideoCaptureResolution(MVCameraClient.getInstance().connectingCamera().videoCaptureResolution);
        }else {
            mVideoPlayerControl.setIllusionVideoCaptureResolution(0);
        }

    }

    @Override
    public void didSwitchCameraModeFail(String error) {
        // Reverts the views to the mode the camera reports, so the control view does not show a
        // mode it never switched to; with no camera the stored fields are reused with parameter 0.
        ToastUtil.toastShow(this,getString(R.string.camera_change_mode_fail));

        int param = 0;
        if (MVCameraClient.getInstance().connectingCamera() != null) {
            mCameraMode = MVCameraClient.getInstance().connectingCamera().getCameraMode();
            mCameraSubmode = MVCameraClient.getInstance().connectingCamera().getCameraSubMode();
            mSettingPanel.onCameraModeChange(mCameraMode, mCameraSubmode);
            param = MVCameraClient.getInstance().connectingCamera().getCameraSubModeParam();
        }

        mControlView.changeCameraModel(mCameraMode, mCameraSubmode, param);
    }

    @Override
    public void didBeginShooting(int intervalCount) {

        Log.e("Varek", "didBeginShooting " + intervalCount);

        // Video hides the preview hint and shows the recording time; photo hides the time view.
        if (mCameraMode == 0) {

            mPreviewHintView.setVisibility(View.GONE);
            mVideoTimeView.setVisibility(View.VISIBLE);

        } else if (mCameraMode == 1) {

            mVideoTimeView.setVisibility(View.GONE);

        }

        mSettingPanel.onBeginShooting();

        refreshSpecialModeStatus(0, 0);

        mControlView.onBeginShooting(intervalCount);
    }

    @Override
    public void didBeginShootingError(int error) {

        // Undoes the begin-shooting UI: the preview hint and battery overlays return for video,
        // and the countdown text is hidden for photo.
        if (mCameraMode == 0) {

            mPreviewHintView.setVisibility(View.VISIBLE);
            setVoltage();
        } else if (mCameraMode == 1) {

            if (mTimerHint.getVisibility() == View.VISIBLE) {
                mTimerHint.setVisibility(View.GONE);
            }
        }

        mControlView.onBeginShootingError();
        // Error -61 queries the card identity and shows the slow-card warning, the same steps as
        // didSDCardSlowlyWrite.
        if ( -61 == error){
            MVCameraClient.getInstance().getStorageMid();
            MVCameraClient.getInstance().getStorageOid();
            MVCameraClient.getInstance().getStoragePnm();
            showRecommendSDCardDialog(getString(R.string.camera_sdcard_slowly_error));

        }

    }

    @Override
    public void didShootingTimerTick(int seconds, int slowSeconds) {

        mVideoTimeView.setVisibility(View.VISIBLE);

        mVideoTime.setText(TimeUtil.secToTime(seconds));

        // Tick 0 leaves the control view's status alone; from the first second on it switches to
        // status 2.
        if(seconds > 0){
            mControlView.switchStatus(2);
        }

        refreshSpecialModeStatus(seconds, slowSeconds);
    }

    @Override
    public void didCountDownTimerTick(int seconds) {

        // Starts the control view's countdown only while video is shooting in submode 2 and no
        // countdown is running yet, so later ticks do not restart it.
        if (MVCameraClient.getInstance().isVideoShooting()
                && mCameraSubmode == 2
                && !mControlView.isTimerCountDown()) {
            mControlView.setTimerStart(seconds);
        }
    }

    @Override
    public void didEndShooting(String remoteFilePath, int error, String errMsg) {

        Log.e("Varek", "didEndShooting ");

        if (mCameraMode == 1) {

            if (mTimerHint.getVisibility() == View.VISIBLE) {
                mTimerHint.setVisibility(View.GONE);
            }

            // Alpha is reset before each fade so that back-to-back shots each show a full 80 ms
            // flash; the view is hidden when the fade ends.
            splashView.setAlpha(1.0f);
            splashView.setVisibility(View.VISIBLE);
            splashView.animate()
                    .alpha(0.0f)
                    .setDuration(80L)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            splashView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });

        } else if (mCameraMode == 0) {

            // Video end resets the record button, shows the preview hint again and reapplies
            // battery-based overlay visibility.
            mControlView.resetVideotapeBtn();
            mPreviewHintView.setVisibility(View.VISIBLE);
            setVoltage();

        }

        refreshSpecialModeStatus(0, 0);

        mSettingPanel.onEndShooting();

        mControlView.onEndShooting();

    }

    @Override
    public void didEndShootingError(int error) {
        mControlView.onEndShootingError(error);
    }

    @Override
    public void didSDCardSlowlyWrite(){
        mControlView.dismissTakePhotoDialog();
        MVCameraClient.getInstance().getStorageMid();
        MVCameraClient.getInstance().getStorageOid();
        MVCameraClient.getInstance().getStoragePnm();
        showRecommendSDCardDialog(getString(R.string.camera_sdcard_slowly_error));

    }

    @Override
    public void didWaitSaveVideoDone(){
        // Swaps any photo or slow-write dialog for the wait-for-save dialog.
        mControlView.dismissTakePhotoDialog();
        mControlView.dismissSlowlyWriteDialog();
        mControlView.showWaitSaveDoneDialog();
    }

    @Override
    public void didClippingBegin() {
    }

    @Override
    public void didClippingTimerTick(int seconds) {
    }

    @Override
    public void didClippingEnd(int error) {
    }

    @Override
    public void didReceiveAllSettingItems(int error) {

        // Settings now include the preview mode, so the render mode is applied again here.
        int previewMode = MVCameraClient.getInstance().getConnectingCameraPreviewMode();
        if(mVideoPlayerControl != null){
            mVideoPlayerControl.setRenderModel(previewMode);
        }

        // First arrival of every setting starts the firmware check if onResume has not already
        // done it.
        if (!mCheckCameraUpdate) {
            mCheckCameraUpdate = true;
            checkCameraUpdate();
        }


    }

    @Override
    public void didSettingItemChanged(int option, int param, String errMsg) {
        mSettingPanel.onSettingItemChanged(option);
        // Option 22 updates the render mode. Option 0 with no error sets the player's capture
        // resolution by the camera's mode, as in didCameraModeChange. All other options only
        // refresh the panel.
        if (option == 22 || option == 0) {
            if (mVideoPlayerControl != null){

                if (option == 22) {
                    int previewMode = MVCameraClient.getInstance().getConnectingCameraPreviewMode();
                    mVideoPlayerControl.setRenderModel(previewMode);
                }

                if (TextUtils.isEmpty(errMsg)){
                    if (option == 0) {

                        MVCameraDevice camera = MVCameraClient.getInstance().connectingCamera();
                        if (camera.cameraMode == 0) {

                            mVideoPlayerControl.setIllusionVideoCaptureResolution(MVCameraClient.getInstance().connectingCamera().videoCaptureResolution);

                        }else {

                            mVideoPlayerControl.setIllusionVideoCaptureResolution(0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void didWorkStateChange(int workState) {
        Log.e("Varek@NewCameraActivity", String.format("didWorkStateChange =-> %s", workState));

        // Work state 2 uses the same message as disconnect reason 2, but the screen stays open.
        if (workState == 2) {
            ToastUtil.toastShow(this,getString(R.string.camera_on_storage_state));
        }
    }

    @Override
    public void didUpdateStateChange(int updateState) {
    }

    @Override
    public void didStorageMountedStateChanged(int mountState) {
        mSettingPanel.onCameraStorageChanged();
        // 0 (no card) and -1 (card error) toast, hide the mode label and reset the control view; 0
        // also offers the recommended-card dialog. -2 shows the slow-card warning and then forces
        // the blacklist dialog. 1 forces the recommended-card dialog only when checkUnWhiteList
        // returns true.
        if (mountState == 0) {
            ToastUtil.toastShow(this, getString(R.string.sd_card_not_found));
            mDelayMode.setVisibility(View.GONE);
            mControlView.resetToNormalMode();
            checkAndShowDialogForFirstConnectToCameraOrMountedWhiteGraySDCard(false);
        } else if (mountState == -1) {
            ToastUtil.toastShow(this, getString(R.string.sd_card_error));
            mDelayMode.setVisibility(View.GONE);
            mControlView.resetToNormalMode();
        } else if (mountState == -2) {
            mUnSupportSDCardShown = true;
            showRecommendSDCardDialog(getString(R.string.camera_sdcard_slowly));
            checkAndShowDialogForFirstMountedBlacklistSDCard(true);
        } else if (mountState == 1) {
            int mid = MVCameraClient.getInstance().getStorageMid();
            int oid = MVCameraClient.getInstance().getStorageOid();
            String pnm = MVCameraClient.getInstance().getStoragePnm();
            checkAndShowDialogForFirstConnectToCameraOrMountedWhiteGraySDCard(checkUnWhiteList(mid, oid, pnm));
        }
    }
    /**
     * Returns true only when the card is not proven white-listed. With mid and oid above 0 and a
     * non-empty pnm, the result is false only if the white-list table has a matching row.
     * Otherwise any non-zero or non-empty identifier gives false. Example: mid 3, oid 0 gives
     * false; all zero and empty gives true.
     */
    private boolean checkUnWhiteList(int mid, int oid, String pnm) {
        boolean unWhiteList = true;
        if (mid > 0 && oid > 0 && Util.isNotEmpty(pnm)) {
            SDCardWhiteListCache sdCard = new Select()
                    .from(SDCardWhiteListCache.class)
                    .where("sdMid = ? AND sdOid = ? AND sdPnm = ? ",
                            mid,
                            oid,
                            pnm)
                    .executeSingle();
            if (sdCard != null) {
               unWhiteList = false;
            }
        } else {
            if(mid != 0 || oid != 0 || !Util.isEmpty(pnm)) {
                unWhiteList = false;
            }
        }
        return unWhiteList;
    }

    private void checkAndShowDialogForFirstConnectToCameraOrMountedWhiteGraySDCard(boolean force) {
        // SystemInfo decides from the stored choice and force. "No more remind" (positive) stores
        // false and "next time" (negative) stores true.
        if (SystemInfo.willShowDialogForFirstConnectToCameraOrMountedWhiteGraySDCard(force)) {
            showRecommendSDCardDialogNew(R.string.pls_use_recommended_card_to_ensure_greatest_practice);
            unRecommendSDCardDialog
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SystemInfo.setFirstConnectToCameraOrMountedWhiteGraySDCard(false);
                        }
                    })
                    .negative(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SystemInfo.setFirstConnectToCameraOrMountedWhiteGraySDCard(true);
                        }
                    });
        }
    }

    private void checkAndShowDialogForFirstMountedBlacklistSDCard(boolean force) {
        // Same flow for blacklisted cards, with its own stored choice and a stronger warning text.
        if (SystemInfo.willShowDialogForFirstMountedBlacklistSDCard(force)) {
            showRecommendSDCardDialogNew(R.string.your_card_will_effect_the_practice);
            unRecommendSDCardDialog
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SystemInfo.setFirstMountedBlacklistSDCard(false);
                        }
                    })
                    .negative(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SystemInfo.setFirstMountedBlacklistSDCard(true);
                        }
                    });
        }
    }

    /**
     * Two-button form of the shared dialog. It is shown only if not already on screen, so a call
     * while it is visible just replaces the text and buttons.
     */
    private void showRecommendSDCardDialogNew(int id) {
        String content = getString(id);
        ensureDialog(content);
        unRecommendSDCardDialog.negativeVisibility(View.VISIBLE)
                .positive(R.string.no_more_remind)
                .negative(R.string.decide_next_time);
        if (!BottomTextDialog.isDialogShowing(unRecommendSDCardDialog)) {
            unRecommendSDCardDialog.show();
        }
    }

    private void ensureDialog(String content) {
        // The message is followed by a link text whose span opens the FAQ page for the current
        // language, recolored and without underline.
        String show = getString(R.string.camera_sdcard_show);
        SpannableStringBuilder ssb;
        SpannableString ss;
        ssb = new SpannableStringBuilder(content);
        ss = new SpannableString(show);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xff8da6df);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View v) {
                String faqUrl = MultiLanguageUtil.getServerFaqUrl(NewCameraActivity.this);
                Util.startActivityToWebPage(NewCameraActivity.this,
                        NewCameraActivity.this.getString(R.string.madv_q_a),
                        faqUrl);
            }
        }, 0, show.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ss);
        // The first call creates and shows the dialog with a single confirm button; later calls
        // only replace the text and leave buttons to the caller.
        if (unRecommendSDCardDialog == null) {
            unRecommendSDCardDialog = BottomTextDialog.obtain(this);
            unRecommendSDCardDialog.content(ssb)
                    .enableContentClickableSpan(true)
                    .title(R.string.system_remider_text)
                    .positive(R.string.system_confirm)
                    .negativeVisibility(View.GONE)
                    .show();
        } else {
            unRecommendSDCardDialog.content(ssb);
        }
    }

    private void showRecommendSDCardDialog(String content) {

        ensureDialog(content);

        // Single-button form: hides the negative button a two-button warning may have left
        // visible.
        unRecommendSDCardDialog.negativeVisibility(View.GONE).positive(R.string.system_confirm);

        if (!BottomTextDialog.isDialogShowing(unRecommendSDCardDialog)) {
            unRecommendSDCardDialog.show();
        }
    }

    @Override
    public void didStorageStateChanged(int oldState, int newState) {

        // Live storage changes pass their real old state, unlike the first replay in
        // setCameraViews.
        handleStorageChange(oldState, newState);

    }

    @Override
    public void didStorageTotalFreeChanged(int total, int free) {
        mSettingPanel.onCameraStorageChanged();
    }

    @Override
    public void didReceiveCameraNotification(String notification) {

        // The raw camera notification is converted to display text by readableNotificationString
        // before the toast.
        String readable = readableNotificationString(notification);
        ToastUtil.toastShow(this, readable);

    }

    @Override
    public void didCameraMediasReloaded(List<MVMedia> medias, boolean cached) {
    }

    @Override
    public void didLocalMediasReloaded(List<MVMedia> medias, boolean cached) {
    }

    @Override
    public void didFetchThumbnailImage(MVMedia media, Bitmap thumbnail) {
    }

    @Override
    public void didFetchRecentMediaThumbnail(MVMedia media, Bitmap thumbnail) {
        // Recent-media thumbnails from the media manager update the control view's preview.
        didTakeMedia(thumbnail);
    }

    @Override
    public void didFetchMediaInfo(MVMedia media, int fetchResult) {
    }

    private void didTakeMedia(Bitmap preview) {
        mControlView.setPreview(preview);
    }
}
