/*
 * Portrait top bar of the image player with a back button, a title and a share button. Taps are
 * forwarded to an ImagePlayerOnClickListener, and the whole bar is shown or hidden through an
 * AnimUtil bound to the view itself. Child views are looked up in onFinishInflate, so the other
 * methods need inflation to have finished.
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

import module.mediaplayer.ImagePlayerOnClickListener;

import uikit.component.anim.AnimUtil;

public class ImagePlayerPortTopView extends RelativeLayout implements View.OnClickListener{

    private Context mContext;
    private ImageView mBackBtn;
    private TextView mTitleText;
    private ImageView mShareBtn;
    private AnimUtil mAnimUtil;

    private ImagePlayerOnClickListener imagePlayerOnClickListener;

    public ImagePlayerPortTopView(Context context) {
        this(context,null);
    }

    public ImagePlayerPortTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            initView();
        }
    }

    private void initView() {
        mBackBtn = (ImageView)findViewById(R.id.back_button2);
        mTitleText = (TextView)findViewById(R.id.title_text2);
        mShareBtn = (ImageView)findViewById(R.id.share_button2);

        // Bound to this view rather than a child, so show and hide animate the whole bar.
        mAnimUtil= AnimUtil.obtain(this).type(2);

        mBackBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
    }

    /**
     * To avoid a motion event from passing through to opaque layer.
     *
     * @param event The motion event.
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        return true;
    }

    /**
     * Only modes 2 and 3 change anything; both show back and title, and only mode 3 shows share.
     * Any other value leaves visibility unchanged.
     */
    public void switchTopBarMode(int playerMode) {
        switch(playerMode) {
            case 2:
                mBackBtn.setVisibility(View.VISIBLE);
                mTitleText.setVisibility(View.VISIBLE);
                mShareBtn.setVisibility(View.GONE);
                break;
            case 3:
                mBackBtn.setVisibility(View.VISIBLE);
                mTitleText.setVisibility(View.VISIBLE);
                mShareBtn.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Overrides the share visibility set by switchTopBarMode, e.g. hiding it in mode 3 until the
     * file is downloaded.
     */
    public void updateWithFileDownloaded(boolean isDownloaded) {
        mShareBtn.setVisibility(isDownloaded?View.VISIBLE:View.GONE);
    }

    public void setTitleText(String title) {
        mTitleText.setText(title);
    }

    /**
     * Taps are dropped when no listener is set; other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button2:
                if (imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onBackClick(view);
                break;
            case R.id.share_button2:
                if (imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onShareClick(view);
                break;
        }
    }

    /**
     * Returns AnimUtil's result and passes the delay through with no animation listener.
     */
    public boolean show(int delayMill){
        return mAnimUtil.show(delayMill,null);
    }

    public boolean hide(int delayMill){
        return mAnimUtil.hide(delayMill,null);
    }

    public void setImagePlayerOnClickListener(ImagePlayerOnClickListener imagePlayerOnClickListener) {
        this.imagePlayerOnClickListener = imagePlayerOnClickListener;
    }
}
