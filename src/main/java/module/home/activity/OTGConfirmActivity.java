/*
 * Shows a full-width prompt asking whether to open a detected USB device. Cancel closes the
 * prompt; OK closes it and starts OTGActivity. A listener registered with OTGHelper closes the
 * prompt when onAttach or onOff fires, and onDestroy removes it. finish is overridden so every
 * close uses the fade animations.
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
import uikit.component.Util;

public class OTGConfirmActivity extends BaseActivity {
    private final String TAG = "Kai@OTGConfirmActivity";

    private OTGListener mOTGListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.activity_otg_confirm, null);
        setContentView(contentView);

        // The inflated root is widened to the screen width after setContentView, so the prompt
        // spans the display.
        ViewGroup.LayoutParams cursorParams = contentView.getLayoutParams();
        cursorParams.width =getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(cursorParams);

        // The views are looked up with this activity as their click handler, and their ids reach
        // onClick(int) below.
        getViewById(R.id.tv_cancel, this);
        TextView tvOk = getViewById(R.id.tv_ok, this);
        ((TextView)getViewById(R.id.tv_content)).setText(R.string.find_usb_device_open_it_or_not);
        tvOk.setText(R.string.open);

        mOTGListener = new OTGListenerAdapter(){
            @Override
            public void onAttach() {
                finish();
            }

            @Override
            public void onOff() {
                finish();
            }
        };

        OTGHelper.getInstance().addListener(mOTGListener);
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
            // The prompt closes before OTGActivity starts, so it is not left behind in the back
            // stack.
            finish();

            Util.startActivity(this, OTGActivity.class);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        OTGHelper.getInstance().removeListener(mOTGListener);
    }
}
