/*
 * Shows the connected camera's setting list and keeps it current while the camera client reports
 * events. onCreate builds the header, registers the activity as a state listener with the
 * MVCameraClient singleton, and aligns the GPS interval and auto-download option nodes with
 * locally stored values before the list is shown. onResume creates or refills the
 * SettingOptionAdapter from MVCameraDevice.getCameraSettings(), and later callbacks for setting
 * items or storage figures redraw it. The disconnect button saves the camera's SSID in
 * mCurrentSSID before asking the client to disconnect, so that didDisconnect can drop that Wi-Fi
 * network and close the screen; the listener is removed again in onDestroy.
 */
package module.home.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.WiFiConnectManager;
import com.zenrinex.madv.model.MVCameraDevice;
import com.zenrinex.madv.model.SettingTreeNode;

import foundation.helper.SystemInfo;

import module.home.adapter.SettingOptionAdapter;
import module.utils.PermissionsManager;

import uikit.component.BaseActivity;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

/**
 * Implements StateListener to react to camera events; most callbacks are empty, and only
 * disconnect, work state, notifications, storage totals, received setting items and setting
 * changes do anything.
 */
public class CameraSettingActivity extends BaseActivity implements View.OnClickListener, MVCameraClient.StateListener{

    private ListView mListView;
    private SettingOptionAdapter mOptionAdapter;
    private ImageView mBack;
    private TextView mTitle;
    private TextView mRight;

    /**
     * Stays null until the user confirms a disconnect on this screen; didDisconnect only
     * disconnects Wi-Fi when it holds a non-empty value.
     */
    private String mCurrentSSID;//当前机器的SSID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initCustomStatusBar();
        this.setContentView(R.layout.camera_setting);

