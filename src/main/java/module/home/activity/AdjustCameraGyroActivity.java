/*
 * Runs the camera gyro calibration through MVCameraClient and reports the result. Adjust checks
 * that a camera is connected and not shooting video, then starts the calibration and shows a
 * loading dialog. onAdjusted dismisses that dialog and either finishes with a success toast or
 * offers a retry dialog that repeats the same checks. The gyro listener is removed in onPause once
 * the activity is finishing, and again in onDestroy.
 */
package module.home.activity;

import android.os.Bundle;
import android.view.View;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;

import uikit.component.BaseActivity;
import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;
import uikit.component.base.BottomTextDialog;

public class AdjustCameraGyroActivity extends BaseActivity implements MVCameraClient.AdjustCameraGyroListener {
    private MyProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_camera_gyro);
        initViews();
    }

    private void initViews() {
        getViewById(R.id.tv_cancel, this);
        getViewById(R.id.tv_adjust, this);
        // The listener lives until the activity finishes or is destroyed (see onPause and
        // onDestroy), so onAdjusted still arrives while the screen is paused.
        MVCameraClient.getInstance().addAdjustCameraGyroListener(this);
    }

    @Override
    public void onClick(int id) {
        switch (id) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_adjust:
                adjustCameraGyro();
                break;
        }
    }

    private void adjustCameraGyro() {
        // With no connected camera the screen closes and a toast says so.
        if (MVCameraClient.getInstance().connectingCamera() == null) {
            finish();
            ToastUtil.toastShow(R.string.camera_disconnect);
        } else {
            if (MVCameraClient.getInstance().isVideoShooting()) {
                ToastUtil.toastShow(R.string.shoot_ing_pls_wait);
            } else {
                MVCameraClient.getInstance().startAdjustCameraGyro();
                // A new dialog is made only when none is showing, so repeated taps do not stack
                // dialogs.
                if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
                    mLoadingDialog = new MyProgressDialog(this).show();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, the listener is removed at once rather than waiting for onDestroy.
        if (isFinishing()) {
            MVCameraClient.getInstance().removeAdjustCameraGyroListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MVCameraClient.getInstance().removeAdjustCameraGyroListener(this);
    }

    @Override
    public void onAdjusted(int result) {
        MyProgressDialog.dismiss(mLoadingDialog);
        // Result 0 counts as success; any other value shows the failure dialog, whose positive
        // button retries.
        if (result == 0) {
            finish();
            ToastUtil.toastShow(R.string.adjust_success);
        } else {
            BottomTextDialog.obtain(this).content(R.string.adjust_camera_gyro_hint)
                    .title(R.string.adjust_failed)
                    .positive(R.string.retry)
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adjustCameraGyro();
                        }
                    }).show();
        }
    }
}
