/*
 * Collects a Wi-Fi password for a scanned access point, joins that network, and then connects the
 * camera client over it. The connect button checks the password and then takes one of three paths.
 * If the phone is already on that SSID, it connects the camera directly; if a camera is connected,
 * it disconnects it first; otherwise it joins the network on a background thread. Results come
 * back through two listener interfaces: WiFiConnectManager reports whether the phone joined a
 * network, and MVCameraClient reports camera connect or disconnect. The outcomes that end an
 * attempt dismiss the shared progress dialog. The Wi-Fi callback stays registered from creation to
 * destruction, while the camera listener is attached only between resume and pause.
 */
package module.cameraconn.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.common.UiThreadExecutor;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.WiFiConnectManager;
import com.zenrinex.madv.connection.WiFiConnectSecurities;
import com.zenrinex.madv.model.MVCameraDevice;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import module.home.activity.NewCameraActivity;
import module.utils.StringUtil;

import uikit.component.BaseActivity;
import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

/**
 * Implements both listener interfaces itself, so the callbacks below can read the password field
 * and the chosen scan result directly.
 */
public class CameraWifiPasswordActivity extends BaseActivity implements View.OnClickListener, MVCameraClient.StateListener, WiFiConnectManager.WiFiActionCallBack {
    /**
     * Intent extra keys: the ScanResult parcelable of the target network, and whether to prefill
     * the default password; a missing boolean reads as false.
     */
    public static final String SCAN_RESULT_KEY = "SCAN_RESULT_KEY";
    public static final String INPUT_DEFAULT_PWD_KEY = "INPUT_DEFAULT_PWD_KEY";

