/*
 * Lets the user rename the connected camera's Wi-Fi network and change its password. onCreate
 * fills the name field with the current SSID minus a detected brand prefix. On confirm, onClick
 * validates the input, puts the prefix back and calls setCameraWifi behind a blocking progress
 * dialog. Camera state callbacks arrive only between onResume and onPause, while the Wi-Fi manager
 * callback lives from onCreate until onDestroy or disconnected(). A successful didSetWifi closes
 * the screen after three seconds; a failed set or restart, or a disconnect, dismisses the dialog
 * and shows a toast.
 */
package module.home.activity;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bootstrap.appContainer.AppConst;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.WiFiConnectManager;
import com.zenrinex.madv.model.MVCameraDevice;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uikit.component.BaseActivity;
import uikit.component.ClearEditText;
import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;
import uikit.component.Util;

/**
 * Desc: 相机设置 => 设置WiFi
 */
public class CameraSettingWiFiActivity extends BaseActivity implements
        View.OnClickListener,MVCameraClient.StateListener,WiFiConnectManager.WiFiActionCallBack {
    private TextView mBack, mTitle, mConfirm;
    private ClearEditText mName;
    private EditText mPassword;
    private ImageView showPasswordBtn;
    private String currentCameraSSID;
    private TextView mTvPrefix;
    /**
     * SSID prefix matched for the connected camera, or null when no camera is connected or no
     * prefix matched; refreshPrefix rewrites it.
     */
    private String mStrPrefix;

    private MyProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.camera_setting_wifi);
        mBack = (TextView) findViewById(R.id.user_top_view_cancel);
        mTitle = (TextView) findViewById(R.id.user_top_view_title);
        mConfirm = (TextView) findViewById(R.id.user_top_view_right);
        mName = (ClearEditText) findViewById(R.id.camera_setting_wifi_name);
        mPassword = (EditText) findViewById(R.id.camera_setting_wifi_password);
        showPasswordBtn = (ImageView) findViewById(R.id.show_password);

        mTvPrefix = getViewById(R.id.prefix_text);
        // Must run before the prefix label is set and before the SSID is stripped below, both of
        // which read mStrPrefix.
        refreshPrefix();
        mTvPrefix.setText(mStrPrefix);

        mTitle.setText(getString(R.string.camera_wifi_setting_title));
        mTitle.requestFocus();
        mBack.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
        showPasswordBtn.setOnClickListener(this);
        currentCameraSSID = MVCameraClient.getInstance().currentConnectingSSID();
        if (Util.isNotEmpty(currentCameraSSID)) {
            // replace removes every occurrence of the prefix, not only the leading one; with a
            // prefix "P-", the SSID "P-Cam1" shows as "Cam1".
            String cameraSSID = mStrPrefix != null ? currentCameraSSID.replace(mStrPrefix, "") : currentCameraSSID;
            mName.setText(cameraSSID);
        }
        // One content filter instance is shared by both fields. The 15-character cap on the name
        // covers only the typed part, because the prefix is added back on confirm.
        InputFilter contentInputFilter = new MyContentInputFilter();
        InputFilter lengthInputFilter = new MyLengthInputFilter(15);
        InputFilter pswdLengthInputFilter = new MyLengthInputFilter(20);
        InputFilter[] filters1 = {contentInputFilter,lengthInputFilter};
        InputFilter[] filters2 = {contentInputFilter,pswdLengthInputFilter};
        mName.setFilters(filters1);
        mPassword.setFilters(filters2);

        progressDialog = new MyProgressDialog(this, getString(R.string.please_wait));
        // The dialog is dismissed by a failed didSetWifi, a failed didRestartWifi, didDisconnect,
        // or disconnected().
        progressDialog.setCancelable(false);//用户不可手动关闭

        // Unregistered both in onDestroy and in disconnected(), so a successful change unregisters
        // twice.
        WiFiConnectManager.getInstance().registerCallBack(this);
    }

    /**
     * Resets the prefix to null, then tests the connected camera's SSID against three prefix
     * strings in a fixed order. The third prefix is checked only when AppConst.sSupportQJXJandMJXJ
     * is true. The first match wins.
     */
    private void refreshPrefix(){
        mStrPrefix = null;
        MVCameraDevice currentDevice = MVCameraClient.getInstance().connectingCamera();
        if(currentDevice != null) {
            String preMadventure = getString(R.string.camera_SSID_prefix);
            String preMijia =  getString(R.string.camera_SSID_prefix_for_mj);
            String preRt =  getString(R.string.camera_SSID_RTXJ_prefix);
            String ssid = currentDevice.getSSID();
            if (ssid.startsWith(preMadventure)){
                mStrPrefix= preMadventure;
            }else if(ssid.startsWith(preRt)) {
                mStrPrefix=preRt;
            }else if(AppConst.sSupportQJXJandMJXJ){
                if (ssid.startsWith(preMijia)){
                    mStrPrefix= preMijia;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_password:
                if(!v.isSelected()){//之前是未选中 状态，则单击后，改为选中状态
                    v.setSelected(true);
                    mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());//显示
                }else{//若是选中状态，则单击后，切换未选中状态
                    v.setSelected(false);
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());//隐藏
                }
                mPassword.setSelection(mPassword.getText().length());//无论如何都让游标在文字末端
                break;

            case R.id.user_top_view_cancel:
                finish();
                break;

            // Checks run in order: empty name, empty password, fewer than 8 characters, more than
            // 20, and a password equal to the device's current one. Each failed check shows its
            // own toast and sends nothing. Nothing happens at all when no camera is connected.
            case R.id.user_top_view_right: {
                String name = mName.getText().toString();
                String password = mPassword.getText().toString();
                MVCameraDevice currentDevice = MVCameraClient.getInstance().connectingCamera();
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.toastShow(this, getString(R.string.wifi_name_can_not_null));
                } else if (TextUtils.isEmpty(password)) {
                    ToastUtil.toastShow(this, getString(R.string.wifi_password_can_not_null));
                } else if (password.length() < 8) {
                    ToastUtil.toastShow(this, getString(R.string.wifi_password_too_short));
                } else if (password.length() > 20) {
                    ToastUtil.toastShow(this, getString(R.string.wifi_password_too_long));
                } else if (currentDevice != null) {
                    if (password.equals(currentDevice.getPassword())) {
                        ToastUtil.toastShow(this, getString(R.string.wifi_password_not_new));
                    } else {
                        // The change is refused while a video is being shot.
                        if(MVCameraClient.getInstance().isVideoShooting()){
                            ToastUtil.toastShow(this, R.string.shoot_ing_pls_wait);
                            return;
                        }
                        // The prefix is read again because the connected camera may have changed
                        // since onCreate. The request is sent only when a prefix matched, e.g.
                        // "P-" + "Cam1" sends "P-Cam1".
                        refreshPrefix();
                        if (mStrPrefix!= null){
                            name=mStrPrefix+name;
                            MVCameraClient.getInstance().setCameraWifi(name,password);
                            progressDialog.show();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering only while resumed means didSetWifi and didDisconnect are not delivered to a
        // paused screen.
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


    /**
     * Of the camera state callbacks, only didSetWifi, didRestartWifi and didDisconnect act; the
     * rest are empty.
     */
    @Override
    public void didConnectSuccess(MVCameraDevice camera) {

    }

    @Override
    public void didConnectFail(String error) {

    }

    @Override
    public void didWorkStateChange(int state) {

    }

    @Override
    public void didUpdateStateChange(int state) {

    }

    /**
     * 配置wifi结果
     * @param success
     * @param errMsg
     */
    @Override
    public void didSetWifi(boolean success, String errMsg) {
        if(!success) {
            progressDialog.dismiss();
            ToastUtil.toastShow(this, getString(R.string.wifi_set_fail));
        }else{
            ToastUtil.toastShow(this,getString(R.string.wifi_restarting));
            //发送延迟消息
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    disconnected();
                }
            }, 3000);
        }
    }

    @Override
    public void didRestartWifi(boolean success, String errMsg) {
        if(!success) {
            progressDialog.dismiss();
            ToastUtil.toastShow(this,getString(R.string.wifi_restart_fail));
        }else{
            ToastUtil.toastShow(this,getString(R.string.wifi_restart_success));
        }

    }

    @Override
    public void didDisconnect(int reason) {
        if(progressDialog != null){
            progressDialog.dismiss();
        }

        switch (reason){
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
                ToastUtil.toastShow(getApplicationContext(),getString(R.string.camera_disconnect));
                break;
        }
    }

    @Override
    public void didVoltagePercentChanged(int voltagePercent, boolean bLowPower) {
    }

    @Override
    public void didCameraModeChange(int mode, int subMode, int error) {

    }

    @Override
    public void didStorageMountedStateChanged(int mountState) {

    }


    @Override
    public void didStorageStateChanged(int storageType, int state) {

    }

    @Override
    public void didStorageTotalFreeChanged( int totalStorage,int freeStorage) {

    }

    @Override
    public void didReceiveCameraNotification(String notification) {
    }

    @Override
    public void didSwitchCameraModeFail(String errMsg) {

    }

    @Override
    public void didBeginShooting(int error) {

    }

    @Override
    public void didBeginShootingError(int error) {

    }

    @Override
    public void didShootingTimerTick(int started, int fired) {

    }

    @Override
    public void didCountDownTimerTick(int remainCountdown) {

    }

    @Override
    public void didEndShooting(String filePath, int error, String errMsg) {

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
    public void didClippingTimerTick(int left) {

    }

    @Override
    public void didClippingEnd(int error) {

    }


    @Override
    public void didReceiveAllSettingItems(int result) {

    }

    @Override
    public void didSettingItemChanged(int item, int param, String err) {

    }

    /**
     * Rejects the whole inserted chunk if any character falls outside letters, digits, '#', '_'
     * and '-'. For example, pasting "ab c" inserts nothing. The pattern is anchored at both ends,
     * so find() acts as a full match. Deletions pass because their source is empty. Returning null
     * accepts the input unchanged.
     */
    public class MyContentInputFilter implements InputFilter{
        Pattern p = Pattern.compile("^[a-zA-Z0-9#_-]+$");
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {

            CharSequence cs = null;
            if (!TextUtils.isEmpty(source)){
                Matcher matcher = p.matcher(source);
                if (!matcher.find()){
                    ToastUtil.toastShow(CameraSettingWiFiActivity.this, getString(R.string.set_wifi_name_support_tip));
                    return "";
                }
            }
            return cs;
        }

    }

    /**
     * Truncates insertions so the field never exceeds mMax characters; used with 15 for the name
     * and 20 for the password.
     */
    public class MyLengthInputFilter implements InputFilter {

        private final int mMax;

        public MyLengthInputFilter(int max) {
            mMax = max;
        }

        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {

            // keep is the room left once the replaced range is removed. For example, with max 15,
            // 14 characters present and "xyz" typed at the cursor, keep = 15 - (14 - 0) = 1, so
            // only "x" is inserted.
            int keep = mMax - (dest.length() - (dend - dstart));

            // When the field is already full, the insertion is dropped and a toast is shown.
            if (keep <= 0) {
                ToastUtil.toastShow(CameraSettingWiFiActivity.this, getString(R.string.set_wifi_name_max_tip));
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // keep becomes an end index into source, since source may begin at a nonzero
                // start.
                keep += start;
                // If the last kept char is the high half of a surrogate pair, it is dropped so no
                // broken pair is inserted. If that leaves nothing, the insertion is refused like a
                // full field.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if(keep == start) {
                        ToastUtil.toastShow(CameraSettingWiFiActivity.this, getString(R.string.set_wifi_name_max_tip));
                        return "";
                    }
                }

                return source.subSequence(start, keep);
            }
        }

        /**
         * @return the maximum length enforced by this input filter
         */
        public int getMax() {
            return mMax;
        }

    }


    @Override
    public void onEnabled() {

    }

    @Override
    public void onDisabled() {

    }

    /**
     * The Wi-Fi manager callbacks here only log.
     */
    @Override
    public void onConnected(String ssid) {
        Log.d("WifiInfo","onConnected CameraSettingWiFiActivity");
    }

    @Override
    public void onDisconnected(String ssid) {
        Log.d("WifiInfo","onDisconnected CameraSettingWiFiActivity");

    }

    /**
     * Runs from the delayed task after a successful Wi-Fi set. It dismisses the dialog only if it
     * is still showing, so an earlier dismissal by didDisconnect is harmless.
     */
    private void disconnected(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        WiFiConnectManager.getInstance().unregisterCallBack(this);
        finish();
    }

    @Override
    public void onScanResult(boolean success, List<ScanResult> ssidResults) {
        Log.d("WifiInfo","onScanResult CameraSettingWiFiActivity");

    }

    @Override
    public void onConnectDeviceSuccess(String ssid, boolean isOtherConfiged) {

    }

    @Override
    public void onConnectDeviceFail(String ssid, boolean checkPasswordChanged, boolean succConnectOthers, boolean isOtherConfiged) {

    }
}
