/*
 * Shows a screen-wide confirmation saying a USB device was found but cannot be opened without an
 * SD card. Either button closes it. It also closes itself when the OTG helper reports an attach.
 * The listener that does this is added in onCreate and removed in onDestroy.
 */
package module.home.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.home.udisk.OTGHelper;
import module.home.udisk.OTGListener;
import module.home.udisk.OTGListenerAdapter;

import uikit.component.BaseActivity;

public class OTGNoSdCardActivity extends BaseActivity {
    private OTGListener mOTGListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_otg_confirm, null);
        setContentView(view);
        // setContentView has attached the root with layout params, so they can be changed here to
        // make the view as wide as the display.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);

        getViewById(R.id.tv_cancel, this);
        TextView tvOk = getViewById(R.id.tv_ok, this);
        TextView content = getViewById(R.id.tv_content);
        content.setText(R.string.find_usb_device_but_can_not_open_it_due_no_sdcard);
        tvOk.setText(R.string.ok);
        mOTGListener = new OTGListenerAdapter() {
            @Override
            public void onAttach() {
                finish();
            }
        };
        OTGHelper.getInstance().addListener(mOTGListener);
    }

    /**
     * Every exit, whether from a button or from the attach callback, goes through this method, so
     * each one gets the fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.alpha_action_in, R.anim.alpha_action_out);
    }

    @Override
    public void onClick(int id) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OTGHelper.getInstance().removeListener(mOTGListener);
    }
}
