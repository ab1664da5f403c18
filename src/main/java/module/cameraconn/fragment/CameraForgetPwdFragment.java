/*
 * Shows a prompt whose single reconnect button restarts the camera connection flow. Clicking it
 * opens CameraConnActivity and finishes the activity hosting this fragment, so the user begins the
 * flow again instead of coming back here with Back.
 */
package module.cameraconn.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.cameraconn.activity.CameraConnActivity;

/**
 * 用于提示用户重新连接Camera的WiFi
 */
public class CameraForgetPwdFragment extends BaseConnFragment implements View.OnClickListener{

    public CameraForgetPwdFragment() {
    }

    private TextView reconnBtn;

    /**
     * The argument bundle stays empty; the only input is the attach callback, which is passed on
     * through setOnAttachCallBack.
     */
    public static CameraForgetPwdFragment newInstance(OnAttachCallBack onAttachCallBack) {
        CameraForgetPwdFragment fragment = new CameraForgetPwdFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setOnAttachCallBack(onAttachCallBack);
        return fragment;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_forget_pwd, container, false);
        reconnBtn = (TextView) rootView.findViewById(R.id.button_reconn_camera);
        reconnBtn.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_reconn_camera: {
                Activity activity = getActivity();
                // getActivity() is null once the fragment is detached, and in that case the click
                // does nothing.
                if(activity != null){
                    Intent intent = new Intent(activity, CameraConnActivity.class);
                    startActivity(intent);
                    activity.finish();
                }
                break;
            }
        }
    }
}
