/*
 * Landscape top bar for the image player, with back, share, download, delete, VR-mode, gyro and
 * content-info controls and a more-menu panel. Taps go to an ImagePlayerOnClickListener; the
 * VR-mode button and the more menu change local state first. Three AnimUtil instances animate the
 * title bar, the more menu and the content-info panel separately, and the show, hide and is-shown
 * methods just delegate to them. Callers set visibility through switchTopBarMode,
 * updateWithFileDownloaded and the download and gyro update methods, and a later call can undo
 * what an earlier one set.
 */
package module.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.mediaplayer.ImagePlayerOnClickListener;
import module.protocol.FEED;

import uikit.component.anim.AnimUtil;
import uikit.component.progressWheel.ProgressWheel;

public class ImagePlayerLandTopView extends RelativeLayout implements View.OnClickListener {
    private ImagePlayerOnClickListener imagePlayerOnClickListener;

    private ImageView mBackBtn;
    private TextView mTitleText;
    private View mShareBtn, mDeleteBtn, mSwitchVrMode, mViewGyro, mTvContentInfo, mViewGyroPhone;
    private View mSwitcherGyro, mSwitcherGyroPhone;

    private ProgressWheel mDownloadProgress;
    private RelativeLayout mDownloadBtn;

    private FrameLayout mFlMoreMenu;
    private View mLlTitleBar;


    private AnimUtil mTitleBarAnimUtil, mMenuAnimUtil,mContentInfoAnimUtil;
    private Context mContext;

    private int mWatchModel;
    private PlayerContentInfoViewPort mContentInfoView;

    public ImagePlayerLandTopView(Context context) {
        this(context, null);
    }

