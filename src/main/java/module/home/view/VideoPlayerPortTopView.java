/*
 * Portrait top bar of the video player, holding back and share buttons and a title. It binds them
 * after inflation, forwards taps to a VideoPlayerOnClickListener when one is set, and animates
 * itself as a whole through one AnimUtil. The mode and download-state methods decide whether the
 * share button shows.
 */
package module.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.mediaplayer.VideoPlayerOnClickListener;

import uikit.component.anim.AnimUtil;

public class VideoPlayerPortTopView extends RelativeLayout implements View.OnClickListener {

    private ImageView mBackBtn;
    private TextView mTitleText;
    private ImageView mShareBtn;

    private VideoPlayerOnClickListener videoPlayerOnClickListener;
    private AnimUtil mAnimUtil;
    private Context mContext;

    public VideoPlayerPortTopView(Context context) {
        this(context, null);
    }

    public VideoPlayerPortTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * In the layout editor initView is skipped, which leaves the button fields and the animator
     * null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            initView();
        }
    }

    /**
     * The back and share buttons must exist in the inflated layout with these types. The animator
     * wraps this view itself, so show and hide move the whole bar.
     */
    private void initView() {
        mBackBtn = (ImageView) findViewById(R.id.back_button2);
        mTitleText = (TextView) findViewById(R.id.title_text2);
        mShareBtn = (ImageView) findViewById(R.id.share_button2);
        mBackBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);

        mAnimUtil = AnimUtil.obtain(this).type(2);
    }

    /**
     * Consuming every touch keeps taps on the bar from reaching views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Mode 2 hides the share button, mode 3 shows it; other modes leave the bar unchanged.
     */
    public void switchTopBarMode(int mode) {
        // Back and title are visible in both modes; only the share button differs.
        switch (mode) {
            case 2: // import
                mBackBtn.setVisibility(VISIBLE);
                mTitleText.setVisibility(VISIBLE);
                mShareBtn.setVisibility(GONE);
                break;
            case 3: // optional operation
                mBackBtn.setVisibility(VISIBLE);
                mTitleText.setVisibility(VISIBLE);
                mShareBtn.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }


    /**
     * Shows share only for downloaded files. This overrides whatever switchTopBarMode last set.
     */
    public void updateWithFileDownloaded(boolean downloaded) {
        mShareBtn.setVisibility(downloaded ? VISIBLE : GONE);
    }

    public void setTitleText(String titleText) {
        mTitleText.setText(titleText);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button2:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onBackClick(v);
                }
                break;
            case R.id.share_button2:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onShareClick(v);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Passes the duration to the animator with no listener and returns the animator's result
     * unchanged.
     */
    public boolean show(int duration) {
        return mAnimUtil.show(duration, null);
    }

    public boolean hide(int duration) {
        return mAnimUtil.hide(duration, null);
    }

    public void setVideoPlayerOnClickListener(VideoPlayerOnClickListener videoPlayerOnClickListener) {
        this.videoPlayerOnClickListener = videoPlayerOnClickListener;
    }

}
