/*
 * Lets the user enter a new Wi-Fi name and password for the connected camera, validates them, and
 * sends them with MVCameraClient.setCameraWifi behind a non-cancelable progress dialog. The
 * fragment listens to WiFiConnectManager from onCreate to onDestroy, and to camera state only
 * between onResume and onPause. didSetWifi and didRestartWifi report camera results. On failure
 * they clear the pending-save flag and close the dialog. When a disconnect arrives while a save is
 * pending, the fragment asks the camera to restart its Wi-Fi and swaps itself for
 * CameraReStartFragment, passing the new SSID.
 */
package module.cameraconn.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.WiFiConnectManager;
import com.zenrinex.madv.model.MVCameraDevice;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uikit.component.ClearEditText;
import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;

/**
 * 设置相机WiFi的界面
 */
public class CameraWiFiSetFragment extends BaseConnFragment implements View.OnClickListener, WiFiConnectManager.WiFiActionCallBack {

    private TextView saveSetBtn;
    private TextView showPasswordBtn;
    private ClearEditText mSSIDEditText;
    private ClearEditText mPasswordEditText;
    public static final String FRAGMENT_TAG = "Network_Setting_Fragment_Tag";
    private MyProgressDialog progressDialog;
    /**
     * Set only after setCameraWifi is sent and cleared by either failure callback, so
     * onDisconnected ignores ordinary drops and navigates only after a requested save.
     */
    private boolean mSaveRequested;

    /**
     * The arguments Bundle is empty; the attach callback is kept so it can be handed on to
     * CameraReStartFragment later.
     */
    public static CameraWiFiSetFragment newInstance(OnAttachCallBack onAttachCallBack) {
        CameraWiFiSetFragment fragment = new CameraWiFiSetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setOnAttachCallBack(onAttachCallBack);
        return fragment;
    }

