package module.cameraconn.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.zenrinex.madv.R;

import module.cameraconn.fragment.BaseConnFragment;
import module.cameraconn.fragment.CameraOpenFragment;

import uikit.component.BaseActivity;

/**
 * Hosts the connection wizard from its first page (how to switch the camera on). Back and the
 * close icon go one page back, and leave the screen from the first page.
 */
public class CameraConnActivity extends BaseActivity implements View.OnClickListener, BaseConnFragment.OnAttachCallBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_reconn);
        findViewById(R.id.image_close).setOnClickListener(this);

        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container, CameraOpenFragment.newInstance(this));
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_close) {
            onBackPressed();
        }
    }

    @Override
    public void onAttachFragment(BaseConnFragment baseConnFragment) {
        // Unlike the reconnect flow, no page here changes what Back does.
    }
}