        mBack = (ImageView) findViewById(R.id.user_top_view_back);
        mTitle = (TextView) findViewById(R.id.user_top_view_title);
        mRight = (TextView) findViewById(R.id.user_top_view_right);
        mRight.setText(R.string.camera_disconnect_btn);
        mRight.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.camera_setting);
        mListView = (ListView) findViewById(R.id.camera_setting_option_list);

        mBack.setOnClickListener(this);
        mRight.setOnClickListener(this);

        // Registered here and removed in onDestroy, so callbacks can arrive before the first
        // onResume has made the adapter, which is why the handlers below check mOptionAdapter for
        // null.
        MVCameraClient.getInstance().addStateListener(this);

        //检测高级权限，如果无定位权限，更改本地存储定位开关为false,并修改相机定位选项为off
        boolean gpsLocation = PermissionsManager.getInstance().hasPermission(this.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION");

        // Without fine location permission, the stored GPS switch is forced off and
        // OPTION_GPS_INTERVAL is set to its msgID 0 sub-option. The parameter screen treats msgID 0
        // as stopping location.
        if (!gpsLocation) {
            SystemInfo.setGPSSwitcherStatus(false);
            SettingTreeNode gpsIntervalOption = MVCameraDevice.findOptionNodeByUID(MVCameraDevice.OPTION_GPS_INTERVAL);
            if (gpsIntervalOption != null) {
                // A node with no sub-options is left as it is.
                if (gpsIntervalOption.subOptions.size() > 0) {
                    gpsIntervalOption.setSelectedSubOptionByMsgID(0);
                }
            }
        }
        // sync the auto-download option with the locally stored setting
        SettingTreeNode checkImgAutoDownloadNode = MVCameraDevice.findOptionNodeByUID(MVCameraDevice.OPTION_AUTO_DOWNLOAD);
        if (checkImgAutoDownloadNode != null) {
            if (checkImgAutoDownloadNode.subOptions.size() > 0) {
                // A stored true selects the sub-option with msgID 1, false the one with msgID 0,
                // so the list opens showing the local value.
                checkImgAutoDownloadNode.setSelectedSubOptionByMsgID(SystemInfo.willAutoDownloadWhileCheckingImage() ? 1 : 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is created on the first resume only; later resumes hand it the settings list
        // again so values changed on the parameter screen appear on return.
        if (mOptionAdapter == null) {
            mOptionAdapter = new SettingOptionAdapter(this, MVCameraDevice.getCameraSettings());
            mListView.setAdapter(mOptionAdapter);
        } else {
            mOptionAdapter.setData(MVCameraDevice.getCameraSettings());
        }
        // Work state 1 shows the standby message and 2 the storage message; any other state shows
        // nothing. didWorkStateChange repeats this mapping for changes while the screen is open.
        switch (MVCameraClient.getInstance().getWorkState()) {
            case 1:
                ToastUtil.toastShow(R.string.camera_on_standby_state);
                break;
            case 2:
                ToastUtil.toastShow(R.string.camera_on_storage_state);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MVCameraClient.getInstance().removeStateListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_top_view_back:
                this.finish();
                break;

            case R.id.user_top_view_right:
                // The disconnect needs confirmation; only the positive action is wired.
                BottomTextDialog.obtain(this).content(R.string.are_u_sure_disconnect_device).title(R.string.system_remider_text)
                        .positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // When no camera is connecting nothing happens, and mCurrentSSID
                                // keeps whatever value it had before.
                                MVCameraDevice connecting = MVCameraClient.getInstance().connectingCamera();
                                if (connecting != null) {
                                    mCurrentSSID = connecting.getSSID();
                                    MVCameraClient.getInstance().disconnectCamera();
                                }
                            }
                        }).show();
                break;
        }
    }

    @Override
    public void didConnectSuccess(MVCameraDevice device) {

    }

    @Override
    public void didConnectFail(String errorMessage) {

    }

    @Override
    public void didSetWifi(boolean success, String errMsg) {

    }

    @Override
    public void didRestartWifi(boolean success, String errMsg) {

    }

    @Override
    public void didDisconnect(int cameraException) {
        // Codes 1, 2 and 3 each pick a specific message string; any other code, including 0, gets
        // the generic disconnect message.
        switch (cameraException) {
            case 1:
                ToastUtil.toastShow(R.string.camera_on_connect_other);
                break;
            case 2:
                ToastUtil.toastShow(R.string.camera_on_storage_state);
                break;
            case 3:
                ToastUtil.toastShow(R.string.camera_on_standby_state);
                break;
            default:
                ToastUtil.toastShow(R.string.camera_on_disconnect);
                break;
        }
        // The SSID is only known when the disconnect was started from this screen, so only then is
        // that Wi-Fi network dropped.
        if (Util.isNotEmpty(mCurrentSSID)) {
            WiFiConnectManager.getInstance().disconnectWP2WiFi(mCurrentSSID);
        }
        // The screen closes after every disconnect, whatever the code.
        this.finish();
    }

    @Override
    public void didUpdateStateChange(int updateState) {

    }

    @Override
    public void didWorkStateChange(int workState) {
        switch (workState) {
            case 1:
                ToastUtil.toastShow(R.string.camera_on_standby_state);
                break;
            case 2:
                ToastUtil.toastShow(R.string.camera_on_storage_state);
                break;
            default:
                break;
        }
    }

    @Override
    public void didStorageMountedStateChanged(int mountState) {

    }

    @Override
    public void didStorageStateChanged(int oldState, int newState) {

    }

    @Override
    public void didStorageTotalFreeChanged(int total, int free) {
        if (mOptionAdapter != null) {
            mOptionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void didReceiveCameraNotification(String text) {
        // The raw camera text is passed through readableNotificationString before being toasted
        // with the application context.
        String tip = readableNotificationString(text);
        ToastUtil.toastShow(this.getApplicationContext(), tip);
    }

    @Override
    public void didVoltagePercentChanged(int percent, boolean isCharging) {

    }

    @Override
    public void didCameraModeChange(int mode, int subMode, int intervalTime) {

    }

    @Override
    public void didSwitchCameraModeFail(String errMsg) {

    }

    @Override
    public void didBeginShooting(int errorCode) {

    }

    @Override
    public void didBeginShootingError(int errorCode) {

    }

    @Override
    public void didShootingTimerTick(int captureCount, int recordingTime) {

    }

    @Override
    public void didCountDownTimerTick(int timingStart) {

    }

    @Override
    public void didEndShooting(String filePath, int errorCode, String message) {

    }

    @Override
    public void didEndShootingError(int errorCode) {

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
    public void didClippingTimerTick(int recordingTime) {

    }

    @Override
    public void didClippingEnd(int errorCode) {

    }

    @Override
    public void didReceiveAllSettingItems(int errorCode) {
        // Null until the first onResume, in which case the event is ignored and the list is built
        // from current settings on resume.
        if (mOptionAdapter != null) {
            mOptionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void didSettingItemChanged(int optionUID, int paramUID, String error) {
        if (mOptionAdapter != null) {
            mOptionAdapter.notifyDataSetChanged();
        }
    }

}
