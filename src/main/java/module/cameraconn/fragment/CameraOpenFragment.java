/*
 * First page of the connection flow, explaining how to turn on the camera. Its start button swaps
 * in CameraNetworkFragment and hands it the same attach callback. A second text view offers a
 * purchase page, which opens in an outside app.
 */
package module.cameraconn.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrinex.madv.R;

import uikit.component.ToastUtil;
import uikit.component.Util;

/**
 * 用于提示用户如何打开相机
 */
public class CameraOpenFragment extends BaseConnFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "Start_Camera_Tag";

    private TextView startBtn;

    /**
     * The bundle is left empty; only the attach callback is handed to the new fragment.
     */
    public static CameraOpenFragment newInstance(OnAttachCallBack onAttachCallBack) {
        CameraOpenFragment fragment = new CameraOpenFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setOnAttachCallBack(onAttachCallBack);
        return fragment;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_open, container, false);
        startBtn = (TextView) rootView.findViewById(R.id.button_started);
        startBtn.setOnClickListener(this);
        TextView tvBuy = (TextView) rootView.findViewById(R.id.tv_go_to_buy);
        // The string resource holds HTML markup, so it is rendered with Html.fromHtml to show
        // styled text.
        tvBuy.setText(Html.fromHtml(getString(R.string.no_camera_go_to_buy)));
        tvBuy.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_started: {
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Using replace together with addToBackStack lets the Back key return from the
                // network page to this one.
                fragmentTransaction.replace(R.id.container, CameraNetworkFragment.newInstance(getOnAttachCallBack()));
                fragmentTransaction.addToBackStack(FRAGMENT_TAG);
                fragmentTransaction.commit();

            }
            break;
            case R.id.tv_go_to_buy:
                // When openUrl returns false, no app could open the page, and a toast reports this
                // instead.
                if(!Util.openUrl(getActivity(),"https://www.mi.com/mj-panorama-camera")){
                    ToastUtil.toastShow(R.string.no_available_app);
                }
                break;
            default:
                break;
        }
    }
}