    public CameraWiFiSetFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so WiFi callbacks still arrive while the
        // fragment is paused.
        WiFiConnectManager.getInstance().registerCallBack(this);
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_wifi_set, container, false);
        saveSetBtn = (TextView) rootView.findViewById(R.id.button_save_setting);
        showPasswordBtn = (TextView) rootView.findViewById(R.id.show_password);
        mSSIDEditText = (ClearEditText) rootView.findViewById(R.id.ap_ssid_edit);
        mPasswordEditText = (ClearEditText) rootView.findViewById(R.id.ap_password_edit);
        // Rejects an inserted chunk as a whole if any character is not a letter, digit, '#', '_'
        // or '-', because the pattern is anchored at both ends. For example, pasting "my net"
        // fails on the space: "" is returned, so nothing is inserted, and a toast is shown.
        // Returning null keeps the input unchanged. Deletions have an empty source and always
        // pass.
        final InputFilter inputFilter = new InputFilter() {
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9#_-]+$");

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String ret = null;
                if (!TextUtils.isEmpty(source)) {
                    Matcher matcher = pattern.matcher(source);
                    // 是否包含特殊字符
                    if (!matcher.find()) {
                        ToastUtil.toastShow(getActivity(), getString(R.string.set_wifi_name_support_tip));
                        ret = "";
                    }
                }
                return ret;
            }
        };
        // The same filter is applied to the password, so it has the same character limits as the
        // name.
        InputFilter[] inputFilters = new InputFilter[]{inputFilter};
        mSSIDEditText.setFilters(inputFilters);
        mPasswordEditText.setFilters(inputFilters);
        progressDialog = new MyProgressDialog(getActivity(), getString(R.string.please_wait));
        // The dialog cannot be dismissed by the user; only the failure callbacks or onDisconnected
        // close it.
        progressDialog.setCancelable(false);

        saveSetBtn.setOnClickListener(this);
        showPasswordBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MVCameraDevice camera = MVCameraClient.getInstance().connectingCamera();
        // Added on every resume and removed in onPause, so it is not registered twice.
        MVCameraClient.getInstance().addStateListener(this);
        if (camera != null) {
            mSSIDEditText.setText(camera.getSSID());
            // Prefills the camera's current SSID and puts the cursor at the end.
            mSSIDEditText.setSelection(mSSIDEditText.getText().length());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MVCameraClient.getInstance().removeStateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WiFiConnectManager.getInstance().unregisterCallBack(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_password:
                // The button's selected state tracks visibility: selected shows the plain
                // password, unselected masks it.
                if (!v.isSelected()) {
                    v.setSelected(true);
                    mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    v.setSelected(false);
                    mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Moves the cursor back to the end after the display mode changes.
                mPasswordEditText.setSelection(mPasswordEditText.getText().length());
                break;
            case R.id.button_save_setting:
                // Checks run in order: name present, password present, then password length from 8
                // to 20 inclusive. For example, 7 characters shows too short, and 21 shows too
                // long.
                if(TextUtils.isEmpty(mSSIDEditText.getText())) {
                    ToastUtil.toastShow(getActivity(), getString(R.string.wifi_name_can_not_null));
                    return;
                }

                if(TextUtils.isEmpty(mPasswordEditText.getText())) {
                    ToastUtil.toastShow(getActivity(), getString(R.string.wifi_password_can_not_null));
                    return;
                }

                if(mPasswordEditText.getText().length() < 8) {
                    ToastUtil.toastShow(getActivity(), getString(R.string.wifi_password_too_short));
                    return;
                }

                if(mPasswordEditText.getText().length() > 20) {
                    ToastUtil.toastShow(getActivity(), getString(R.string.wifi_password_too_long));
                    return;
                }

                MVCameraDevice currentDevice = MVCameraClient.getInstance().connectingCamera();
                // With no connected camera nothing is sent and mSaveRequested stays false, so a
                // later disconnect is ignored.
                if(currentDevice != null) {
                    // Changing Wi-Fi is refused while the camera is recording video.
                    if (MVCameraClient.getInstance().isVideoShooting()) {
                        ToastUtil.toastShow(getActivity(), getString(R.string.shoot_ing_pls_wait));
                        return;
                    }
                    MVCameraClient.getInstance().setCameraWifi(mSSIDEditText.getText().toString(), mPasswordEditText.getText().toString());
                    mSaveRequested = true;
                    progressDialog.show();
                }
                break;
        }
    }

    @Override
    public void didSetWifi(boolean success, String errMsg) {
        if(!success) {
            mSaveRequested = false;
            progressDialog.dismiss();
            ToastUtil.toastShow(getActivity(), getString(R.string.wifi_set_fail));
        } else {
            ToastUtil.toastShow(getActivity(), getString(R.string.wifi_restarting));
        }
    }

    @Override
    public void didRestartWifi(boolean success, String errMsg) {
        // Only a failure ends the pending save here; success just shows a toast.
        if(!success) {
            mSaveRequested = false;
            progressDialog.dismiss();
            ToastUtil.toastShow(getActivity(), getString(R.string.wifi_restart_fail));
        } else {
            ToastUtil.toastShow(getActivity(), getString(R.string.wifi_restart_success));
        }
    }

    /**
     * The remaining callbacks do nothing or only log; they are needed by the implemented
     * interfaces.
     */
    @Override
    public void onEnabled() {

    }

    @Override
    public void onDisabled() {

    }

    @Override
    public void onConnected(String extraInfo) {
        Log.d("WifiInfo", "onConnected CameraWiFiSetFragment");
    }

    @Override
    public void onDisconnected(String extraInfo) {
        Log.d("WifiInfo", "onDisconnected CameraWiFiSetFragment");
        // Ignores disconnects that do not follow a save request.
        if (!mSaveRequested) {
            return;
        }

        progressDialog.dismiss();
        // Unregisters before navigating so later WiFi callbacks no longer reach this fragment. The
        // SSID is read before the view is replaced.
        WiFiConnectManager.getInstance().unregisterCallBack(this);
        String wifiSSID = mSSIDEditText.getText().toString();
        MVCameraClient.getInstance().restartCameraWiFi();
        // The camera restart is requested even when the fragment is detached; only the screen
        // change is skipped.
        if (getActivity() == null) {
            return;
        }
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, CameraReStartFragment.newInstance(wifiSSID, getOnAttachCallBack()));
        fragmentTransaction.addToBackStack(FRAGMENT_TAG);
        // Allows committing after the activity has saved its state, because this runs from an
        // asynchronous callback where a plain commit could throw.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onScanResult(boolean resultsUpdated, List<ScanResult> scanResults) {
        Log.d("WifiInfo", "onScanResult CameraWiFiSetFragment");
    }

    @Override
    public void onConnectDeviceSuccess(String deviceSSID, boolean configFromOthers) {

    }

    @Override
    public void onConnectDeviceFail(String deviceSSID, boolean isAuthError, boolean isConnectOthers, boolean configFromOthers) {

    }
}
