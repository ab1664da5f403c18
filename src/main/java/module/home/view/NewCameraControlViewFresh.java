/*
 * Provides the camera control bar for a connected camera, switching between video (mode 0) and
 * photo (mode 1) and letting the user pick a sub-mode and its parameter on a stepped seek bar.
 * initView runs once after inflation and builds one CameraMode per sub-mode, each wiring its
 * label, container, step labels and seek bar. Taps, volume keys and camera callbacks
 * (onBeginShooting, onEndShooting and their error variants) flow through the shared fields
 * mCameraMode, mCameraSubMode, mCurrentStatus and mIsTimerCountDown, and requests go out through
 * the MVCameraClient singleton. A TimeCount countdown drives the photo self-timer and reports to
 * the StatusChangeListener, which must be set before any mode switch or countdown because it is
 * called without a null check.
 */
package module.home.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import bootstrap.appContainer.AppConst;

import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.MVCameraDevice;
import com.zenrinex.madv.model.SettingTreeNode;

import foundation.activeandroid.util.Log;
import foundation.fds.ObjWrapper;
import foundation.helper.SystemInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import module.CustomMessageConstant;
import module.imagepicker.utils.ScreenUtils;

import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;
import uikit.component.base.BaseBottomDialog;
import uikit.component.base.BottomTextDialog;
import uikit.component.progressWheel.ProgressWheel;

/**
 * One onClick handles every button; CameraMode instances attach their own listeners to mode
 * labels, close items and seek bars.
 */
public class NewCameraControlViewFresh extends LinearLayout implements View.OnClickListener {

    // 状态相关
    public static final int IDLE      = 0;
    /**
     * BEGINNING is set as soon as a start request is sent, before the camera reports that shooting
     * began.
     */
    public static final int BEGINNING = 1;
    public static final int SHOOTING  = 2;
    public static final int STOPPING  = 3;
    public static final int ERROR     = 4;

    /**
     * Marks int fields and parameters that hold one of the five status constants; it performs no
     * checking of its own.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {}

    /**
     * Log tag used by the Log.e calls in changeCameraModel and onEndShootingError.
     */
    private String TAG                     = "Orin";
    private static final int SEEKBAR_TYPE_TIMER = 0;
    private static final int SEEKBAR_TYPE_MICRO = 1;
    private static final int SEEKBAR_TYPE_DELAYED = 2;

    private Context mContext;
    private ImageView mPreview;
    private ImageView mCameraBtn;
    private ImageView mVideotapeBtn;
    private ImageView mVideo;
    private ImageView mCamera;
    private View      mTimer;
    private View      mMicro;
    private View      mDelayed;
    private TextView  mCutHint;

    private View mTvSlowAction; // 慢动作
    private View mTvIntervalShooting; // 间隔拍摄
    private View mTvContinuous; // 连拍
    private View mTvSurroundEx;

    private View mLlSlowAction;// 慢动作
    private View mLlIntervalShooting; // 间隔拍摄
    private View mLlContinuousShooting; // 连拍
    private View mLlSurroundExShooting;

    private LinearLayout mTimerView;
    private LinearLayout mMicroView;

    private LinearLayout mDelayedView;
    private View         mMicroShootingProgressContainer;
    private ProgressWheel   mMicroShootingProgressBar;
    private View         mSundriesContainer;

    /**
     * Current self-timer countdown; setTimerStart cancels the old one before replacing it.
     */
    private TimeCount mTime;
    /**
     * Time of the last accepted volume-key shutter press, used for the 500 ms debounce in
     * onExternalKeyEvent.
     */
    private long mLastVolumeUpTime;
    private long mLastClickBackTime;
    private MyProgressDialog mTakePhotoDialog;
    private MyProgressDialog mSlowlyWriteDialog;
    private MyProgressDialog mWaitSaveDoneDialog;
    /**
     * Progress dialog opened after the alternative resolution is chosen; changeCameraModel
     * dismisses it on the next mode update.
     */
    private MyProgressDialog mDialogAfterSetting2304;

    /**
     * 0 is video and 1 is photo throughout this class; the sub-mode starts at 1, the plain photo
     * sub-mode.
     */
    private int   mCameraMode    = 1;
    private int   mCameraSubMode = 1;
    private int   mFilterParam   = 3;
    private int   mMicroParam    = 10;
    private int   mDelayedParam  = 1;
    /**
     * True from setTimerStart until stopCounter; while set, updateComponents disables the mode
     * switches, preview and seek bars.
     */
    private boolean mIsTimerCountDown = false;

    private @Status int mCurrentStatus = IDLE;

    /**
     * Filled with six entries by initView; every mode lookup iterates this list in insertion
     * order.
     */
    private List<CameraMode> mModeList = new ArrayList<>(7);

    /**
     * Default parameter msgID per camera mode, then per sub-mode; for example photo mode 1 with
     * sub-mode 2 starts at 3. Every CameraMode built in initView has an entry here, which
     * getInitParams relies on.
     */
    static final SparseArray<SparseIntArray> sInitModeParam = new SparseArray<>(2);
    static {
        SparseIntArray arrPhoto = new SparseIntArray(4);
        arrPhoto.put(2, 3);
        arrPhoto.put(3, 2);
        arrPhoto.put(4, 3);
        arrPhoto.put(5, 1);
        sInitModeParam.put(1, arrPhoto);
        SparseIntArray arrVideo = new SparseIntArray(3);
        arrVideo.put(1, 1);
        arrVideo.put(3, 10);
        arrVideo.put(6, 2);
        sInitModeParam.put(0, arrVideo);
    }

