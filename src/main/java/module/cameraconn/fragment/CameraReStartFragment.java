/*
 * Asks the user to restart the camera's WiFi, naming the SSID in the tip when one is known, and
 * then reconnects after they come back from the system WiFi settings. The restart button sets
 * wifiSetOpen and opens those settings. The next onStart clears the flag and, with WiFi on, shows
 * a non-cancelable wait dialog and calls connectCamera. The result arrives through the state
 * listener, which is registered only between onStart and onStop. Success leads to
 * CameraWiFiSetFragment or NewCameraActivity, depending on whether the camera has a WiFi password.
 * Failure leads to CameraReNetworkFragment with the same SSID.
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
 * 用于提示用户重新重启Camera的WiFi
 */
public class CameraReStartFragment extends BaseConnFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "Network_Restart_Tag";

    private String wifiSSID;             // 提示文本中显示的WiFi SSID
    private TextView tipText, restartBtn;
    private MyProgressDialog progressDialog;

    private boolean wifiSetOpen = false;

    public static CameraReStartFragment newInstance(String ssid, OnAttachCallBack onAttachCallBack) {
        CameraReStartFragment fragment = new CameraReStartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // Stored only in the field, since the argument bundle is left empty; both initViews and
        // didConnectFail read it.
        fragment.wifiSSID = ssid;
        fragment.setOnAttachCallBack(onAttachCallBack);
        return fragment;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_restart, container, false);
        tipText = (TextView) rootView.findViewById(R.id.tip_text02);
        restartBtn = (TextView) rootView.findViewById(R.id.button_restart);
        restartBtn.setOnClickListener(this);
        // An empty or null SSID leaves the layout's default tip; otherwise the SSID is formatted
        // into restart_wifi_tip11.
        if (!TextUtils.isEmpty(wifiSSID)) {
            String strTip = getString(R.string.restart_wifi_tip11, wifiSSID);
            tipText.setText(strTip);
        }

        progressDialog = new MyProgressDialog(getActivity(), getString(R.string.please_wait));
        // setCancelable(false) blocks both Back and outside touches, so only a connect or
        // disconnect callback dismisses the dialog.
        progressDialog.setCancelable(false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_restart:
                // The flag keeps a second tap from launching settings again, and it tells onStart
                // to connect on return.
                if (!wifiSetOpen) {
                    wifiSetOpen = true;
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MVCameraClient.getInstance().addStateListener(this);
        // A normal start, including the first one, has the flag false and starts no connection.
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
        // This pairs with the addStateListener call in onStart, so connection callbacks reach this
        // fragment only while it is started.
        MVCameraClient.getInstance().removeStateListener(this);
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
            // Taken when the device is null or already has a password. The activity is finished
            // once NewCameraActivity starts.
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
        // The same SSID is handed on so the reconnect page can name it in its tip.
        fragmentTransaction.replace(R.id.container, CameraReNetworkFragment.newInstance(wifiSSID, getOnAttachCallBack()));
        fragmentTransaction.addToBackStack(FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    @Override
    public void didDisconnect(int cameraException) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Every code dismisses the dialog above first. Codes 1 to 3 get their own messages, and
        // any other code gets the generic disconnect toast.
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
