/*
 * Handles a USB device attached while the app is not already in front. It checks USB permission
 * for the first mass storage device found. As the task root it either shows the open prompt, when
 * permission is already held, or at once relaunches the app for OTG. Any other launch simply
 * finishes. A listener registered with OTGHelper closes the screen on onAttach and is removed in
 * onDestroy. finish applies fade animations on every path.
 */
package module.home.activity;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bootstrap.appContainer.ElephantApp;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.zenrinex.madv.R;

import foundation.activeandroid.util.Log;

import module.home.udisk.OTGHelper;
import module.home.udisk.OTGListener;
import module.home.udisk.OTGListenerAdapter;

import uikit.component.BaseActivity;
import uikit.component.Util;

public class OTGConfirmOutOfAppActivity extends BaseActivity {
    private final String TAG = "Kai@OTGConfirmOutOfAppActivity";

    private OTGListener mOTGListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UsbMassStorageDevice[] storageDevices = UsbMassStorageDevice.getMassStorageDevices(this);
        boolean alreadyHasPermission = false;
        // Only the first storage device is checked. With no devices, alreadyHasPermission stays
        // false and the app is launched directly.
        if(Util.isNotEmpty(storageDevices)){
            UsbDevice usbDevice = storageDevices[0].getUsbDevice();
            UsbManager usbManager = (UsbManager) ElephantApp.getInstance().getSystemService(Context.USB_SERVICE);
            alreadyHasPermission = usbManager.hasPermission(usbDevice);
            Log.e(TAG, "alreadyHadPermission =-> " + alreadyHasPermission);
        }

        boolean isRoot = isTaskRoot();

        // If the activity is not the task root, it was started inside an existing task, so it
        // closes without any UI.
        if(isRoot){
            if(alreadyHasPermission){
                View contentView = getLayoutInflater().inflate(R.layout.activity_otg_confirm, null);
                setContentView(contentView);

                ViewGroup.LayoutParams cursorParams = contentView.getLayoutParams();
                cursorParams.width = getResources().getDisplayMetrics().widthPixels;
                contentView.setLayoutParams(cursorParams);

                getViewById(R.id.tv_cancel, this);
                TextView tvOk = getViewById(R.id.tv_ok, this);
                ((TextView)getViewById(R.id.tv_content)).setText(R.string.find_usb_device_open_it_or_not);
                tvOk.setText(R.string.open);
            }else{
                launchApp();
            }
        }else{
            finish();
        }

        // The listener is registered on every path, including those that have already called
        // finish, and onDestroy removes it.
        mOTGListener = new OTGListenerAdapter(){
            @Override
            public void onAttach() {
                finish();
            }
        };

        OTGHelper.getInstance().addListener(mOTGListener);
    }

    private void launchApp(){
        // The static flag is set before the launcher starts, so it is already true when
        // AppLauncherActivity runs.
        ElephantApp.sIsLaunchForOtg = true;
        Util.startActivityWithFlagNewTask(this, AppLauncherActivity.class);//launch app and auto open otg

        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.alpha_action_in, R.anim.alpha_action_out);
    }

    @Override
    public void onClick(int id) {
        if(id == R.id.tv_cancel){
            finish();
        }else if(id == R.id.tv_ok){
            // OK does not open OTGActivity directly. It relaunches the app through launchApp, like
            // the no-permission path.
            launchApp();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        OTGHelper.getInstance().removeListener(mOTGListener);
    }
}
