/*
 * Runs a camera firmware update and shows its progress on a wheel. onCreate looks for the firmware
 * file in the app's download folder, hands an UpdateHardwareTask to MVCameraUploadManager and
 * registers for camera state; if the file is missing, it shows a toast and closes. The task's
 * callback drives the screen: upload progress fills the wheel, and once the upload completes, a
 * one-second countdown of TOTAL_SECONDS ticks refills it and then closes the activity with a
 * completion toast. Upload failure or cancellation, a disconnect before the upload completes, and
 * a storage unmount each end in a failure screen offering either retry or only exit. onDestroy
 * cancels the task and timers and unregisters the listener.
 */
package module.cameraconn.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.MVCameraUploadManager;
import com.zenrinex.madv.model.MVCameraDevice;

import foundation.helper.SystemInfo;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import uikit.component.BaseActivity;
import uikit.component.ToastUtil;
import uikit.component.progressWheel.ProgressWheel;

public class CameraUpdateActivity extends BaseActivity implements View.OnClickListener, MVCameraClient.StateListener {

    public static final String VERSION_KEY = "VERSION_KEY";
    private String firmwareVersion;
    private String localFilePath;
    /**
     * Folder searched for the firmware file; onCreate appends the name that
     * SystemInfo.getLocalFWFileName returns.
     */
    private String hardwareLocalPath = AppStorageManager.getDownloadDir() + "/MadV/download/bin/";
    /**
     * Passed as the second path to every UpdateHardwareTask, both in onCreate and on retry.
     */
    private String hardwareRemotePath = "/tmp/FL0/MadvSysFW.zip";
    /**
     * Set to null whenever the task is cancelled (on disconnect, storage change or destroy); retry
     * builds a new task in that case.
     */
    private MVCameraUploadManager.UpdateHardwareTask updateHardwareTask;
    private ProgressWheel updateProgressBar;
    private TextView tipText;           //升级文版
    private TextView tip2Text;          //升级文版
    private TextView cancelButton;          //取消按钮
    private TextView confirmButton;         //确认，退出
    private LinearLayout otherBtnLayout;    //另外两个按钮的容器
    private TextView retryButton;           //重试
    private ImageView updateFailIcon;