    private ImageView mBackBtn;
    private View mBackgroundView;
    private TextView mSSIDText;
    private EditText mPasswordEdit;
    private ImageView mShowPasswordBtn;
    private TextView mConnectBtn;
    /**
     * Network to join. When it is null, the SSID label stays empty and a valid submission only
     * turns Wi-Fi on without connecting.
     */
    private ScanResult mScanResult;
    private boolean mInputDefaultPwd;
    /**
     * Shown when a connection attempt starts and dismissed by whichever failure or success
     * callback ends that attempt.
     */
    private MyProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_wifi_password);
        mScanResult = getIntent().getParcelableExtra(SCAN_RESULT_KEY);
        mInputDefaultPwd = getIntent().getBooleanExtra(INPUT_DEFAULT_PWD_KEY, false);
        mBackgroundView = findViewById(R.id.background_view);
        mBackBtn = (ImageView) findViewById(R.id.image_close);
        mSSIDText = (TextView) findViewById(R.id.ap_ssid);
        mPasswordEdit = (EditText) findViewById(R.id.ap_password_edit);
        mShowPasswordBtn = (ImageView) findViewById(R.id.show_password);
        mConnectBtn = (TextView) findViewById(R.id.button_started);

        mBackgroundView.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mShowPasswordBtn.setOnClickListener(this);
        mConnectBtn.setOnClickListener(this);
        if (mScanResult != null) {
            mSSIDText.setText(mScanResult.SSID);
        }
        // Prefills a fixed eight-character password and shows it as plain text, with the eye
        // button marked selected so its next tap hides the text again.
        if (mInputDefaultPwd) {
            mPasswordEdit.setText("12345678");
            mShowPasswordBtn.setSelected(true);
            mPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mPasswordEdit.setSelection(mPasswordEdit.getText().length());
        }

        // Rejects any inserted text that contains a character other than ASCII letters, digits,
        // '#', '_' or '-'. Because the pattern is anchored at both ends, one bad character
        // discards the whole chunk: pasting "ab!c" inserts nothing and shows a toast, while "abc"
        // goes in unchanged.
        InputFilter inputFilter = new InputFilter() {
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9#_-]+$");

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Deletions arrive with an empty source and are always allowed; returning null
                // keeps the proposed change as it is.
                if (!TextUtils.isEmpty(source)) {
                    Matcher chineseMatcher = pattern.matcher(source);
                    if (!chineseMatcher.find()) {
                        ToastUtil.toastShow(CameraWifiPasswordActivity.this, getString(R.string.set_wifi_name_support_tip));
                        return "";
                    }
                }
                return null;
            }
        };
        InputFilter[] inputFilters = new InputFilter[]{inputFilter};
        mPasswordEdit.setFilters(inputFilters);
        progressDialog = new MyProgressDialog(this, getString(R.string.please_wait));
        // Touches outside the dialog cannot cancel it, so it stays up until a callback dismisses
        // it.
        progressDialog.setCanceledOnTouchOutside(false);
        // Registered here and removed only in onDestroy, so Wi-Fi results keep arriving while the
        // screen is paused.
        WiFiConnectManager.getInstance().registerCallBack(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Camera events are observed only while the screen is in the foreground; a connect result
        // that arrives while it is paused is not seen here.
        MVCameraClient.getInstance().addStateListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MVCameraClient.getInstance().removeStateListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WiFiConnectManager.getInstance().unregisterCallBack(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_close:
                finish();
                break;
            case R.id.show_password:
                // The button's selected state tracks whether the password is currently visible.
                if (!v.isSelected()) {
                    v.setSelected(true);
                    mPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    v.setSelected(false);
                    mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end after the transformation changes.
                mPasswordEdit.setSelection(mPasswordEdit.getText().length());
                break;
            case R.id.background_view:
                closeKeyBoard();
                break;
            case R.id.button_started:
                connectCameraDevice();
                break;
        }
    }

    /**
     * Clears focus from the password field and hides the soft keyboard bound to that field's
     * window.
     */
    public void closeKeyBoard() {
        mPasswordEdit.clearFocus();
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mPasswordEdit.getWindowToken(), 0);
    }

    /**
     * Validates before connecting: an empty password gives one message, and fewer than eight
     * characters gives another (for example "abc1234", length 7). A Wi-Fi radio that is off is
     * switched on before a path is chosen.
     */
    private void connectCameraDevice() {
        String password = mPasswordEdit.getText().toString();
        if (Util.isEmpty(password)) {
            ToastUtil.toastShow(this, getString(R.string.wifi_password_can_not_null));
        } else if (password.length() < 8) {
            ToastUtil.toastShow(this, getString(R.string.wifi_password_too_short));
        } else {
            if (!WiFiConnectManager.getInstance().isWiFiOpened()) {
                WiFiConnectManager.getInstance().openWiFi();
            }
            // From here the progress dialog stays up until a callback ends the attempt.
            if (mScanResult != null) {
                progressDialog.show();
                // The phone is already on the target network, so only the camera connection is
                // needed; its result arrives in didConnectSuccess or didConnectFail.
                if (WiFiConnectManager.getInstance().isEqualsWithCurrentWiFi(mScanResult.SSID)) {
                    MVCameraClient.getInstance().connectCamera();
                } else {
                    if (MVCameraClient.getInstance().getState() == MVCameraClient.STATE_CONNECTED) {
                        // Disconnect first; didDisconnect(4) then joins the chosen Wi-Fi
                        MVCameraClient.getInstance().disconnectCamera(4);
                    } else {
                        // There is no camera connection to tear down, so the join starts straight
                        // away.
                        connectWifiOnBackground(password);
                    }
                }
            }
        }
    }

    /**
     * Runs the join off the UI thread, deriving the security type from the scan result. A false
     * return is reported through connectWifiFail; a successful join is acted on later in
     * onConnectDeviceSuccess rather than here.
     */
    private void connectWifiOnBackground(final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("connectWifi", 0, "connectWifi") {
            @Override
            public void execute() {
                WiFiConnectSecurities.ENUM_SECURITIES_TYPE securitiesType = WiFiConnectSecurities.getScanResultSecurity(mScanResult);
                boolean ret = WiFiConnectManager.getInstance().connectWiFi(mScanResult.SSID, password, securitiesType);
                if (!ret) {
                    connectWifiFail();
                }
            }
        });
    }

    /**
     * Called from the background thread, so it posts to the UI thread before touching the dialog.
     * The prompt's positive action opens the system Wi-Fi settings so the user can join the
     * network by hand.
     */
    private void connectWifiFail() {
        UiThreadExecutor.runTask("connectWifiFail", new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                BottomTextDialog.obtain(CameraWifiPasswordActivity.this)
                        .content(R.string.connect_camera_wifi_failed)
                        .title(R.string.system_remider_text)
                        .positive(R.string.connect_failed_confirm)
                        .negative(R.string.connect_failed_cancel)
                        .positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        }, 0);
    }

    @Override
    public void didConnectSuccess(MVCameraDevice device) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Intent intent = new Intent(this, NewCameraActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void didConnectFail(String errorMessage) {

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ToastUtil.toastShow(this, getString(R.string.connect_camera_failed));
    }

    @Override
    public void didDisconnect(int cameraException) {
        if (cameraException == 4) {
            ToastUtil.toastShow(this, getString(R.string.camera_change_connect));
            String password = mPasswordEdit.getText().toString();
            connectWifiOnBackground(password);
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            switch (cameraException) {
                case 1:
                    ToastUtil.toastShow(this, getString(R.string.camera_on_connect_other));
                    break;
                case 2:
                    ToastUtil.toastShow(this, getString(R.string.camera_on_storage_state));
                    break;
                case 3:
                    ToastUtil.toastShow(this, getString(R.string.camera_on_standby_state));
                    break;
                default:
                    ToastUtil.toastShow(this, getString(R.string.camera_disconnect));
                    break;
            }
        }
    }

    /**
     * The remaining camera and Wi-Fi callbacks have no effect on this screen.
     */
    @Override
    public void didVoltagePercentChanged(int percent, boolean isCharging) {

    }

    @Override
    public void didCameraModeChange(int cameraMode, int captureMode, int resolution) {

    }

    @Override
    public void didSwitchCameraModeFail(String errMsg) {

    }

    @Override
    public void didBeginShooting(int mode) {

    }

    @Override
    public void didBeginShootingError(int error) {

    }

    @Override
    public void didShootingTimerTick(int seconds, int milliseconds) {

    }

    @Override
    public void didCountDownTimerTick(int secondsLeft) {

    }

    @Override
    public void didEndShooting(String path, int error, String errorMessage) {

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
    public void didClippingTimerTick(int secondsLeft) {

    }

    @Override
    public void didClippingEnd(int error) {

    }

    @Override
    public void didReceiveAllSettingItems(int error) {

    }

    @Override
    public void didSettingItemChanged(int paramId, int value, String message) {

    }

    @Override
    public void didWorkStateChange(int newState) {

    }

    @Override
    public void didUpdateStateChange(int firmwareUpdateState) {

    }

    @Override
    public void didStorageMountedStateChanged(int storageMountState) {

    }

    @Override
    public void didStorageStateChanged(int storageType, int storageState) {

    }

    @Override
    public void didStorageTotalFreeChanged(int storageType, int storageFree) {

    }

    @Override
    public void didReceiveCameraNotification(String notificationType) {

    }

    @Override
    public void didSetWifi(boolean success, String errorMessage) {

    }

    @Override
    public void didRestartWifi(boolean success, String errorMessage) {

    }

    @Override
    public void onEnabled() {

    }

    @Override
    public void onDisabled() {

    }

    @Override
    public void onConnected(String ssid) {

    }

    @Override
    public void onDisconnected(String error) {

    }

    @Override
    public void onScanResult(boolean success, List<ScanResult> scanResultList) {

    }

    /**
     * The chosen SSID is quoted with StringUtil.convertToQuotedString and then compared, ignoring
     * case, with the reported SSID. Only a match with the chosen network starts the camera
     * connection, whose result then arrives in didConnectSuccess or didConnectFail.
     */
    @Override
    public void onConnectDeviceSuccess(String deviceSSID, boolean configFromOthers) {
        String quotedString = StringUtil.convertToQuotedString(mScanResult.SSID);
        if (Util.isNotEmpty(deviceSSID) && deviceSSID.equalsIgnoreCase(quotedString)) {
            MVCameraClient.getInstance().connectCamera();
        }
    }

    @Override
    public void onConnectDeviceFail(String deviceSSID, boolean isAuthError, boolean isConnectOthers, boolean configFromOthers) {
        progressDialog.dismiss();
        if (isAuthError) {
            mPasswordEdit.setText("");
            ToastUtil.toastShow(this, getString(R.string.connect_camera_auth_error));
            if (configFromOthers) {
                BottomTextDialog.obtain(this).content(R.string.connect_camera_wifi_failed)
                        .title(R.string.system_remider_text)
                        .positive(R.string.connect_failed_confirm)
                        .negative(R.string.connect_failed_cancel)
                        .positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        } else if (configFromOthers) {
            BottomTextDialog.obtain(this).content(R.string.connect_camera_wifi_failed)
                    .title(R.string.system_remider_text)
                    .positive(R.string.connect_failed_confirm)
                    .negative(R.string.connect_failed_cancel)
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .show();
        } else {
            if (isConnectOthers) {
                ToastUtil.toastShow(this, getString(R.string.connect_camera_wifi_connect_others));
            } else {
                ToastUtil.toastShow(this, getString(R.string.connect_camera_wifi_failed));
            }
        }
    }
}