    @TargetApi(11)
    public NewCameraControlViewFresh(Context context,
                           AttributeSet attrs,
                           int defStyleAttr) {
        // All constructors end here, so mContext is always the view's context.
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * Ignores a late SHOOTING while stopping so a delayed callback cannot bring back the shooting
     * state. updateComponents runs last and sets the seek bars again from the interval and
     * countdown flags, so its value is the one that stays.
     */
    public void switchStatus(@Status int status) {
        // while stopping, the status must not go back to SHOOTING
        if (mCurrentStatus == STOPPING && status == SHOOTING) {
            return;
        }
        mCurrentStatus = status;
        updateSeekBarsStatus();
        updateComponents();
    }

    /**
     * Applies the flag to the seek bar, mode label and every step label of each mode, including
     * modes whose container is hidden.
     */
    private void updateSeekBarsStatus(boolean enable) {
        for (CameraMode mode : mModeList) {
            mode.seekBar.setEnabled(enable);
            mode.tvMode.setEnabled(enable);
            int count = mode.llStepContainer.getChildCount();
            for (int i = 0; i < count; i++) {
                View childView = mode.llStepContainer.getChildAt(i);
                childView.setEnabled(enable);
            }
        }
    }

    /**
     * Seek bars are usable only when IDLE or after an ERROR.
     */
    private void updateSeekBarsStatus() {
        updateSeekBarsStatus((mCurrentStatus == IDLE || mCurrentStatus == ERROR));
    }

    public boolean isStopping() {
        return mCurrentStatus == STOPPING;
    }

    public NewCameraControlViewFresh(Context context) {
        this(context, null);
        mContext = context;
    }

    public NewCameraControlViewFresh(Context context,
                           AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        if(!isInEditMode()){
            initView();
        }
    }

    /**
     * Views must be found before the CameraMode list is built, because CameraMode.init reads the
     * container's children; resetDisableAlpha needs the filled list, and changeCameraModel runs
     * last to show the initial photo layout.
     */
    private void initView() {
        mTvSlowAction = findViewById(R.id.new_camera_control_slow_action);
        mTvIntervalShooting = findViewById(R.id.tv_shooting_mode_interval);
        mLlSlowAction = findViewById(R.id.ll_slow_action);
        mLlIntervalShooting = findViewById(R.id.ll_interval_shooting);
        mLlContinuousShooting = findViewById(R.id.ll_continuous_photo);
        mLlSurroundExShooting = findViewById(R.id.ll_surround_ex_photo);

        mTimer = findViewById(R.id.new_camera_control_timer);
        mTvContinuous = findViewById(R.id.new_camera_control_continuous);
        mTvSurroundEx = findViewById(R.id.new_camera_control_surround_ex);
        mMicro = findViewById(R.id.new_camera_control_micro);
        mDelayed = findViewById(R.id.new_camera_control_delayed);
        mCutHint = (TextView) findViewById(R.id.new_camera_control_cut_hint);

        mTimerView = (LinearLayout) findViewById(R.id.new_camera_control_timer_select_view);
        mMicroView = (LinearLayout) findViewById(R.id.new_camera_control_micro_select_view);
        mDelayedView = (LinearLayout) findViewById(R.id.new_camera_control_delayed_select_view);
        mPreview = (ImageView) findViewById(R.id.new_camera_control_preview);
        mCameraBtn = (ImageView) findViewById(R.id.new_camera_control_camera_btn);
        mVideotapeBtn = (ImageView) findViewById(R.id.new_camera_control_videotape_btn);
        mVideo = (ImageView) findViewById(R.id.new_camera_control_video);
        mCamera = (ImageView) findViewById(R.id.new_camera_control_camera);
        mMicroShootingProgressBar = (ProgressWheel) findViewById(R.id.progress_bar_second_video);
        mMicroShootingProgressBar.setPaddingTop(0);
        mMicroShootingProgressBar.setPaddingLeft(0);
        mMicroShootingProgressBar.setPaddingRight(0);
        mMicroShootingProgressBar.setPaddingBottom(0);
        mMicroShootingProgressContainer = findViewById(R.id.rl_micro_shooting_progress);
        mMicroShootingProgressContainer.setOnClickListener(this);
        mSundriesContainer = findViewById(R.id.ll_container);

        mPreview.setOnClickListener(this);
        mCameraBtn.setOnClickListener(this);
        mVideotapeBtn.setOnClickListener(this);
        mVideo.setOnClickListener(this);
        mCamera.setOnClickListener(this);

        // Arguments are camera mode, sub-mode, label view, container view and the toast name
        // string; video entries come first and photo entries after.
        mModeList.add(new CameraMode(0, 1, mDelayed, mDelayedView, R.string.camera_sub_mode_delayed));
        mModeList.add(new CameraMode(0, 3, mMicro, mMicroView, R.string.camera_sub_mode_micro));
        mModeList.add(new CameraMode(0, 6, mTvSlowAction, mLlSlowAction, R.string.camera_sub_mode_slow_action));
        mModeList.add(new CameraMode(1, 2, mTimer, mTimerView, R.string.camera_sub_mode_timer));
        mModeList.add(new CameraMode(1, 3, mTvIntervalShooting, mLlIntervalShooting, R.string.camera_sub_mode_interval));
        mModeList.add(new CameraMode(1, 5, mTvSurroundEx, mLlSurroundExShooting, R.string.camera_sub_mode_surround_ex));

        // keep the seek bars fully opaque when disabled
        resetDisableAlpha();

        // Starts in photo mode, sub-mode 1, with param 0 so no seek bar progress is overwritten.
        changeCameraModel(mCameraMode, 1, 0);
    }

    public void showTakePhotoDialog() {
        // Surround-exposure shooting gets a counter in the dialog text; other shots use the plain
        // text.
        if (MVCameraClient.isSurExpShooting()) {
            showSurExpDialog();
        } else {
            showTakePhotoDialog(mContext.getString(R.string.camera_photoing));
        }
    }

    public void showSurExpDialog() {
        MVCameraDevice device = MVCameraClient.getInstance().connectingCamera();
        // Without a connected camera the count stays 0 and the text shows (1/3); a device count of
        // 1 shows (2/3).
        int surExpNum = 0;
        if (device != null) {
            surExpNum = device.getSurExpNum();
        }
        showTakePhotoDialog(mContext.getString(R.string.camera_photoing) + String.format("(%s/3)", surExpNum + 1));
    }

    /**
     * A dialog is built only when none exists or the old one is hidden. During interval shooting
     * it returns after building, so nothing is shown.
     */
    public void showTakePhotoDialog(String hintText) {
        if (mTakePhotoDialog == null || !mTakePhotoDialog.isShowing()) {
            mTakePhotoDialog = new MyProgressDialog(mContext);
            mTakePhotoDialog.setCancelable(false);
            mTakePhotoDialog.setCanceledOnTouchOutside(false);
        }
        // no dialog while interval shooting
        if (MVCameraClient.isIntervalShooting()) {
            return;
        }
        mTakePhotoDialog.setDialogText(hintText);
        mTakePhotoDialog.show();
    }

    public void dismissTakePhotoDialog() {
        if (mTakePhotoDialog != null && mTakePhotoDialog.isShowing()) {
            mTakePhotoDialog.dismiss();
            mTakePhotoDialog = null;
        }
    }

    /**
     * A dialog that is showing is dismissed and rebuilt; a hidden non-null one is reused.
     */
    public void showSlowlyWriteDialog() {
        dismissSlowlyWriteDialog();
        if (mSlowlyWriteDialog == null) {
            mSlowlyWriteDialog = new MyProgressDialog(mContext, mContext.getString(R.string.camera_slowly_write));
            mSlowlyWriteDialog.setCancelable(false);
            mSlowlyWriteDialog.setCanceledOnTouchOutside(false);
        }
        mSlowlyWriteDialog.show();
    }

    public void dismissSlowlyWriteDialog() {
        if (mSlowlyWriteDialog != null && mSlowlyWriteDialog.isShowing()) {
            mSlowlyWriteDialog.dismiss();
            mSlowlyWriteDialog = null;
        }
    }

    /**
     * Same show pattern as the slow-write dialog, with the wait-for-save text.
     */
    public void showWaitSaveDoneDialog() {
        dismissWaitSaveDoneDialog();
        if (mWaitSaveDoneDialog == null) {
            mWaitSaveDoneDialog = new MyProgressDialog(mContext, mContext.getString(R.string.camera_wait_save_done));
            mWaitSaveDoneDialog.setCancelable(false);
            mWaitSaveDoneDialog.setCanceledOnTouchOutside(false);
        }
        mWaitSaveDoneDialog.show();
    }

    public void dismissWaitSaveDoneDialog() {
        if (mWaitSaveDoneDialog != null && mWaitSaveDoneDialog.isShowing()) {
            mWaitSaveDoneDialog.dismiss();
            mWaitSaveDoneDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_camera_control_preview:
                // Preview is locked during the countdown. Otherwise it posts the album event and
                // closes the host, which requires mContext to be an Activity.
                if (mIsTimerCountDown) {
                    return;
                }
                EventHelper.post(CustomMessageConstant.OPEN_ALBUM_FROM_CAMERA_PREVIEW);
                ((Activity) mContext).finish();
                ((Activity) mContext).overridePendingTransition(R.anim.anim_down_up_in, 0);
                break;
            case R.id.new_camera_control_camera_btn:
            {
                // The SD card checks only show toasts; the start request below is still sent.
                // Storage state 2 selects the full-card toast.
                if (!MVCameraClient.getInstance().isSDCardMounted()) {
                    ToastUtil.toastShow(getContext(), getContext().getString(R.string.sd_card_not_found));
                } else if (2 == MVCameraClient.getInstance().getStorageState()) {
                    ToastUtil.toastShow(getContext(), R.string.sd_card_full);
                }
                // A shutter press during the countdown cancels it, switches to sub-mode 1 with
                // param 0, then stops and restarts shooting so the photo is taken at once.
                if (mIsTimerCountDown) {
                    cancelTimer();
                    stopCounter();
                    setCameraMode(1, 0);
                    MVCameraClient.getInstance().stopShooting();
                    MVCameraClient.getInstance().startShooting();
                } else {
                    MVCameraClient.getInstance().startShooting();
                }
                switchStatus(BEGINNING);
            }
                break;
            case R.id.new_camera_control_videotape_btn:
                // only start recording when not recording and idle or after an error
                if (MVCameraClient.getInstance().isVideoShooting() || (mCurrentStatus != IDLE && mCurrentStatus != ERROR )) {
                    return;
                }
                if (!MVCameraClient.getInstance().isSDCardMounted()) {
                    ToastUtil.toastShow(getContext(), R.string.sd_card_not_found);
                } else if (2 == MVCameraClient.getInstance().getStorageState()) {
                    if (MVCameraClient.getInstance().isLoopRecord()) {
                        ToastUtil.toastShow(getContext(), R.string.sd_card_full_on_loop);
                    } else {
                        ToastUtil.toastShow(getContext(), R.string.sd_card_full);
                    }
                }
                // May open a resolution dialog instead of starting; the dialogs start shooting
                // themselves when confirmed.
                checkDecodeAbilityAndShowAdviceBeforeVideoShooting();
                break;
            case R.id.new_camera_control_video:
                if (MVCameraClient.getInstance().isVideoShooting() || mIsTimerCountDown) {
                    return;
                }
                // Switching to video selects sub-mode 0 and reports listener status 0 with the new
                // mode under "mode"; it is blocked while recording or counting down.
                mCameraMode = 0;
                changeCameraModel(mCameraMode, 0, 0);
                mCameraSubMode = 0;
                setCameraMode(mCameraSubMode, 0);
                Bundle bundle = new Bundle();
                bundle.putInt("mode", mCameraMode);
                mStatusChangeListener.statusChange(0, bundle);
                break;

            // Switching to photo selects sub-mode 1; unlike the video switch it is not blocked by
            // the countdown.
            case R.id.new_camera_control_camera:
                if (MVCameraClient.getInstance().isVideoShooting()) {
                    return;
                }
                mCameraMode = 1;
                changeCameraModel(mCameraMode, 1, 0);
                mCameraSubMode = 1;
                setCameraMode(mCameraSubMode, 0);
                Bundle bundle2 = new Bundle();
                bundle2.putInt("mode", mCameraMode);
                mStatusChangeListener.statusChange(0, bundle2);
                break;
            // The progress container is the stop control. STOPPING is set before the stop request
            // so a SHOOTING callback arriving meanwhile is ignored.
            case R.id.rl_micro_shooting_progress:
                if (!MVCameraClient.getInstance().isVideoShooting() || mCurrentStatus != SHOOTING) {
                    return;
                }
                switchStatus(STOPPING);
                MVCameraClient.getInstance().stopShooting();
                break;
        }
    }

    /**
     * ObjWrapper holds the check box state so the anonymous listeners can share it. Yes starts
     * recording, saves "no prompt" only if it is ticked, and always clears the first-time flag; No
     * opens the resolution chooser.
     */
    private void showConfirmDialogFor3840(){
        final ObjWrapper<Boolean> objChecked = new ObjWrapper<>(false);
        BottomTextDialog.obtain(getContext())
                .content(R.string.hint_before_shoot_video_3840)
                .hideCheckBox(false)
                .setCheckBox(false)
                .checkBoxText(R.string.no_prompt)
                .positive(R.string.yes, new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchStatus(BEGINNING);
                MVCameraClient.getInstance().startShooting();
                if (objChecked.obj) {
                    SystemInfo.enableShowRemindWhenUse3840Resolution(false);
                }
                SystemInfo.setFirstShootVideoReslution3840(false);
            }
        })
                .negative(R.string.no, new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResolution3840And2304ToChoose();
            }
        })
                .checkBoxListener(new BaseBottomDialog.OnCheckListener() {
                    @Override
                    public void onChecked(View v, boolean checked) {
                        objChecked.obj = checked;
                    }
                })
                .title(R.string.system_remider_text)
                .show();
    }

    /**
     * Choosing 3840 returns to the confirmation dialog; choosing 2304 opens a progress dialog and
     * sends setting option 0 with value 1, and changeCameraModel closes that dialog when the
     * camera replies.
     */
    private void showResolution3840And2304ToChoose(){
        new DialogChooseResolution(getContext())
                .selectResolution2304(true)
                .resolution3840SelectedListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showConfirmDialogFor3840();
                    }
                })
                .resolution2304SelectedListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mDialogAfterSetting2304 == null || !mDialogAfterSetting2304.isShowing()){
                            mDialogAfterSetting2304 = new MyProgressDialog(mContext).show();
                        }
                        MVCameraClient.getInstance().setSettingOption(0, 1);
                    }
                })
                .hideCheckBox(true)
                .hideBottomButton(true)
                .show();
    }

    /**
     * The advice applies only when the app-level check flag is on, a camera is connected, its
     * videoCaptureResolution is 6 and the platform reports decoding limited to 1080. Then a
     * first-time shoot opens the chooser, an enabled reminder opens the confirmation, and
     * otherwise recording starts; any other case starts recording directly.
     */
    private void checkDecodeAbilityAndShowAdviceBeforeVideoShooting() {
        if (AppConst.sWillCheckDecodeAbilityBeforeShooting && MVCameraClient.getInstance().connectingCamera()!=null
                &&MVCameraClient.getInstance().connectingCamera().videoCaptureResolution == 6
                &&PlatformUtils.isVideoDecodeLimitedTo1080()) {
            if(SystemInfo.isFirstShootVideoReslution3840()){
                showResolution3840And2304ToChoose();
            } else if (SystemInfo.shouldShowRemindWhenUse3840Resolution()) {
                showConfirmDialogFor3840();
            } else {
                switchStatus(BEGINNING);
                MVCameraClient.getInstance().startShooting();
            }
        } else {
            switchStatus(BEGINNING);
            MVCameraClient.getInstance().startShooting();
        }
    }


    /**
     * Interval shooting or a running countdown locks the mode switches, timer and interval labels,
     * preview and all seek bars.
     */
    private void updateComponents(){
        boolean isShooting = MVCameraClient.isIntervalShooting() || mIsTimerCountDown;
        updateSeekBarsStatus(!isShooting);
        mCamera.setEnabled(!isShooting);
        mVideo.setEnabled(!isShooting);
        mTvIntervalShooting.setEnabled(!isShooting);
        mTimer.setEnabled(!isShooting);
        mPreview.setEnabled(!isShooting);
    }

    public boolean isTimerCountDown() {
        return mIsTimerCountDown;
    }

    /**
     * Only the photo timer sub-mode 2 counts down. Without a positive argument the stored
     * subModeParam of the (1,2) entry is used as seconds, 3 if none matches. The extra 200 ms
     * makes the ticks read whole seconds: 3200 ms ticks as 3, 2, 1 and then finishes.
     */
    public void setTimerStart(int timerStart) {
        if (mCameraSubMode == 2) {
            cancelTimer();
            if (timerStart <= 0) {
                int timerParam = 3;
                Iterator<CameraMode> iterator = mModeList.iterator();
                while (iterator.hasNext()) {
                    CameraMode mode = iterator.next();
                    if (mode.mode == 1 && mode.subMode == 2) {
                        timerParam = mode.subModeParam;
                        break;
                    }
                }
                mTime = new TimeCount(timerParam * 1000 + 200, 1000);
            } else {
                mTime = new TimeCount(timerStart * 1000 + 200, 1000);
            }
            mTime.start();
            mIsTimerCountDown = true;
            updateSeekBarsStatus(false);
            updateComponents();
        }
    }


    /**
     * Only the matching entry, compared by mode and sub-mode, is opened or closed, and every other
     * container is hidden. Opening sends the entry's sub-mode and param and toasts its name;
     * closing sends the original sub-mode with param 0.
     */
    private void showOrHide(CameraMode mode, boolean show) {
        for (CameraMode sm : mModeList) {
            boolean is = sm.equals(mode);
            if (is) {
                sm.container.setVisibility(show ? View.VISIBLE : View.GONE);
                sm.tvMode.setSelected(show);
                setCameraMode(show ? mode.subMode : mode.oriSubMode, show ? mode.subModeParam : 0);
                if (show) {
                    ToastUtil.toastShowSubMode(mContext, mContext.getString(mode.strModeResId));
                }
            } else {
                sm.container.setVisibility(View.GONE);
                sm.tvMode.setSelected(false);
            }
        }
    }

    /**
     * Returns the camera to the plain sub-mode of the current mode: 1 for photo, 0 for video.
     */
    public void resetToNormalMode() {
        if (mCameraMode == 1) {
            setCameraMode(1, 0);
        } else {
            setCameraMode(0, 0);
        }
    }

    /**
     * Applies a mode, sub-mode and param, either chosen here or reported by the camera, to the
     * whole bar. Photo shows shutter, preview and video switch; video shows record button, cut
     * hint and photo switch.
     */
    public void changeCameraModel(int cameraMode,
                                  int subMode,
                                  int param) {
        if(mDialogAfterSetting2304!=null && mDialogAfterSetting2304.isShowing() && AppConst.sWillCheckDecodeAbilityBeforeShooting &&
                MVCameraClient.getInstance().connectingCamera()!=null &&
                MVCameraClient.getInstance().connectingCamera().videoCaptureResolution == 1 && PlatformUtils.isVideoDecodeLimitedTo1080()){
            mVideotapeBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            },100);
        }
        // Any mode update closes the wait dialog opened after choosing the 2304 resolution.
        MyProgressDialog.dismiss(mDialogAfterSetting2304);

        updateComponents();

        Log.e(TAG, String.format("cameraMode =-> %s, subMode =-> %s, param =-> %s", cameraMode,subMode, param));
        mCameraMode = cameraMode;
        mCameraSubMode = subMode;
        final boolean isVideoMode = cameraMode == 0;
        mCameraBtn.setVisibility(isVideoMode ? View.GONE :  View.VISIBLE);
        mPreview.setVisibility(isVideoMode ? View.GONE : View.VISIBLE);
        mVideo.setVisibility(isVideoMode ? View.GONE : View.VISIBLE);
        mCutHint.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);
        mVideotapeBtn.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);
        // Always hidden here; resetVideotapeBtn shows it again when a recording is running.
        mMicroShootingProgressContainer.setVisibility(View.GONE);
        mCamera.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);

        Log.e(TAG, String.format("mModeList size =-> %s", mModeList.size()));
        Iterator<CameraMode> iterator = mModeList.iterator();
        while (iterator.hasNext()) {
            CameraMode mode = iterator.next();
            boolean is = mode.mode == cameraMode && mode.subMode == subMode;
            // Labels stay visible only for sub-modes of the active camera mode; only the exact
            // match gets its container opened.
            mode.tvMode.setVisibility(mode.mode == cameraMode ? View.VISIBLE : View.GONE);
            if (is) {
                mCurCameraMode = mode;
                mode.subModeParam = param;
                mode.tvMode.setSelected(true);
                mode.container.setVisibility(View.VISIBLE);
                // Param 0 keeps the current seek bar position. Otherwise progress is the option
                // value times 100 over the option count, e.g. value 2 of 4 options gives 50.
                if(param > 0) {
                    SettingTreeNode initParams = mode.params.findSubOptionByMsgID(param);
                    if (initParams != null) {
                        mode.seekBar.setProgress((int)initParams.value*100 / mode.params.subOptions.size());
                    }
                }
            } else {
                mode.tvMode.setSelected(false);
                mode.container.setVisibility(View.GONE);
            }
        }

        if (isVideoMode) {
            resetVideotapeBtn();
        }
    }

    /**
     * Applies the flag to the shutter, record button and stop control only.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mCameraBtn.setEnabled(enabled);
        mVideotapeBtn.setEnabled(enabled);
        mMicroShootingProgressContainer.setEnabled(enabled);
    }

    /**
     * While shooting the sub-mode area is swapped for the progress ring; when shooting ends the
     * ring resets to 0.
     */
    private void switchSundriesStatus(boolean shooting) {
        mSundriesContainer.setVisibility(shooting ? View.GONE : View.VISIBLE);
        mMicroShootingProgressContainer.setVisibility(shooting ? View.VISIBLE : View.GONE);
        if (!shooting) {
            mMicroShootingProgressBar.setProgress(0);
        }
    }

    /**
     * Only the connected camera's video sub-mode 3 has a progress ring. The param is the target
     * duration: with 10 and shootTime 4, progress is 40% and the ring 144 degrees; past 100% it
     * stays at 360, and a param of 0 gives 0.
     */
    public void updateShootingProgress(int shootTime) {
        MVCameraDevice device = MVCameraClient.getInstance().connectingCamera();
        if (device != null) {
            int mode = device.cameraMode;
            int subMode = device.cameraSubMode;
            if (mode == 0 && subMode == 3) {
                float params = device.cameraSubModeParam;
                int progress = params > 0.0f ? (int)(shootTime/params * 100) : 0;
                int degree = progress > 100 ? 360 : (int)(progress * 360.0/100);
                mMicroShootingProgressBar.setProgress(degree);
            }
        }
    }

    /**
     * Looks up a field named mDisabledAlpha on the seek bar's class or its superclasses and sets
     * it to 1.0 so disabled bars are not faded. The search ends at Object if no class declares it,
     * and any exception moves on to the next bar.
     */
    private void resetDisableAlpha() {
        Iterator<CameraMode> iterator = mModeList.iterator();
        while (iterator.hasNext()) {
            CameraMode mode = iterator.next();
            SeekBar seekBar = mode.seekBar;
            try {
                Class aClass = seekBar.getClass();
                while (aClass != null && aClass != Object.class) {
                    Field field = null;
                    try {
                        field = aClass.getDeclaredField("mDisabledAlpha");
                    } catch (NoSuchFieldException e) {
                        aClass = aClass.getSuperclass();
                        continue;
                    }
                    if (field != null) {
                        field.setAccessible(true);
                        field.set(seekBar, 1.0f);
                        break;
                    }
                }
            } catch (IllegalAccessException e) {
                continue;
            } catch (Exception e2) {
                continue;
            }
        }
    }

    /**
     * Syncs the video controls with the client's recording flag: recording shows the stop look and
     * progress ring and locks the seek bars, idle restores the record look and unlocks them.
     */
    public void resetVideotapeBtn() {
        if (MVCameraClient.getInstance().isVideoShooting()) {
            mVideotapeBtn.setImageResource(R.drawable.video_button);
            switchSundriesStatus(true);
            mPreview.setVisibility(View.GONE);
            mCamera.setVisibility(View.VISIBLE);
            mVideo.setVisibility(View.GONE);
            updateSeekBarsStatus(false);
        } else {
            mVideotapeBtn.setImageResource(R.drawable.video_keypad_selected);
            switchSundriesStatus(false);
            mMicroShootingProgressContainer.setVisibility(View.GONE);
            mPreview.setVisibility(View.VISIBLE);
            mCamera.setVisibility(View.VISIBLE);
            mVideo.setVisibility(View.GONE);
            updateSeekBarsStatus(true);
        }
    }

    /**
     * A null bitmap falls back to the round placeholder.
     */
    public void setPreview(Bitmap bitmap) {
        if (bitmap != null) {
            mPreview.setImageBitmap(bitmap);
        } else {
            mPreview.setImageResource(R.drawable.round_preview);
        }
    }

    public void setDefaultPreview() {
        mPreview.setImageResource(R.drawable.round_preview);
    }

    /**
     * Stops the ticks only; mIsTimerCountDown stays set until stopCounter, so callers pair the
     * two.
     */
    public void cancelTimer() {
        if (mTime != null) {
            mTime.cancel();
        }
    }

    /**
     * Camera callback for a started shot: video refreshes the record button, the photo timer
     * starts its countdown, and other photo sub-modes close any countdown and show the taking
     * dialog.
     */
    public void onBeginShooting(int intervalCount) {
        if (mCameraMode == 0) {
            resetVideotapeBtn();
        } else if (mCameraMode == 1) {
            if (mCameraSubMode == 2) {
                setTimerStart(0);
            } else {
                cancelTimer();
                stopCounter();
                showTakePhotoDialog();
            }
        }
    }

    /**
     * Marks ERROR, which unlocks the seek bars, and undoes whatever onBeginShooting set up for the
     * current mode.
     */
    public void onBeginShootingError() {
        switchStatus(ERROR);
        if (mCameraMode == 0) {
            resetVideotapeBtn();
        } else if (mCameraMode == 1) {
            cancelTimer();
            stopCounter();
            dismissTakePhotoDialog();
        }
    }

    /**
     * 根据相机的回调状态进行的切换
     */
    public void onEndShooting() {
        // IDLE first unlocks the controls, then every progress dialog is closed and the
        // mode-specific state is reset.
        switchStatus(IDLE);
        dismissTakePhotoDialog();
        dismissSlowlyWriteDialog();
        dismissWaitSaveDoneDialog();
        if (mCameraMode == 1) {
            cancelTimer();
            stopCounter();
        } else if (mCameraMode == 0) {
            resetVideotapeBtn();
        }
    }

    /**
     * Closes the taking and slow-write dialogs and marks ERROR; only error -14 shows a toast, and
     * every code is logged.
     */
    public void onEndShootingError(int error) {
        dismissTakePhotoDialog();
        dismissSlowlyWriteDialog();
        switchStatus(ERROR);
        if (error == -14) {
            ToastUtil.toastShow(R.string.camera_end_shoot_error);
        }
        Log.e(TAG, String.format("didEndShootingError error code =-> %s", error));
    }

    /**
     * Ends the countdown state, re-enables the controls and reports status 2 to the listener with
     * a null bundle.
     */
    public void stopCounter() {
        mIsTimerCountDown = false;
        updateSeekBarsStatus(true);
        mCameraBtn.setEnabled(true);
        updateComponents();
        mStatusChangeListener.statusChange(2, null);
    }

    /**
     * Volume keys act as the shutter, at most once per 500 ms. They are ignored while a start is
     * pending unless a countdown runs, so a press then shoots at once, and always while stopping.
     * Volume keys are consumed even when ignored; other keys return false.
     */
    public boolean onExternalKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                long now = System.currentTimeMillis();
                if ((now - mLastVolumeUpTime > 500) && (mCurrentStatus != BEGINNING || mIsTimerCountDown) && mCurrentStatus != STOPPING) {
                    if (mCameraMode == 1) {
                        mCameraBtn.performClick();
                    } else if (mCameraMode == 0) {
                        // In video mode the same key starts or stops recording, depending on the
                        // client's recording flag.
                        if (MVCameraClient.getInstance().isVideoShooting()) {
                            // stop recording via the progress container
                            mMicroShootingProgressContainer.performClick();
                        } else {
                            mVideotapeBtn.performClick();
                        }
                    }

                    mLastVolumeUpTime = now;
                }
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            }
        }
        return false;
    }

    /**
     * Self-timer driven by setTimerStart. Each tick reports status 1 with the whole seconds left
     * as a string under "timer"; finishing ends the countdown and shows the taking dialog.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        @TargetApi(16)
        public void onFinish() {
            stopCounter();
            showTakePhotoDialog();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String time = "" + millisUntilFinished / 1000;
            Bundle bundle = new Bundle();
            bundle.putString("timer", time);
            mStatusChangeListener.statusChange(1, bundle);
        }

    }

    /**
     * Remembers the sub-mode and sends it with the current mCameraMode, so callers must set
     * mCameraMode first.
     */
    private void setCameraMode(int subMode, int param) {
        mCameraSubMode = subMode;
        MVCameraClient.getInstance().setCameraMode(mCameraMode, subMode, param);
    }

    /**
     * One selectable sub-mode: its label toggles a container that holds a step-label row and a
     * seek bar. Seek bar position 0 is the "close" step and positions 1 to size map to the
     * parameter options. Equality and hash use only mode and sub-mode.
     */
    private final class CameraMode {

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CameraMode that = (CameraMode) o;
            if (mode != that.mode) return false;
            if (subMode != that.subMode) return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = mode;
            result = 31 * result + subMode;
            return result;
        }

        public CameraMode(int mode, int subMode, View tv, View container, int strModeResId) {
            this.mode = mode;
            this.subMode = subMode;
            this.tvMode = tv;
            this.container = container;
            this.strModeResId = strModeResId;
            // Sub-mode restored when this one is closed: 0 in video, 1 in photo.
            oriSubMode = mode == 0 ? 0 : 1;
            init();
        }

        /**
         * Does nothing unless the container is a LinearLayout. The last LinearLayout child becomes
         * the step row and the last SeekBar child the bar; both must exist, as they are used
         * without checks. Options come from the device's parameter tree for this mode and
         * sub-mode.
         */
        void init() {
            if (container instanceof LinearLayout) {
                LinearLayout ll = ((LinearLayout) container);
                int count = ((ViewGroup) container).getChildCount();
                for (int j = 0; j < count; j++) {
                    View child = ll.getChildAt(j);
                    if (child instanceof LinearLayout) {
                        llStepContainer = (LinearLayout) child;
                    } else if (child instanceof SeekBar) {
                        seekBar = (SeekBar) child;
                    }
                }

                // 参数个数计算出来
                params = MVCameraDevice.getCameraModeParameters(mode, subMode);
                final int size = params.subOptions.size();
                subModeParam = getInitParams();
                SettingTreeNode initParams = params.findSubOptionByMsgID(subModeParam);
                // Starts the bar at the default option, e.g. value 3 of 4 options gives progress
                // 75.
                seekBar.setProgress((int)initParams.value * 100 / params.subOptions.size());

                llStepContainer.removeAllViews();

                tvMode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the label toggles the container; opening can first be refused or
                        // have its param adjusted by the resolution checks below.
                        final boolean show = container.getVisibility() != View.VISIBLE;
                        if (show) {
                            // Slow action reads option UID 0: selected UIDs 0, 1, 2, 6 or 7 force
                            // param 2, and UID 3 caps a param above 4 to 2, matching the limits in
                            // onStopTrackingTouch.
                            if(subMode == 6 ){
                                SettingTreeNode resolutionSettingNode = MVCameraDevice.findOptionNodeByUID(0);
                                int resolutionSelectedUID = resolutionSettingNode.getSelectedSubOptionUID();
                                if(resolutionSelectedUID == 0||resolutionSelectedUID == 1||
                                        resolutionSelectedUID == 2||resolutionSelectedUID== 6||
                                        resolutionSelectedUID == 7) {
                                    subModeParam = 2;
                                } else if(resolutionSelectedUID == 3 && subModeParam>4){
                                    subModeParam = 2;
                                }
                            } else if (subMode == 1){
                                SettingTreeNode resolutionSettingNode = MVCameraDevice.findOptionNodeByUID(0);
                                int resolutionSelectedUID = resolutionSettingNode.getSelectedSubOptionUID();
                                if(resolutionSelectedUID == 4||resolutionSelectedUID == 5){
                                    ToastUtil.toastShow(R.string.str_nonsupport);
                                    return;
                                }
                            } else if (subMode == 5){
                                SettingTreeNode resolutionSettingNode = MVCameraDevice.findOptionNodeByUID(10);
                                int resolutionSelectedUID = resolutionSettingNode.getSelectedSubOptionUID();
                                if(resolutionSelectedUID == 3||resolutionSelectedUID == 4){
                                    ToastUtil.toastShow(R.string.str_nonsupport);
                                    return;
                                }
                            }
                            //恢复原来的值
                            SettingTreeNode initParams = params.findSubOptionByMsgID(subModeParam);
                            seekBar.setProgress((int)initParams.value * 100 / size);
                            mCurCameraMode = CameraMode.this;
                            mCameraMode = CameraMode.this.mode;
                            mCameraSubMode = CameraMode.this.subMode;
                        } else {
                            mCurCameraMode = CameraMode.this;
                            mCameraMode = CameraMode.this.mode;
                            mCameraSubMode = CameraMode.this.oriSubMode;
                        }
                        showOrHide(CameraMode.this, show);
                    }
                });

                // The first step item is "close", limited to one line at 40 dp; tapping it reverts
                // to the original sub-mode.
                View closeWrapper = View.inflate(mContext, R.layout.param_item, null);
                TextView tvClose = (TextView) closeWrapper.findViewById(R.id.param_item_text);
                tvClose.setText(R.string.close);
                tvClose.setMaxLines(1);
                tvClose.setEllipsize(TextUtils.TruncateAt.END);
                tvClose.setMaxWidth(ScreenUtils.dp2px(40));
                tvClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCameraMode = CameraMode.this.mode;
                        mCameraSubMode = CameraMode.this.oriSubMode;
                        showOrHide(CameraMode.this, false);
                    }
                });
                llStepContainer.addView(closeWrapper);

                // One equal-weight label per option follows the close item, so the row has size +
                // 1 items lined up with the bar's snap points.
                for (int i = 0; i < size; i++) {
                    View paramView = View.inflate(mContext, R.layout.param_item, null);
                    TextView mNameView = (TextView) paramView.findViewById(R.id.param_item_text);
                    SettingTreeNode treeNode = params.subOptions.get(i);
                    mNameView.setText(treeNode.name);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    paramView.setLayoutParams(lp);
                    llStepContainer.addView(paramView);
                }

                // While dragging, the thumb snaps to any point i*100/size that it comes within the
                // snap range of; with 4 options, 47 jumps to 50. Position 0 is not a snap point
                // here and is reached by rounding on release.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }
                        for (int i = 1; i <= size; i++) {
                            int snapPoint = (i) * 100 / size;
                            if (progress > snapPoint - ProgressBarSnapRange && progress < snapPoint + ProgressBarSnapRange) {
                                seekBar.setProgress(snapPoint);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mCameraMode = CameraMode.this.mode;
                        int progress = seekBar.getProgress();
                        // Rounds the release position to a step, e.g. 60 with 4 options gives
                        // 60/25 = 2.4, step 2.
                        int index = Math.round(progress / (100.0f / size));
                        // Slow action caps the step by the selected option UID 0: UIDs 0, 1, 2, 6
                        // and 7 allow step 1 at most, and UID 3 allows step 2, each with a toast.
                        if(subMode == 6 ){
                            SettingTreeNode resolutionSettingNode = MVCameraDevice.findOptionNodeByUID(0);
                            int resolutionSelectedUID = resolutionSettingNode.getSelectedSubOptionUID();
                            if(resolutionSelectedUID == 0|| resolutionSelectedUID == 1||
                                    resolutionSelectedUID == 2||resolutionSelectedUID== 6||
                                    resolutionSelectedUID == 7) {
                                if(index>1){
                                    index = 1;
                                    ToastUtil.toastShow(R.string.str_nonsupport);
                                }
                            } else if(resolutionSelectedUID == 3 && index>2){
                                index = 2;
                                ToastUtil.toastShow(R.string.str_nonsupport);
                            }
                        }
                        seekBar.setProgress(index * 100 / size);
                        // Step 0 means close: the sub-mode and param return to their defaults and
                        // showOrHide sends the original sub-mode to the camera.
                        if (index == 0) {
                            mCameraSubMode = CameraMode.this.oriSubMode;
                            subModeParam = getInitParams();
                            showOrHide(CameraMode.this, false);
                        } else {
                            mCameraSubMode = CameraMode.this.subMode;
                            // Step 1 maps to option 0, since step 0 is the close item; the
                            // option's msgID, not its index, is stored and sent.
                            subModeParam = params.subOptions.get(index - 1).msgID;
                            setCameraMode(subMode, subModeParam);
                        }
                    }
                });


            }
        }

        /**
         * SparseArray returns null for an unknown mode and SparseIntArray returns 0 for an unknown
         * sub-mode; every entry built in initView has a stored default.
         */
        int getInitParams() {
            return sInitModeParam.get(mode).get(subMode);
        }

        int mode;
        int subMode;
        View tvMode;
        View container;
        SeekBar seekBar;
        /**
         * msgID of the chosen option, which changeCameraModel and setCameraMode pass through
         * unchanged.
         */
        int subModeParam;
        int strModeResId;
        LinearLayout llStepContainer;
        SettingTreeNode params;
        int oriSubMode;
    }

    /**
     * Must be called before mode switches, countdowns or stopCounter, which all call the listener
     * directly.
     */
    public void setOnStatusChangeListener(StatusChangeListener listener) {
        this.mStatusChangeListener = listener;
    }

    /**
     * Status 0 reports a mode switch with "mode", 1 a countdown tick with "timer", and 2 a
     * countdown end with a null bundle.
     */
    public interface StatusChangeListener {
        public void statusChange(int status,Bundle bundle);
    }

    private StatusChangeListener mStatusChangeListener;
    /**
     * Half-width, in progress units out of 100, of the exclusive window around each snap point.
     */
    private static final int ProgressBarSnapRange = 5;
    private CameraMode mCurCameraMode;
}