    /**
     * Length of the post-upload countdown in ticks, one per second; each tick adds 2 percent, so
     * 50 ticks span 0 to 100 percent.
     */
    private final static int TOTAL_SECONDS = 50;
    /**
     * Reset to TOTAL_SECONDS on retry; the timer task reads it and decrements it once per tick on
     * the handler.
     */
    private int countDown = TOTAL_SECONDS;
    /**
     * One Timer serves the whole activity and is cancelled only in onDestroy, because a cancelled
     * java.util.Timer rejects any later schedule call with IllegalStateException.
     */
    private Timer mTimer = new Timer();
    private CountDownTimerTask mTimerTask;
    /**
     * Set when the upload completes and cleared on retry; once it is set, a camera disconnect no
     * longer counts as a failure.
     */
    private boolean uploadFinish = false;
    /**
     * Set only by onUpdateFailed and cleared on retry; while it is set, late onProgress calls are
     * ignored so they cannot overwrite the failure screen.
     */
    private boolean updateFail = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.camera_update);
        updateFailIcon = (ImageView) findViewById(R.id.update_fail_icon);
        updateProgressBar = (ProgressWheel) findViewById(R.id.upload_progressbar);
        updateProgressBar.setKeepScreenOn(true);
        updateProgressBar.setProgress(0);
        updateProgressBar.setText("0%");

        tipText = (TextView) findViewById(R.id.tip_text);
        tip2Text = (TextView) findViewById(R.id.tip_text_2);
        confirmButton = (TextView) findViewById(R.id.update_confirm_button);
        otherBtnLayout = (LinearLayout) findViewById(R.id.other_button_layout);
        cancelButton = (TextView) findViewById(R.id.update_cancel_button);
        retryButton = (TextView) findViewById(R.id.update_retry_button);


        updateFailIcon.setVisibility(View.GONE);
        confirmButton.setVisibility(View.GONE);
        otherBtnLayout.setVisibility(View.GONE);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        firmwareVersion = getIntent().getStringExtra(VERSION_KEY);
        String fileName = SystemInfo.getLocalFWFileName(this);
        localFilePath = hardwareLocalPath + fileName;
        File localFile = new File(localFilePath);
        // Without the file no task is created and the activity closes, but the state listener
        // below is still registered, and onDestroy removes it.
        if (localFile.exists()) {
            updateHardwareTask = new MVCameraUploadManager.UpdateHardwareTask(localFilePath, hardwareRemotePath, updateCallback);
            MVCameraUploadManager.getInstance().updateHardwareVersion(updateHardwareTask);
        } else {
            ToastUtil.toastShow(R.string.hard_update_file_not_found);
            this.finish();
        }
        MVCameraClient.getInstance().addStateListener(this);
    }

    private MVCameraUploadManager.UpdateHardwareTask.Callback updateCallback = new MVCameraUploadManager.UpdateHardwareTask.Callback() {
        @Override
        public void onCompleted() {
            // Any countdown already scheduled is cancelled first, so two tasks never decrement
            // countDown at the same time.
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            uploadFinish = true;
            tip2Text.setText(R.string.hard_update_upload_message_3);
            mTimerTask = new CountDownTimerTask();
            // The first tick comes after 100 ms, then one every second until the task or the timer
            // is cancelled.
            mTimer.scheduleAtFixedRate(mTimerTask, 100, 1000);
        }

        @Override
        public void onCancel() {
            updateProgressBar.setProgress(0);
            updateProgressBar.setText("");
            updateFailIcon.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            otherBtnLayout.setVisibility(View.VISIBLE);
            tipText.setText(R.string.hard_upload_file_fail);
            tip2Text.setVisibility(View.GONE);
        }

        @Override
        public void onUploadFailed() {
            updateProgressBar.setProgress(0);
            updateProgressBar.setText("");
            updateFailIcon.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            otherBtnLayout.setVisibility(View.VISIBLE);
            tipText.setText(R.string.hard_upload_file_fail);
            tip2Text.setVisibility(View.GONE);
        }

        @Override
        public void onUpdateFailed(int errorCode) {
            // Unlike the upload failures, an update failure offers only the confirm button, which
            // just closes the activity.
            updateFail = true;
            updateProgressBar.setProgress(0);
            updateProgressBar.setText("");
            updateFailIcon.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            otherBtnLayout.setVisibility(View.GONE);
            tipText.setText(getString(R.string.hard_update_fail));
            tip2Text.setVisibility(View.GONE);
        }

        @Override
        public void onProgress(int progress) {
            if (!updateFail) {
                // Converts a percent into degrees on the wheel; for example, 25 percent gives 360
                // × 25 / 100 = 90.
                int openAngle = (int) (360.0 * progress / 100.0);
                updateProgressBar.setProgress(openAngle);
                updateProgressBar.setText(progress + "%");
                updateFailIcon.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The confirm and cancel ids fall through to the same finish().
            case R.id.update_confirm_button://不升级，退出
            case R.id.update_cancel_button:
                finish();
                break;
            case R.id.update_retry_button:
                // STATE_CONNECTED: camera connected
                if (MVCameraClient.getInstance().getState() != MVCameraClient.STATE_CONNECTED) {
                    this.finish();
                    return;
                }
                MVCameraClient client = MVCameraClient.getInstance();
                // A disconnected camera closes the activity, while low battery (under 50 percent)
                // or recording only shows a toast and leaves the failure screen in place.
                if (client.getVoltagePercent() < 50) {
                    ToastUtil.toastShow(this, getString(R.string.hard_update_low_voltage));
                    return;
                }
                if (MVCameraClient.getInstance().isVideoShooting()){
                    ToastUtil.toastShow(this, R.string.shoot_ing_pls_wait);
                    return;
                }
                // The task is null only after a disconnect or storage change nulled it; otherwise
                // the previous task object is submitted again.
                if (updateHardwareTask == null){
                    updateHardwareTask = new MVCameraUploadManager.UpdateHardwareTask(localFilePath,
                            hardwareRemotePath, updateCallback);
                }
                // Resets all the state that the callbacks and the countdown read, so the new
                // attempt starts from zero and onProgress is no longer blocked.
                countDown = TOTAL_SECONDS;
                uploadFinish = false;
                updateFail = false;
                updateFailIcon.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);
                otherBtnLayout.setVisibility(View.GONE);
                updateProgressBar.setProgress(0);
                updateProgressBar.setText("0%");
                tipText.setText(getString(R.string.hard_update_upload_message));
                tip2Text.setVisibility(View.VISIBLE);
                tip2Text.setText(getString(R.string.hard_update_upload_message_2));
                MVCameraUploadManager.getInstance().updateHardwareVersion(updateHardwareTask);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the task, the countdown and the Timer, then unregisters from MVCameraClient; a
        // Timer that is not cancelled keeps its thread running.
        if (updateHardwareTask != null) {
            updateHardwareTask.cancel();
            updateHardwareTask = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        mTimer.cancel();

        MVCameraClient.getInstance().removeStateListener(this);
    }

    /**
     * Left empty so that back cannot leave mid-update; the screen's buttons are the only way out.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Of the StateListener callbacks, only didDisconnect and didStorageMountedStateChanged react;
     * the rest are left empty.
     */
    @Override
    public void didConnectSuccess(MVCameraDevice device) {

    }

    @Override
    public void didConnectFail(String error) {

    }

    @Override
    public void didSetWifi(boolean success, String errorMessage) {

    }

    @Override
    public void didRestartWifi(boolean success, String errorMessage) {

    }

    @Override
    public void didDisconnect(int error) {
        // After the upload has finished, a disconnect is ignored and the countdown carries on;
        // before that point, it cancels the task and shows the exit-only failure screen.
        if (!uploadFinish) {
            if (updateHardwareTask != null) {
                updateHardwareTask.cancel();
                updateHardwareTask = null;
            }

            updateProgressBar.setProgress(0);
            updateProgressBar.setText("");
            updateFailIcon.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            otherBtnLayout.setVisibility(View.GONE);
            tipText.setText(getString(R.string.hard_update_fail));
            tip2Text.setVisibility(View.GONE);
        }
    }

    @Override
    public void didVoltagePercentChanged(int percent, boolean charging) {

    }

    @Override
    public void didCameraModeChange(int error, int appMode, int cameraMode) {

    }

    @Override
    public void didSwitchCameraModeFail(String errorMessage) {

    }

    @Override
    public void didBeginShooting(int error) {

    }

    @Override
    public void didBeginShootingError(int error) {

    }

    @Override
    public void didShootingTimerTick(int tick, int errorCode) {

    }

    @Override
    public void didCountDownTimerTick(int countDown) {

    }

    @Override
    public void didEndShooting(String msg, int tick, String url) {

    }

    @Override
    public void didEndShootingError(int error) {

    }

    @Override
    public void didSDCardSlowlyWrite() {

    }

    @Override
    public void didWaitSaveVideoDone() {

    }

    @Override
    public void didClippingBegin() {

    }

    @Override
    public void didClippingTimerTick(int timingStart) {

    }

    @Override
    public void didClippingEnd(int error) {

    }

    @Override
    public void didReceiveAllSettingItems(int error) {

    }

    @Override
    public void didSettingItemChanged(int error, int state, String url) {

    }

    @Override
    public void didWorkStateChange(int state) {

    }

    @Override
    public void didUpdateStateChange(int state) {

    }

    @Override
    public void didStorageMountedStateChanged(int state) {
        // external storage missing or in unknown state
        if (state == 0 || state == -1) {
            // Unlike didDisconnect, this also stops a running countdown, and it shows the retry
            // layout instead of the exit-only one.
            if (updateHardwareTask != null) {
                updateHardwareTask.cancel();
                updateHardwareTask = null;
            }
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }

            updateProgressBar.setProgress(0);
            updateProgressBar.setText("");
            updateFailIcon.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            otherBtnLayout.setVisibility(View.VISIBLE);
            tipText.setText(R.string.hard_upload_file_fail);
            tip2Text.setVisibility(View.GONE);
        }
    }

    @Override
    public void didStorageStateChanged(int camera2AppState, int updateStatus) {

    }

    @Override
    public void didStorageTotalFreeChanged(int storageTotalGB, int storageFreeGB) {

    }

    @Override
    public void didReceiveCameraNotification(String notificationType) {

    }

    /**
     * java.util.Timer calls run() on its own background thread, so the view work is posted through
     * mHandler instead of being done here.
     */
    private class CountDownTimerTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The first tick, while countDown is still 50, hides any failure widgets and
                    // switches the tip to the setup message.
                    if (countDown == TOTAL_SECONDS) {
                        updateFailIcon.setVisibility(View.GONE);
                        confirmButton.setVisibility(View.GONE);
                        otherBtnLayout.setVisibility(View.GONE);
                        tipText.setText(getString(R.string.hard_update_setup_message));
                    } else if (countDown < 0) {
                        ToastUtil.toastShow(CameraUpdateActivity.this, getString(R.string.update_completed));
                        CameraUpdateActivity.this.finish();
                    }

                    // The percent grows by 2 per tick; for example, countDown 25 gives (50 − 25) ×
                    // 2 = 50 percent, which is 180 degrees.
                    int anglePercent = (TOTAL_SECONDS - countDown) * 2;
                    int openAngle = (int) (360.0 * anglePercent / 100.0);
                    updateProgressBar.setProgress(openAngle);
                    updateProgressBar.setText(anglePercent + "%");
                    countDown--;
                }
            });

        }
    }
}
