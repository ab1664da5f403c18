/*
 * Builds a screen with a title bar above a content area. onCreate runs a pre-layout hook, inflates
 * the layout from getLayoutResId, looks up the title bar views in initViews, then runs a post
 * hook. Subclasses supply their body through getRealContent, which setRealContent places under the
 * title bar inside the root RelativeLayout. Setting the title text, by string or by resource id,
 * also makes the title visible.
 */
package uikit.component.base;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import uikit.component.BaseActivity;

public class BaseActivityWithTitle extends BaseActivity {

    protected RelativeLayout mRootView;
    protected FrameLayout mFlTitleBar;
    protected TextView mTvTitle;
    protected ImageView mIvBack;
    protected ImageView mIvRight;
    protected TextView mTvRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPreSetContentView();
        // The layout must be inflated before initViews, because every lookup there reads views
        // from it.
        setContentView(getLayoutResId());
        initViews();
        onPostInitViews();
    }

    protected void onPreSetContentView() {
    }

    protected void onPostInitViews() {

    }

    protected void initViews() {
        initCustomStatusBar();
        mRootView = getViewById(R.id.rl_root);
        mFlTitleBar = getViewById(R.id.fl_title_bar);
        mIvBack = initBackBtn();
        mTvTitle = getViewById(R.id.tv_title);
        mIvRight = getViewById(R.id.iv_right, this);
        mTvRight = getViewById(R.id.tv_right, this);

        setRealContent();
    }

    public void setTitleText(String text) {
        // mTvTitle is null until initViews has run, and the call then does nothing.
        if (mTvTitle != null) {
            mTvTitle.setText(text);
            if (mTvTitle.getVisibility() != View.VISIBLE) {
                mTvTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setTitleText(int resId) {
        setTitleText(getString(resId));
    }

    protected int getLayoutResId() {
        return R.layout.activity_base_with_title;
    }

    protected void setRealContent() {
        View realContentView = getRealContent();
        if (realContentView != null) {
            // -1 is MATCH_PARENT for both width and height. The BELOW rule keeps the content from
            // overlapping the title bar.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.fl_title_bar);
            mRootView.addView(realContentView, layoutParams);
        }
    }

    /**
     * With the default null, nothing is added under the title bar.
     */
    protected View getRealContent() {
        return null;
    }
}
