/*
 * Builds the top bar of a landscape video player. After inflation it finds its child views and
 * sends their clicks to one VideoPlayerOnClickListener. Its setters turn buttons on or off by
 * mode, download state and export state. Three AnimUtil instances animate the title bar, the
 * content-info panel and the more-menu independently, and the show methods first make the whole
 * view visible. The VR button toggles the stored watch mode between 1 and 2 before telling the
 * listener, so the switcher's selected state matches the mode it reports.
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

import module.mediaplayer.VideoPlayerOnClickListener;
import module.protocol.FEED;

import uikit.component.anim.AnimUtil;
import uikit.component.progressWheel.ProgressWheel;

public class VideoPlayerLandTopView extends RelativeLayout implements View.OnClickListener {
    private Context mContext;

    private ImageView mBackBtn;
    private TextView mTitleText;
    private TextView mSourceText;
    private PlayerContentInfoViewPort mContentInfoView;
    private View mLlTitleBar;
    private View mShareBtn;
    private View mDeleteBtn;

    private AnimUtil mTitleBarAnimUtil;
    private AnimUtil mContentInfoAnimUtil;
    private AnimUtil mMenuAnim;

    private VideoPlayerOnClickListener videoPlayerOnClickListener;

    /**
     * Last watch mode set; 1 leaves the VR switcher unselected and any other value selects it.
     */
    private int mWatchModel;

    private RelativeLayout mDownloadBtn;
    private ProgressWheel mDownloadProgress;
    private View mTvContentInfo;
    private FrameLayout mFlMoreMenu;
    private View mSwitcherVrMode;
    private View mViewGyro;
    private View mViewGyroPhone;
    private View mSwitcherGyro;
    private View mSwitcherGyroPhone;
    private View mFlExportToPhone;
    private View mTvExportStatus;
    private View mTvExportStatusTitle;

    public VideoPlayerLandTopView(Context context) {
        this(context, null);
    }

    public VideoPlayerLandTopView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child lookups run only outside the layout editor, so every other method depends on
        // inflation having finished.
        if (!isInEditMode()) {
            initView();
        }
    }

    private void initView() {
        //顶部
        mBackBtn = (ImageView) findViewById(R.id.back_button1);
        mTitleText = (TextView) findViewById(R.id.title_text1);
        mSourceText = (TextView) findViewById(R.id.video_source_text1);
        mShareBtn = findViewById(R.id.share_button1);
        mDownloadBtn = (RelativeLayout) findViewById(R.id.download_button_layout1);
        mDownloadProgress = (ProgressWheel) findViewById(R.id.progress_bar1);
        mDeleteBtn = findViewById(R.id.delete_button1);
        // The more button is kept only as a local, since onClick tells its clicks apart by id.
        View morBtn = findViewById(R.id.iv_more);
        morBtn.setOnClickListener(this);
        mSwitcherVrMode = findViewById(R.id.iv_vr_mode);
        mSwitcherVrMode.setOnClickListener(this);
        mFlExportToPhone = findViewById(R.id.fl_export_to_phone);
        mTvExportStatus = findViewById(R.id.tv_already_import_to_phone);
        mTvExportStatusTitle = findViewById(R.id.tv_already_import_to_phone_title);
        mViewGyro = findViewById(R.id.fl_gyro);
        mViewGyroPhone = findViewById(R.id.fl_gyro_phone);
        mSwitcherGyro = findViewById(R.id.iv_switcher_gyro);
        mSwitcherGyroPhone = findViewById(R.id.iv_switcher_gyro_phone);
        mTvContentInfo = findViewById(R.id.tv_content_info);
        mTvContentInfo.setOnClickListener(this);
        mLlTitleBar = findViewById(R.id.rl_title);

        // Each AnimUtil is bound to a different child, so the title bar, content panel and
        // more-menu can be shown and hidden independently.
        mTitleBarAnimUtil = AnimUtil.obtain(mLlTitleBar)
                .type(2);

        mContentInfoView = (PlayerContentInfoViewPort) findViewById(R.id.content_info_view);
        mContentInfoAnimUtil = AnimUtil.obtain(mContentInfoView)
                .type(1);

        mFlMoreMenu = (FrameLayout) findViewById(R.id.fl_more_menu);
        mMenuAnim = AnimUtil.obtain(mFlMoreMenu)
                .type(1);


        //点击事件
        mViewGyro.setOnClickListener(this);
        mViewGyroPhone.setOnClickListener(this);
        mFlExportToPhone.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mSourceText.setOnClickListener(this);
        mShareBtn.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
    }

    public void setWatchModel(int watchModel) {
        mWatchModel = watchModel;
        // Only 1 clears the selection; 0, 2 or any other value selects the switcher.
        if (mWatchModel == 1) {
            mSwitcherVrMode.setSelected(false);
        }else{
            mSwitcherVrMode.setSelected(true);
        }
    }

    public void setGyroCorrectEnabled(boolean enabled) {
        // Only the camera gyro row is toggled; the phone gyro row keeps its visibility.
        mViewGyro.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void updateGyroStatus(boolean correctEnabled) {
        mSwitcherGyro.setSelected(correctEnabled);
    }

    public void updateExportStatus(boolean visible, boolean isExported) {
        // The container follows visible, while exactly one of the two status texts is shown
        // depending on isExported, even when the container is gone.
        mFlExportToPhone.setVisibility(visible ? VISIBLE : GONE);
        mTvExportStatus.setVisibility(isExported ? VISIBLE : GONE);
        mTvExportStatusTitle.setVisibility(!isExported ? VISIBLE : GONE);
    }

    public void updatePhoneGyroStatus(boolean correctEnabled) {
        mSwitcherGyroPhone.setSelected(correctEnabled);
    }

    public boolean isMoreMenuShow() {
        return mMenuAnim.isShowOrGoingToShow();
    }

    public boolean isMoreMenuHide(){
        return mMenuAnim.isHideOrGoingToHide();
    }

    /**
     * The no-argument forms pass a duration of 0.
     */
    public boolean hideMoreMenu() {
        return hideMoreMenu(0);
    }

    public boolean showMoreMenu() {
        return showMoreMenu(0);
    }

    /**
     * 设置内容详情
     * @param feed 内容详情
     */
    public void setContentInfo(FEED feed) {
        mContentInfoView.setFeed(feed);
    }

    public void setContentInfo(String fileName) {
        // Shows the content-info button, which switchTopBarMode may have hidden, and hands the
        // name to the panel with a fixed first argument of 1.
        mTvContentInfo.setVisibility(VISIBLE);
        mContentInfoView.setLocalFilePath(1, fileName);
    }

    public boolean hideContentInfoView() {
        // Uses AnimUtil's no-argument hide, unlike the title-bar and menu methods that take a
        // duration.
        return mContentInfoAnimUtil.hide();
    }


    /**
     * 切换顶部工具栏
     */
    public void switchTopBarMode(int mode) {
        // Mode 2 shows download and delete but hides share, export and content info. Mode 3 brings
        // share, export and content info back and hides download. Back and title are shown and
        // source is hidden in both; other modes change nothing.
        switch (mode) {
            case 2:
                mBackBtn.setVisibility(VISIBLE);
                mTitleText.setVisibility(VISIBLE);
                mSourceText.setVisibility(GONE);
                mShareBtn.setVisibility(GONE);
                mDownloadBtn.setVisibility(VISIBLE);
                mDeleteBtn.setVisibility(VISIBLE);
                mFlExportToPhone.setVisibility(GONE);
                mTvContentInfo.setVisibility(GONE);
                break;
            case 3:
                mBackBtn.setVisibility(VISIBLE);
                mTitleText.setVisibility(VISIBLE);
                mSourceText.setVisibility(GONE);
                mShareBtn.setVisibility(VISIBLE);
                mDownloadBtn.setVisibility(GONE);
                mDeleteBtn.setVisibility(VISIBLE);
                mFlExportToPhone.setVisibility(VISIBLE);
                mTvContentInfo.setVisibility(VISIBLE);
                break;
        }
    }

    public void updateWithFileDownloaded(boolean isFileModeComputer) {
        // false hides export and share but leaves the download button as it was, so this call
        // never brings it back.
        mFlExportToPhone.setVisibility(isFileModeComputer ? VISIBLE : GONE);
        mShareBtn.setVisibility(isFileModeComputer ? VISIBLE : GONE);
        if (isFileModeComputer) {
            mDownloadBtn.setVisibility(GONE);
        }
    }

    public void setTitleText(String title) {
        mTitleText.setText(title);
    }

    public void setSourceText(String source){
        mSourceText.setText(source);
    }

    /**
     * 更新下载状态
     * @param status 状态
     */
    public void updateDownloadStatus(int status) {
        // Statuses 1 and 2 show the progress wheel and the download button; every other status
        // hides the wheel. Status 4 ends with the download button hidden, and any other value
        // leaves it visible.
        switch (status) {
            case 1:
            case 2:
                mDownloadProgress.setVisibility(View.VISIBLE);
                mDownloadBtn.setVisibility(VISIBLE);
                break;
            default:
                mDownloadProgress.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(VISIBLE);
                if (status == 4) {
                    mDownloadBtn.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * 更新下载进度
     * @param progress 更新进度
     */
    public void updateDownloadProgress(int progress) {
        // The wheel's progress is always set, but only values below 360 make it visible. A value
        // of 360 or more leaves visibility alone, so a wheel hidden by updateDownloadStatus stays
        // hidden.
        mDownloadProgress.setProgress(progress);
        if (progress < 360) {
            mDownloadProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view id; each one forwards to the listener if one is set.
        switch (v.getId()) {
            case R.id.fl_gyro:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onGyroAdjustClick();
                }
                break;
            case R.id.iv_vr_mode:
                // Mode 1 switches to 2 and any other mode switches to 1; the listener gets the new
                // mode.
                setWatchModel(mWatchModel == 1 ? 2 : 1);
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onWholeSplitClick(v, mWatchModel);
                }
                break;
            case R.id.tv_content_info:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onContentInfoClick();
                }
                break;
            case R.id.back_button1:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onBackClick(v);
                }
                break;
            case R.id.share_button1:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onShareClick(v);
                }
                break;
            case R.id.download_button_layout1:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onDownloadClick(v);
                }
                break;
            case R.id.iv_more:
                // Status 0 hides the menu and reports false, and status 2 shows it and reports
                // true; any other status value does nothing, listener included.
                if (mMenuAnim.getCurrentStatus() == 0) {
                    mMenuAnim.hide();
                    if (videoPlayerOnClickListener != null) {
                        videoPlayerOnClickListener.onMoreClick(false);
                    }
                } else if (mMenuAnim.getCurrentStatus() == 2) {
                    mMenuAnim.show();
                    if (videoPlayerOnClickListener != null) {
                        videoPlayerOnClickListener.onMoreClick(true);
                    }
                }
                break;
            case R.id.fl_gyro_phone:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onGyroPhoneClick();
                }
                break;
            case R.id.delete_button1:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onDeleteClick(v);
                }
                break;
            case R.id.fl_export_to_phone:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onExportClick();
                }
                break;
            case R.id.video_source_text1:
                if (videoPlayerOnClickListener != null){
                    videoPlayerOnClickListener.onSourceClick(v);
                }
                break;
        }
    }

    public boolean hideMoreMenu(int duration) {
        return mMenuAnim.hide(duration, null);
    }

    public boolean showMoreMenu(int duration) {
        return mMenuAnim.show(duration, null);
    }

    public boolean showTitleBar(int duration) {
        // The whole view is made visible first, since a child animated into view inside a hidden
        // parent would stay unseen; the hide methods do not hide the parent again.
        setVisibility(VISIBLE);
        return mTitleBarAnimUtil.show(duration, null);
    }

    public boolean hideTitleBar(int duration) {
        return mTitleBarAnimUtil.hide(duration, null);
    }

    public boolean isTitleBarShow(){
        return mTitleBarAnimUtil.isShowOrGoingToShow();
    }

    public boolean isTitleBarHide(){
        return mTitleBarAnimUtil.isHideOrGoingToHide();
    }

    public boolean showContentInfoView() {
        // Same parent-visibility step as showTitleBar, followed by the panel's no-argument show.
        setVisibility(VISIBLE);
        return mContentInfoAnimUtil.show();
    }

    public boolean isContentInfoShow(){
        return mContentInfoAnimUtil.isShowOrGoingToShow();
    }

    public boolean isContentInfoHide(){
        return mContentInfoAnimUtil.isHideOrGoingToHide();
    }

    public void setVideoPlayerOnClickListener(VideoPlayerOnClickListener videoPlayerOnClickListener) {
        this.videoPlayerOnClickListener = videoPlayerOnClickListener;
    }
}
