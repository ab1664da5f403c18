/*
 * Shows the static camera Wi-Fi settings layout and attaches no behavior to it.
 */
package module.cameraconn.activity;

import android.os.Bundle;

import com.zenrinex.madv.R;

import uikit.component.BaseActivity;

public class CameraWifiSettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_wifi_set);
    }
}
