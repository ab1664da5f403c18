/*
 * Shows a full-screen launch ad through AdHelper and then opens MainActivity. With no ad to show
 * it moves on at once. Otherwise it waits KEEP_DURATION, 5000 ms, unless Skip runs the same step
 * sooner. Tapping the ad opens its detail and finishes without opening MainActivity.
 */
package module.home.activity;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;

import uikit.component.AdHelper;
import uikit.component.BaseActivity;
import uikit.component.Util;

public class AdActivity extends BaseActivity {
    private int KEEP_DURATION = 5000;
    private SimpleDraweeView mSdv;
    private TextView mTvSkip;
    /**
     * Posted on mTvSkip, so removeCallbacks on that same view cancels the pending run; mTvSkip is
     * assigned only when an ad is shown.
     */
    private Runnable mGoMainActivityRunnable = new Runnable() {
        @Override
        public void run() {
            Util.startActivity(AdActivity.this, MainActivity.class);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_launch_ad);
        initViews();
    }

    private void initViews() {
        mSdv = (SimpleDraweeView) getViewById(R.id.sdv, this);
        boolean showAd = AdHelper.obtain().showAdIfNeeded(mSdv);
        if (!showAd) {
            mGoMainActivityRunnable.run();
        } else {
            mTvSkip = (TextView) getViewById(R.id.tv_skip, this);
            mTvSkip.postDelayed(mGoMainActivityRunnable, KEEP_DURATION);
        }
    }

    @Override
    public void onClick(int id) {
        if (id == R.id.tv_skip) {
            // The delayed run is removed first, so MainActivity is started only once.
            mTvSkip.removeCallbacks(mGoMainActivityRunnable);
            mTvSkip.post(mGoMainActivityRunnable);
        } else if (id == R.id.sdv) {
            AdHelper.obtain().toAdDetail(this);
            mTvSkip.removeCallbacks(mGoMainActivityRunnable);
            finish();
        }
    }

    /**
     * Left empty, so Back does not close the ad screen.
     */
    @Override
    public void onBackPressed() {
    }
}
