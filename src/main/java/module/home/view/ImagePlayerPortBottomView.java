/*
 * Portrait bottom control bar of the image player. It binds its child views after inflation, then
 * shows or hides groups of buttons for the player mode, the download state and the render and
 * watch modes, and forwards each tap to one ImagePlayerOnClickListener. The render model and the
 * watch model are shared between the setters the host calls and the click handler, which advances
 * them itself before reporting the new value. Three AnimUtil instances animate the bar, the more
 * menu and the content-info panel, and the more-menu toggle is ignored while the bar is hidden or
 * hiding. The fields stay null until onFinishInflate has run initView.
 */
package module.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.mediaplayer.ImagePlayerOnClickListener;
import module.protocol.FEED;

import uikit.component.anim.AnimUtil;
import uikit.component.progressWheel.ProgressWheel;

public class ImagePlayerPortBottomView extends RelativeLayout implements View.OnClickListener{

    private Context mContext;
    private LinearLayout mEditLayout;
    private LinearLayout mDownloadLayout;
    private LinearLayout mPanBallLayout;
    private ImageView mEditBtn;
    private RelativeLayout mDownloadBtn;
    private ProgressWheel mDownloadProgress;
    private ImageView mImagePanBall;
    private TextView mPanBallTitle;
    private View mDeleteBtn;
    private ImageView mMoreBtn;
    private TextView mTvMore;
    private View mTvContentInfo;

    private LinearLayout mLlMoreMenu;
    private View mSwitcherGyro;
    private View mSwitcherGyroPhone;
    private View mSwitcherVrMode;
    private View mFlGyro;

    private View mLlBottomBar;
    private AnimUtil mBottomBarAnimUtil;
    private AnimUtil mAnimUtil;
    private PlayerContentInfoViewPort mContentInfoView;

    /**
     * Shared by setRenderModel and the pan-ball click handler, which steps it to the next mode
     * starting from whatever value it currently holds.
     */
    private int mRenderModel = 3;   // 渲染模式
    /**
     * Shared by setWatchModel and the VR button click, which flips it between 1 and 2.
     */
    private int mWatchModel = 1;    // 观看模式 (1: 非VR)

    /**
     * May be null; each click handler then still updates its local state but notifies no one.
     */
    private ImagePlayerOnClickListener imagePlayerOnClickListener;

    public ImagePlayerPortBottomView(Context context) {
        this(context,null);
    }

