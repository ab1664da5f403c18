/*
 * Hosts the camera reconnection pages. On a fresh start, onCreate reads the camera SSID from the
 * launching Intent and places a CameraReOpenFragment built with that SSID and this activity as its
 * callback. BaseConnFragment pages report back through OnAttachCallBack, and the activity keeps
 * the last one reported as currentFragment. Back and the close icon share one rule: on a
 * CameraReStartFragment the activity closes outright; otherwise it pops the fragment back stack
 * and closes only when there was nothing left to pop.
 */
package module.cameraconn.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenrinex.madv.R;

import module.cameraconn.fragment.BaseConnFragment;
import module.cameraconn.fragment.CameraReOpenFragment;
import module.cameraconn.fragment.CameraReStartFragment;

import uikit.component.BaseActivity;

public class CameraReConnActivity extends BaseActivity implements View.OnClickListener, BaseConnFragment.OnAttachCallBack {
    private ImageView mBack;
    /**
     * Intent extra key for the SSID; if the caller puts nothing under it, getStringExtra returns
     * null and that null is what the first page receives.
     */
    public static String CAMERA_SSID="CAMERA_SSID";
    private String cameraSSID;

    private BaseConnFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_reconn);

        mBack= (ImageView) findViewById(R.id.image_close);
        mBack.setOnClickListener(this);

        Intent i=getIntent();
        cameraSSID=i.getStringExtra(CAMERA_SSID);
        FragmentManager fragmentManager= getFragmentManager();

        // When savedInstanceState is non-null, the system has already restored the previous page,
        // and a replace here would discard it and restart at the reopen step.
        if (savedInstanceState == null) {
        FragmentTransaction fragmentTransaction= fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, CameraReOpenFragment.newInstance(cameraSSID,this));
        fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The restart page ends the flow, so leaving it closes the whole activity instead of
        // returning to an earlier step.
        if(currentFragment!=null&&currentFragment instanceof CameraReStartFragment){
            finish();
        }else {
            if (!getFragmentManager().popBackStackImmediate()) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_close:if(currentFragment!=null&&currentFragment instanceof CameraReStartFragment){
                finish();
            }else {
                // This is the same rule as onBackPressed; keep the two in step when changing
                // either one.
                if (!getFragmentManager().popBackStackImmediate()) {
                    finish();
                }
            }break;
        }
    }

    /**
     * A page the system restores has lost the callback it was given, so it gets this one again.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof BaseConnFragment) {
            ((BaseConnFragment) fragment).setOnAttachCallBack(this);
        }
    }

    @Override
    public void onAttachFragment(BaseConnFragment baseConnFragment) {
        // This is the last page reported through OnAttachCallBack, and both back paths read it to
        // choose between closing and popping.
        currentFragment=baseConnFragment;
    }
}
