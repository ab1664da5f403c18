/*
 * Asks the user to restart the camera, then reconnects once they return from the system WiFi
 * settings. The restart button sets wifiSetOpen and opens those settings. The next onStart clears
 * the flag and, if WiFi is on, shows a wait dialog and calls connectCamera. The outcome comes back
 * through the state listener registered from onStart to onStop. Success goes to
 * CameraWiFiSetFragment when the camera reports no WiFi password, and to NewCameraActivity
 * otherwise. A failed attempt moves on to CameraReNetworkFragment, which receives the SSID this
 * page was built with.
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
 * 该Fragment用于提示用户重启设备
 */
public class CameraReOpenFragment extends BaseConnFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "Restart_Camera_Tag";

    /**
     * Not shown on this page; it is only passed on to CameraReNetworkFragment when a connection
     * attempt fails.
     */
    private String cameraSSID;

    private TextView restartBtn;
    private MyProgressDialog progressDialog;

    private boolean wifiSetOpen = false;

    public static CameraReOpenFragment newInstance(String ssid, OnAttachCallBack onAttachCallBack) {
        CameraReOpenFragment fragment = new CameraReOpenFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The SSID is kept only in this field; the argument bundle stays empty.
        fragment.cameraSSID = ssid;
        fragment.setOnAttachCallBack(onAttachCallBack);
        return fragment;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_reopen, container, false);
        restartBtn = (TextView) rootView.findViewById(R.id.button_restarted);
        restartBtn.setOnClickListener(this);

        progressDialog = new MyProgressDialog(getActivity(), getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        MVCameraClient.getInstance().addStateListener(this);
        // Only a return from the settings screen opened by the restart button has the flag set.
        // Clearing it first means later starts, such as after the screen turns back on, do not
        // reconnect again.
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
        // Removing the listener here means callbacks from MVCameraClient are not received while
        // this page is stopped, for example while the settings screen is in front.
        MVCameraClient.getInstance().removeStateListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_restarted: {
                // Repeated taps before the user returns from settings are ignored while the flag
                // is still set.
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
            // Reached on any success where the device is null or has a non-empty password. The
            // hosting activity is finished after NewCameraActivity starts.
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
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A failure moves forward to the reconnect page instead of showing a toast here, and
        // addToBackStack lets Back return to this restart prompt.
        fragmentTransaction.replace(R.id.container, CameraReNetworkFragment.newInstance(cameraSSID, getOnAttachCallBack()));
        fragmentTransaction.addToBackStack(FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void didDisconnect(int cameraException) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Codes 1 to 3 each have their own message, and any other code gets the generic disconnect
        // toast.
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
