/*
 * Shown after a failed connection. It tells the user to rejoin the camera's WiFi, naming the SSID
 * when one was given, and offers a forgotten-password page. The retry button works like the first
 * network page: it sets wifiSetOpen and opens the system WiFi settings, and the next onStart
 * clears the flag and, with WiFi on, shows the wait dialog and calls connectCamera. The result
 * arrives through the state listener held from onStart to onStop. Success with a camera that has
 * no WiFi password leads to CameraWiFiSetFragment, and any other success to NewCameraActivity.
 * Failures only show a toast and leave this page in place.
 */
package module.cameraconn.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.WiFiConnectManager;
import com.zenrinex.madv.model.MVCameraDevice;

import module.home.activity.NewCameraActivity;

import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;

/**
 * 连接失败后提示用户重新连接设备的WiFi，或进入忘记密码页面
 */
public class CameraReNetworkFragment extends BaseConnFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "Network_ReConnect";

    private String wifiSSID;             // 提示文本中显示的WiFi SSID
    private TextView tipText, forgetPwdTxt;
    private TextView renetworkBtn;
    private MyProgressDialog progressDialog;

    private boolean wifiSetOpen = false;

    /**
     * The SSID is assigned directly to the field rather than put in the empty argument bundle, and
     * initViews reads it from there.
     */
    public static CameraReNetworkFragment newInstance(String ssid, OnAttachCallBack onAttachCallBack){
        CameraReNetworkFragment fragment = new CameraReNetworkFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.wifiSSID = ssid;
        fragment.setOnAttachCallBack(onAttachCallBack);
        return fragment;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_renetwork, container, false);
        tipText = (TextView) rootView.findViewById(R.id.tip_text1);
        forgetPwdTxt = (TextView) rootView.findViewById(R.id.forget_password);
        forgetPwdTxt.setOnClickListener(this);
        renetworkBtn = (TextView) rootView.findViewById(R.id.button_renetwork);
        renetworkBtn.setOnClickListener(this);

        // With a null or empty SSID the tip keeps the layout's own text; otherwise the SSID is
        // formatted into the camera_conn_fail_tip1 string.
        if(!TextUtils.isEmpty(wifiSSID)){
            String strTip = getString(R.string.camera_conn_fail_tip1, wifiSSID);
            tipText.setText(strTip);
        }

        progressDialog = new MyProgressDialog(getActivity(), getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        MVCameraClient.getInstance().addStateListener(this);
        // The flag is true only after the retry button opened WiFi settings, so returning from
        // that screen is what triggers the connect attempt. It is cleared first so a later start
        // does not retry again.
        if (wifiSetOpen) {
            wifiSetOpen = false;
            if (WiFiConnectManager.getInstance().isWiFiOpened()) {
                if(progressDialog != null){
                    progressDialog.show();
                }
                MVCameraClient.getInstance().connectCamera();
            } else {
                ToastUtil.toastShow(getActivity(), getString(R.string.no_wifi_connect));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        MVCameraClient.getInstance().removeStateListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.forget_password:{
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The password page is pushed onto the back stack under this fragment's tag, so
                // Back returns here.
                fragmentTransaction.replace(R.id.container, CameraForgetPwdFragment.newInstance(getOnAttachCallBack()));
                fragmentTransaction.addToBackStack(FRAGMENT_TAG);
                fragmentTransaction.commit();
                break;
            }
            case R.id.button_renetwork:{
                // Taps are ignored while the flag is set, which keeps a double tap from launching
                // the settings screen twice before onStart runs.
                if (!wifiSetOpen) {
                    wifiSetOpen = true;
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
                break;
            }
        }
    }

    @Override
    public void didConnectSuccess(MVCameraDevice device) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // 如果设备的SSID没有Password，则跳转到配置页面
        if(device != null && TextUtils.isEmpty(device.getPassword())){
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, CameraWiFiSetFragment.newInstance(getOnAttachCallBack()));
            fragmentTransaction.addToBackStack(FRAGMENT_TAG);
            fragmentTransaction.commit();
        }else {
            // A null device also takes this branch, since the password check applies only to a
            // non-null device.
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, NewCameraActivity.class);
                startActivity(intent);
                activity.finish();
            }
        }
    }

    @Override
    public void didConnectFail(String errorMessage) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The failure leaves this page on screen, so the user can retry with the same button.
        ToastUtil.toastShow(getActivity(), getString(R.string.connect_camera_failed));
    }

    @Override
    public void didDisconnect(int cameraException) {
        // Every disconnect code dismisses the wait dialog here before its toast is chosen,
        // including code 4.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        switch (cameraException) {
            case 1: {
                ToastUtil.toastShow(getActivity(), getString(R.string.camera_on_connect_other));
                break;
            }
            case 2: {
                ToastUtil.toastShow(getActivity(), getString(R.string.camera_on_storage_state));
                break;
            }
            case 3: {
                ToastUtil.toastShow(getActivity(), getString(R.string.camera_on_standby_state));
                break;
            }
            default: {
                ToastUtil.toastShow(getActivity(), getString(R.string.camera_disconnect));
                break;
            }
        }
    }
}
