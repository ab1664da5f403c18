/*
 * Asks the user to join the camera's WiFi network and then connects to the camera. Clicking the
 * connect button sets wifiSetOpen and opens the system WiFi settings. When the fragment is started
 * again, onStart sees the flag, clears it and, if WiFi is on, shows a wait dialog and calls
 * connectCamera. MVCameraClient reports the outcome through the didConnect and didDisconnect
 * callbacks, which arrive only between onStart and onStop, because that is where the state
 * listener is added and removed. Success moves on to NewCameraActivity, while failures and
 * disconnects only show a toast.
 */
package module.cameraconn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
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
 * 提示用户去连接设备工作网络
 */
public class CameraNetworkFragment extends BaseConnFragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "Network_Connect_Tag";

    private TextView connectBtn;
    private MyProgressDialog progressDialog;

    /**
     * Set when the WiFi settings screen is launched and cleared in the next onStart. It marks that
     * a connect attempt is due on return, and it keeps repeated taps from opening settings twice.
     */
    private boolean wifiSetOpen = false;

    public static CameraNetworkFragment newInstance(OnAttachCallBack onAttachCallBack) {
        CameraNetworkFragment fragment = new CameraNetworkFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setOnAttachCallBack(onAttachCallBack);
        return fragment;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_network, container, false);
        connectBtn = (TextView) rootView.findViewById(R.id.button_connect);
        connectBtn.setOnClickListener(this);

        // Created once per view and not cancelled by touches outside it, so it stays up until a
        // connect callback dismisses it.
        progressDialog = new MyProgressDialog(getActivity(), getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_connect: {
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
    public void onStart() {
        super.onStart();
        // The listener is registered before the connectCamera call below, so a result delivered
        // while this fragment is started reaches it.
        MVCameraClient.getInstance().addStateListener(this);
        // On the first start the flag is false, so simply showing this page never starts a
        // connection.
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void didConnectSuccess(MVCameraDevice device) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, NewCameraActivity.class);
            startActivity(intent);

            // The transition override runs right after finish, so the slide animations replace the
            // default one for leaving this activity.
            activity.finish();
            activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    public void didConnectFail(String errorMessage) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ToastUtil.toastShow(getActivity(), getString(R.string.connect_camera_failed));
    }

    @Override
    public void didDisconnect(int cameraException) {
        // Code 4 only shows a toast and leaves the wait dialog up. Every other code dismisses the
        // dialog first and gets its message from the switch below.
        if (cameraException == 4) {
            ToastUtil.toastShow(getActivity(), getString(R.string.camera_change_connect));
        } else {
            if (progressDialog != null) {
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
}