    public ImagePlayerPortBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Children exist only once inflation finishes, so the view lookups happen here rather than in
     * the constructors. In the layout editor they are skipped and every view field stays null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            initView();
        }
    }

    /**
     * Binds each child by id and registers this view as the click listener for every button
     * handled in onClick. The bottom bar and the more menu each get their own AnimUtil, which the
     * show, hide and toggle methods rely on.
     */
    private void initView() {
        mEditLayout = (LinearLayout)findViewById(R.id.edit_layout);
        mDownloadLayout = (LinearLayout)findViewById(R.id.download_layout);
        mPanBallLayout = (LinearLayout)findViewById(R.id.pan_ball_layout);
        mEditBtn = (ImageView)findViewById(R.id.edit_button2);
        mDownloadBtn = (RelativeLayout)findViewById(R.id.download_button_layout2);
        mDownloadProgress = (ProgressWheel)findViewById(R.id.progress_bar2);
        mImagePanBall = (ImageView)findViewById(R.id.image_player_pan_ball2);
        mPanBallTitle = (TextView)findViewById(R.id.image_player_pan_ball_title2);
        mMoreBtn = (ImageView)findViewById(R.id.more_button2);
        mMoreBtn.setOnClickListener(this);
        mTvMore = (TextView)findViewById(R.id.tv_more);
        mTvContentInfo = findViewById(R.id.tv_content_info);
        mTvContentInfo.setOnClickListener(this);

        mLlBottomBar = findViewById(R.id.ll_bottom_bar);
        mBottomBarAnimUtil = AnimUtil.obtain(mLlBottomBar).type(0);

        mContentInfoView = (PlayerContentInfoViewPort)findViewById(R.id.content_info_view);
        mLlMoreMenu = (LinearLayout)findViewById(R.id.ll_more_menu);
        mAnimUtil = AnimUtil.obtain(mLlMoreMenu).type(1);
        mSwitcherGyro = findViewById(R.id.iv_switcher_gyro);
        mSwitcherGyroPhone = findViewById(R.id.iv_switcher_gyro_phone);
        mSwitcherGyro.setOnClickListener(this);
        mSwitcherGyroPhone.setOnClickListener(this);
        mSwitcherVrMode = findViewById(R.id.iv_vr_mode);
        mSwitcherVrMode.setOnClickListener(this);
        // The screenshot button is only wired here and not kept in a field, since no other method
        // touches it.
        View makeScreenShot = findViewById(R.id.iv_make_screen_shot);
        makeScreenShot.setOnClickListener(this);

        mFlGyro = findViewById(R.id.fl_gyro);
        mDeleteBtn = findViewById(R.id.tv_delete);


        mEditBtn.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
        mImagePanBall.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
    }

    /**
     * To avoid a motion event from passing through to opaque layer.
     *
     * @param event The motion event.
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        // Children with click listeners still receive their taps first; only touches that reach
        // the bar itself are consumed here.
        return true;
    }

    /**
     * Only modes 2 and 3 change anything; any other value leaves visibility as it is. Mode 2 shows
     * download and hides edit and content info, and mode 3 does the reverse. Both hide the gyro
     * frame, so setGyroCorrectEnabled has to come after this call to show it again.
     */
    public void switchBottomBarMode(int playerMode) {
        switch(playerMode) {
            case 2:
                mEditLayout.setVisibility(View.GONE);
                mDownloadLayout.setVisibility(View.VISIBLE);
                mPanBallLayout.setVisibility(View.VISIBLE);
                mDeleteBtn.setVisibility(View.VISIBLE);
                mFlGyro.setVisibility(GONE);
                mTvContentInfo.setVisibility(GONE);
                break;
            case 3:
                mEditLayout.setVisibility(View.VISIBLE);
                mDownloadLayout.setVisibility(View.GONE);
                mPanBallLayout.setVisibility(View.VISIBLE);
                mDeleteBtn.setVisibility(View.VISIBLE);
                mFlGyro.setVisibility(GONE);
                mTvContentInfo.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * When downloaded, edit is shown and download hidden. When not downloaded, edit is hidden but
     * the download layout keeps whatever visibility it had, for example from
     * switchBottomBarMode(2).
     */
    public void updateWithFileDownloaded(boolean isDownloaded) {
        mEditLayout.setVisibility(isDownloaded?View.VISIBLE:View.GONE);
        if(isDownloaded) {
            mDownloadLayout.setVisibility(View.GONE);
        }
    }

    //模式(0:平面, 1:球形, 2:小行星, 3:VR模式)
    public void setRenderModel(int module) {
        // Besides the listed modes, 4 shows the same flat icon as 0 and 5 the crystal-ball icon.
        // Any other value is stored but leaves icon and title unchanged, and a later pan-ball tap
        // will not advance it.
        mRenderModel = module;
        switch (mRenderModel) {
            case 0:
            case 4:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_flat);
                mPanBallTitle.setText(R.string.madv_video_plain);
                break;
            case 1:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_pano);
                mPanBallTitle.setText(R.string.madv_video_sphere);
                break;
            case 2:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_little_planet);
                mPanBallTitle.setText(R.string.madv_video_planet);
                break;
            case 3:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_spherical);
                mPanBallTitle.setText(R.string.madv_video_stereo);
                break;
            case 5:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_crystal);
                mPanBallTitle.setText(R.string.madv_video_crystalball);
                break;
        }
    }

    /**
     * 1 -> VR按钮未选中; 其他 -> VR按钮选中
     */
    public void setWatchModel(int watchModel){
        this.mWatchModel = watchModel;
        if (mWatchModel == 1)
            mSwitcherVrMode.setSelected(false);// 关闭VR 按钮
        else
            mSwitcherVrMode.setSelected(true);
    }

    /**
     * Statuses 1 and 2 show the progress wheel and the download layout, and 4 hides the whole
     * layout. Any other status hides only the wheel and makes the download button visible without
     * changing the layout's own visibility.
     */
    public void updateDownloadStatus(int status) {
        if(status == 2 || status == 1) {
            mDownloadProgress.setVisibility(View.VISIBLE);
            mDownloadLayout.setVisibility(View.VISIBLE);
        } else {
            mDownloadProgress.setVisibility(View.GONE);
            if(status == 4) {
                mDownloadLayout.setVisibility(View.GONE);
            } else {
                mDownloadBtn.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Progress below 360 forces the wheel visible; 360 or more only updates the value and keeps
     * the wheel's current visibility.
     */
    public void updateDownloadProgress(int progress) {
        mDownloadProgress.setProgress(progress);
        if(progress < 360) {
            mDownloadProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Each case forwards to the matching listener method only when a listener is set; ids not
        // listed here are ignored.
        switch (view.getId()) {
            case R.id.edit_button2:
                if (imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onEditClick(view);
                break;
            case R.id.download_button_layout2:
                if (imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onDownloadClick(view);
                break;
            case R.id.image_player_pan_ball2:
                // Steps the render mode through a fixed cycle before notifying: 3 → 1 → 2 → 5 → 4
                // → 3, with 0 entering at 3. From the default 3, four taps give 1, 2, 5 and 4, and
                // the fifth returns to 3. A value outside 0–5 is left unchanged and still
                // reported.
                switch (mRenderModel) {
                    case 0:
                    case 4:
                        mRenderModel = 3;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_spherical);
                        mPanBallTitle.setText(R.string.madv_video_stereo);
                        break;
                    case 1:
                        mRenderModel = 2;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_little_planet);
                        mPanBallTitle.setText(R.string.madv_video_planet);
                        break;
                    case 2:
                        mRenderModel = 5;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_crystal);
                        mPanBallTitle.setText(R.string.madv_video_crystalball);
                        break;
                    case 3:
                        mRenderModel = 1;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_pano);
                        mPanBallTitle.setText(R.string.madv_video_sphere);
                        break;
                    case 5:
                        mRenderModel = 4;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_flat);
                        mPanBallTitle.setText(R.string.madv_video_plain);
                        break;
                }
                if(imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onPanBallClick(view, mRenderModel);
                break;
            case R.id.tv_delete:
                if(imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onDeleteClick(view);
                break;
            case R.id.more_button2:
                // Acts only on statuses 0 and 2, and only while the bottom bar is neither hidden
                // nor hiding. Status 0 toggles, clears the button and label selection and reports
                // false; status 2 toggles, selects them and reports true. Any other status ignores
                // the tap.
                int status = mAnimUtil.getCurrentStatus();
                if(status == 0) {
                    if(!isBottomBarHide()) {
                        mAnimUtil.toggle();
                        mMoreBtn.setSelected(false);
                        mTvMore.setSelected(false);
                        if(imagePlayerOnClickListener != null) {
                            imagePlayerOnClickListener.onMoreClick(false);
                        }
                    }
                } else if(status == 2) {
                    if(!isBottomBarHide()) {
                        mAnimUtil.toggle();
                        mMoreBtn.setSelected(true);
                        mTvMore.setSelected(true);
                        if(imagePlayerOnClickListener != null) {
                            imagePlayerOnClickListener.onMoreClick(true);
                        }
                    }
                }
                break;
            case R.id.iv_switcher_gyro:
                if (imagePlayerOnClickListener != null){
                    imagePlayerOnClickListener.onGyroAdjustClick();
                }
                break;
            case R.id.iv_switcher_gyro_phone:
                if (imagePlayerOnClickListener != null){
                    imagePlayerOnClickListener.onGyroPhoneClick();
                }
                break;
            case R.id.iv_vr_mode:
                // The watch model flips: 1 becomes 2 and any other value becomes 1. setWatchModel
                // runs first, so the listener receives the new value and the button's selection
                // already matches it.
                int tmp;
                if (mWatchModel != 1)
                    tmp = 1;
                else
                    tmp = 2;
                setWatchModel(tmp);
                if (imagePlayerOnClickListener != null){
                    imagePlayerOnClickListener.onWholeSplitClick(view,mWatchModel);
                }

                break;
            case R.id.iv_make_screen_shot:
                if (imagePlayerOnClickListener != null){
                    imagePlayerOnClickListener.onScreenShotClick();
                }
                break;
            case R.id.tv_content_info:
                if (imagePlayerOnClickListener != null){
                    imagePlayerOnClickListener.onContentInfoClick();
                }
                break;
        }
    }

    /**
     * Has to follow switchBottomBarMode, which hides the gyro frame in both of its modes;
     * otherwise that call hides the frame again.
     */
    public void setGyroCorrectEnabled(boolean enabled){
        mFlGyro.setVisibility(enabled? VISIBLE : GONE);
    }

    public void updateGyroStatus(boolean status){
        mSwitcherGyro.setSelected(status);
    }

    public void updateExportStatus(boolean status){
    }

    public void updatePhoneGyroStatus(boolean status){
        mSwitcherGyroPhone.setSelected(status);
    }

    /**
     * more菜单 是否在 显示 或者 显示过程中
     * @return
     */
    public boolean isMoreMenuShow(){
        return mAnimUtil.isShowOrGoingToShow();
    }

    /**
     * more菜单 是否在 隐藏 或者 隐藏过程中
     * @return
     */
    public boolean isMoreMenuHide(){
        return mAnimUtil.isHideOrGoingToHide();
    }

    public void setContentInfo(FEED feedB) {
        mContentInfoView.setFeed(feedB);
    }

    /**
     * Unlike the FEED overload, this also makes the content-info button visible. It passes 0 as
     * the first argument along with the path.
     */
    public void setContentInfo(String filePath) {
        mTvContentInfo.setVisibility(VISIBLE);
        mContentInfoView.setLocalFilePath(0, filePath);
    }

    /**
     * Uses a delay of 300.
     */
    public boolean hideMoreMenu(){
        return hideMoreMenu(300);
    }

    /**
     * The more button and label are deselected only when AnimUtil.hide returns true; a refused
     * hide leaves their selection as it was.
     */
    public boolean hideMoreMenu(int delayMill){
        boolean pRet = mAnimUtil.hide(delayMill, null);
        if(pRet) {
            mMoreBtn.setSelected(false);
            mTvMore.setSelected(false);
        }
        return pRet;
    }

    /**
     * Mirrors hideMoreMenu: the selection is set only when AnimUtil.show returns true.
     */
    public boolean showMoreMenu(int delayMill, Animation.AnimationListener animationListener) {
        boolean pRet = mAnimUtil.show(delayMill, animationListener);
        if(pRet) {
            mMoreBtn.setSelected(true);
            mTvMore.setSelected(true);
        }
        return pRet;
    }

    public boolean showMoreMenu(){
        return showMoreMenu(300, null);
    }

    /**
     * These four methods delegate to the AnimUtil owned by the content-info view, so they share
     * its animation state with that view's own calls.
     */
    public boolean isContentInfoShow(){
        return mContentInfoView.mAnimUtil.isShowOrGoingToShow();
    }

    public boolean isContentInfoHide(){
        return mContentInfoView.mAnimUtil.isHideOrGoingToHide();
    }

    public boolean showContentInfoView(){
        return mContentInfoView.mAnimUtil.show();
    }

    public boolean hideContentInfoView(){
        return mContentInfoView.mAnimUtil.hide();
    }

    /**
     * Unlike the two-argument overload, this one does not set this view visible first; it only
     * animates the bar child, with a delay of 300.
     */
    public boolean showBottomBar(Animation.AnimationListener animationListener){
        return mBottomBarAnimUtil.show(300,animationListener);
    }

    /**
     * Sets this whole view visible before animating the bar child; none of the hide methods reset
     * that visibility.
     */
    public boolean showBottomBar(int delayMill,Animation.AnimationListener animationListener){
        setVisibility(View.VISIBLE);
        return mBottomBarAnimUtil.show(delayMill,animationListener);
    }

    public boolean hideBottomBar(Animation.AnimationListener animationListener){
        return mBottomBarAnimUtil.hide(300,animationListener);
    }
    public boolean hideBottomBar(int delayMill,Animation.AnimationListener animationListener){
        return mBottomBarAnimUtil.hide(delayMill,animationListener);
    }

    public boolean isBottomBarShow(){
        return mBottomBarAnimUtil.isShowOrGoingToShow();
    }

    /**
     * Also gates the more-menu toggle in onClick.
     */
    public boolean isBottomBarHide(){
        return mBottomBarAnimUtil.isHideOrGoingToHide();
    }
    
    /**
     * Passing null stops forwarding, because each click handler checks the field on every tap.
     */
    public void setImagePlayerOnClickListener(ImagePlayerOnClickListener imagePlayerOnClickListener) {
        this.imagePlayerOnClickListener = imagePlayerOnClickListener;
    }
}