    public ImagePlayerLandTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) initView();
    }

    /**
     * Every clickable control routes to onClick. The two gyro switcher images take no clicks and
     * only show on or off through their selected state.
     */
    private void initView() {
        mBackBtn = (ImageView) findViewById(R.id.back_button1);

        mTitleText = (TextView) findViewById(R.id.title_text1);

        mShareBtn = findViewById(R.id.share_button1);

        mDownloadBtn = (RelativeLayout) findViewById(R.id.download_button_layout1);
        mDownloadProgress = (ProgressWheel) findViewById(R.id.progress_bar1);

        mDeleteBtn = findViewById(R.id.delete_button1);

        findViewById(R.id.iv_more).setOnClickListener(this);
        mFlMoreMenu = (FrameLayout) findViewById(R.id.fl_more_menu);
        mMenuAnimUtil = AnimUtil.obtain(mFlMoreMenu).type(1);

        mLlTitleBar = findViewById(R.id.rl_title);
        mTitleBarAnimUtil = AnimUtil.obtain(mLlTitleBar).type(2);


        mSwitchVrMode = findViewById(R.id.iv_vr_mode);
        mSwitchVrMode.setOnClickListener(this);

        mTvContentInfo = findViewById(R.id.tv_content_info);
        mTvContentInfo.setOnClickListener(this);

        mViewGyro = findViewById(R.id.fl_gyro);
        mViewGyroPhone = findViewById(R.id.fl_gyro_phone);

        mSwitcherGyro = findViewById(R.id.iv_switcher_gyro);
        mSwitcherGyroPhone = findViewById(R.id.iv_switcher_gyro_phone);

        mContentInfoView = (PlayerContentInfoViewPort) findViewById(R.id.content_info_view);

        mContentInfoAnimUtil = AnimUtil.obtain(mContentInfoView).type(1);

        mViewGyro.setOnClickListener(this);
        mViewGyroPhone.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
    }

    /**
     * Watch model 1 shows the VR button unselected; any other value shows it selected.
     */
    public void setWatchModel(int mWatchModel) {
        this.mWatchModel = mWatchModel;

        if(mWatchModel == 1)
            mSwitchVrMode.setSelected(false);
        else
            mSwitchVrMode.setSelected(true);
    }

    /**
     * Both modes keep back, title and delete visible and hide the gyro control. Mode 2 shows
     * download and hides share and content info; mode 3 does the reverse, and other values change
     * nothing. Because the gyro control is hidden here, setGyroCorrectEnabled(true) must come
     * after this call to show it.
     */
    public void switchTopBarMode(int mode) {
        switch (mode) {
            case 2:
                mBackBtn.setVisibility(View.VISIBLE);
                mTitleText.setVisibility(View.VISIBLE);
                mShareBtn.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.VISIBLE);
                mDeleteBtn.setVisibility(View.VISIBLE);
                mViewGyro.setVisibility(View.GONE);
                mTvContentInfo.setVisibility(View.GONE);
                break;
            case 3:
                mBackBtn.setVisibility(View.VISIBLE);
                mTitleText.setVisibility(View.VISIBLE);
                mShareBtn.setVisibility(View.VISIBLE);
                mDownloadBtn.setVisibility(View.GONE);
                mDeleteBtn.setVisibility(View.VISIBLE);
                mViewGyro.setVisibility(View.GONE);
                mTvContentInfo.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Share appears only for downloaded files. The download button is hidden once the file is
     * downloaded, but passing false does not show it again.
     */
    public void updateWithFileDownloaded(boolean downloaded) {
        mShareBtn.setVisibility(downloaded ? View.VISIBLE : View.GONE);

        if(downloaded) {
            mDownloadBtn.setVisibility(View.GONE);
        }
    }

    public void setTitleText(String title) {
        mTitleText.setText(title);
    }

    /**
     * Status 1 or 2 shows both the progress wheel and the download button; status 4 hides both;
     * any other status hides the wheel but keeps the button.
     */
    public void updateDownloadStatus(int status) {
        if(status == 2
                || status == 1) {
            mDownloadProgress.setVisibility(View.VISIBLE);
            mDownloadBtn.setVisibility(View.VISIBLE);
        } else {
            mDownloadProgress.setVisibility(View.GONE);
            if(status == 4) {
                mDownloadBtn.setVisibility(View.GONE);
            } else {
                mDownloadBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateDownloadProgress(int progress) {
        mDownloadProgress.setProgress(progress);

        // Below 360 the wheel is forced visible; at 360 or more its visibility is left as is, so
        // hiding it is up to updateDownloadStatus.
        if (progress < 360)
            mDownloadProgress.setVisibility(View.VISIBLE);
    }

    public void updateExportStatus(boolean model) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button1:
                if (imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onBackClick(v);
                break;
            case R.id.share_button1:
                if(imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onShareClick(v);
                break;
            // Only forwards the tap; the download status and progress methods change how the
            // button looks.
            case R.id.download_button_layout1:

                if(imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onDownloadClick(v);

                break;
            case R.id.iv_more:
                // Status 0 hides the menu and reports false; status 2 shows it and reports true.
                // Any other AnimUtil status is ignored, so a tap then does nothing.
                if (mMenuAnimUtil.getCurrentStatus() == 0) {
                    hideMoreMenu();
                    if(imagePlayerOnClickListener != null)
                        imagePlayerOnClickListener.onMoreClick(false);
                } else if(mMenuAnimUtil.getCurrentStatus() == 2){
                    showMoreMenu();
                    if(imagePlayerOnClickListener != null)
                        imagePlayerOnClickListener.onMoreClick(true);
                }

                break;
            case R.id.fl_gyro:
                if(imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onGyroAdjustClick();
                break;

            case R.id.fl_gyro_phone:
                if(imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onGyroPhoneClick();
                break;
            case R.id.iv_vr_mode:
                // Toggles between 1 and 2; any value other than 1, such as 0, becomes 1. The
                // listener gets the new model, e.g. a tap in model 1 reports 2.
                setWatchModel(mWatchModel == 1 ? 2 : 1);
                if (imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onWholeSplitClick(v, mWatchModel);
                break;

            case R.id.tv_content_info:
                if(imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onContentInfoClick();
                break;

            case R.id.delete_button1:
                if(imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onDeleteClick(v);
                break;
        }
    }

    public boolean isMoreMenuShow() {
        return mMenuAnimUtil.isShowOrGoingToShow();
    }

    public boolean isMoreMenuHide() {
        return mMenuAnimUtil.isHideOrGoingToHide();
    }

    public boolean isContentInfoShow() {
        return mContentInfoAnimUtil.isShowOrGoingToShow();
    }

    public boolean isContentInfoHide() {
        return mContentInfoAnimUtil.isHideOrGoingToHide();
    }

    public boolean hideMoreMenu() {
        return mMenuAnimUtil.hide();
    }

    public boolean showMoreMenu() {
        return mMenuAnimUtil.show();
    }

    public boolean hideMoreMenu(int duration) {
        return mMenuAnimUtil.hide(duration,null);
    }

    public boolean showMoreMenu(int duration) {
        return mMenuAnimUtil.show(duration,null);
    }

    /**
     * The whole top view is made visible first, so the animation shows even if this view was
     * hidden; hiding never resets that.
     */
    public boolean showTitleBar(int duration) {
        setVisibility(View.VISIBLE);
        return mTitleBarAnimUtil.show(duration, null);
    }

    public boolean hideTitleBar(int duration) {
        return mTitleBarAnimUtil.hide(duration, null);
    }

    public boolean isTitleBarShow() {
        return mTitleBarAnimUtil.isShowOrGoingToShow();
    }

    public boolean isTitleBarHide() {
        return mTitleBarAnimUtil.isHideOrGoingToHide();
    }

    /**
     * Like showTitleBar, this makes the whole view visible before animating the panel in.
     */
    public boolean showContentInfoView() {
        setVisibility(View.VISIBLE);
        return mContentInfoAnimUtil.show() ;
    }

    public boolean hideContentInfoView() {
        return mContentInfoAnimUtil.hide();
    }

    /**
     * Unlike the path overload, this leaves the content-info button's visibility unchanged.
     */
    public void setContentInfo(FEED feed) {
        mContentInfoView.setFeed(feed);
    }

    /**
     * Also reveals the content-info button; the panel gets index 0 along with the path.
     */
    public void setContentInfo(String localFilePath) {
        mTvContentInfo.setVisibility(View.VISIBLE);
        mContentInfoView.setLocalFilePath(0,localFilePath);
    }

    public void setGyroCorrectEnabled(boolean isEnable) {
        // A later switchTopBarMode call overwrites this, since it hides the control in both modes.
        mViewGyro.setVisibility(isEnable ? View.VISIBLE : View.GONE);
    }

    public void updateGyroStatus(boolean isOn) {
        // Only the switcher's selected state changes; the gyro control's visibility is set
        // separately.
        mSwitcherGyro.setSelected(isOn);
    }

    public void updatePhoneGyroStatus(boolean isOn) {
        mSwitcherGyroPhone.setSelected(isOn);
    }

    public void setImagePlayerOnClickListener(ImagePlayerOnClickListener imagePlayerOnClickListener) {
        this.imagePlayerOnClickListener = imagePlayerOnClickListener;
    }
}
