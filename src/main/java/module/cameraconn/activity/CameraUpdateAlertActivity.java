/*
 * Asks the user whether to install a camera firmware update, showing the version passed under
 * VERSION_KEY. Confirming checks that the camera is connected, charged to at least 50 percent and
 * not recording, then opens CameraUpdateActivity with the same version and closes this page. Back,
 * the return button and the cancel button all open a confirmation dialog. Its positive button
 * records the current time as the latest cancelled update and closes the page.
 */
package module.cameraconn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;

import foundation.helper.SystemInfo;

import java.util.Date;

import uikit.component.BaseActivity;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

public class CameraUpdateAlertActivity extends BaseActivity {
    /**
     * Holds the same key string as CameraUpdateActivity.VERSION_KEY, so the extra put under this
     * constant is the one that activity reads.
     */
    public static final String VERSION_KEY = "VERSION_KEY";
    private String firmwareVersion;
    private TextView mUpdateMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.camera_update_alert);
        getViewById(R.id.return_btn,this);
        getViewById(R.id.update_cancel_button,this);
        getViewById(R.id.update_confirm_button,this);
        mUpdateMessage= (TextView) getViewById(R.id.message_text);
        firmwareVersion = getIntent().getStringExtra(VERSION_KEY);
        // If the Intent carries no version, the layout's default message stays.
        if(Util.isNotEmpty(firmwareVersion)){
            mUpdateMessage.setText(getString(R.string.hard_update_content,firmwareVersion));
        }
    }

    private void confirmCancelUpdate() {
        BottomTextDialog.obtain(this)
                .content(R.string.update_cancel_confirm)
                .title(R.string.system_remider_text)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the time of the cancel; confirming an update clears it by passing
                        // null.
                        SystemInfo.setLatestCancelUpdateTime(CameraUpdateAlertActivity.this,new Date());
                        finish();
                    }
                }).show();
    }

    @Override
    public void onClick(int id) {
        switch (id){
            case R.id.return_btn://不升级，退出
                confirmCancelUpdate();
                break;
            case R.id.update_confirm_button:
                // STATE_CONNECTED: camera connected
                if (MVCameraClient.getInstance().getState() != MVCameraClient.STATE_CONNECTED){
                    ToastUtil.toastShow(this, getString(R.string.connection_disconnected));
                    finish();
                    return;
                }
                // Cleared before the battery and recording checks, so it stays cleared even if one
                // of those checks then stops the update.
                SystemInfo.setLatestCancelUpdateTime(this,null);
                MVCameraClient client= MVCameraClient.getInstance();
                if (client.getVoltagePercent() < 50){
                    ToastUtil.toastShow(this, getString(R.string.hard_update_low_voltage));
                    return;
                }
                if(MVCameraClient.getInstance().isVideoShooting()){
                    ToastUtil.toastShow(this,R.string.shoot_ing_pls_wait);
                    return;
                }
                Intent updateIntent = new Intent(this,CameraUpdateActivity.class);
                updateIntent.putExtra(VERSION_KEY,firmwareVersion);
                startActivity(updateIntent);
                finish();
                overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
                break;
            // Opens the same confirmation as the return button and back.
            case R.id.update_cancel_button:
                confirmCancelUpdate();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the page without going through the dialog.
        confirmCancelUpdate();
    }
}
