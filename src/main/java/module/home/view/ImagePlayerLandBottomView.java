/*
 * Landscape bottom bar for the image player. It holds a render-mode button that cycles through
 * viewing modes, plus edit and screenshot buttons whose taps go to an ImagePlayerOnClickListener.
 * The current mode lives in mRenderModel: setRenderModel sets it from outside, and each tap on the
 * mode button advances it. A tap also flashes a mode title, which a Handler fades out one second
 * later. Showing and hiding the whole bar is left to an AnimUtil bound to this view, and the bar
 * consumes touches.
 */
package module.home.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.mediaplayer.ImagePlayerOnClickListener;

import uikit.component.anim.AnimUtil;

public class ImagePlayerLandBottomView extends RelativeLayout implements View.OnClickListener, Handler.Callback {
    private ImagePlayerOnClickListener imagePlayerOnClickListener;
    private ImageView mIvEdit;
    private ImageView mIvRecord;
    private ImageView mIvScreenShot;
    private ImageView mImagePanBall;

    private TextView mPanBallTitle;

    // 0/4: flat, 1: pano, 2: little planet, 3: spherical, 5: crystal ball
    private int mRenderModel = 3;

    private AnimUtil mAnimUtil;
    private Context mContext;

    public static final int MSG_FADE_WHOLE_SPLIT_TITLE = 1001;
    public static final int MSG_FADE_PAN_BALL_TITLE = 1000;

    public ImagePlayerLandBottomView(Context context) {
        this(context, null);
    }

    public ImagePlayerLandBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The handler is built here with this view as its callback, so the fade messages come back
        // to handleMessage.
        mHandler = new Handler(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookups are skipped in the layout editor, so every child field stays null there.
        if (!isInEditMode()) initView();
    }

    private void initView() {
        mPanBallTitle = (TextView) findViewById(R.id.image_player_pan_ball_title1);
        mImagePanBall = (ImageView) findViewById(R.id.image_player_pan_ball1);
        mIvRecord = (ImageView) findViewById(R.id.iv_record);
        mIvEdit = (ImageView) findViewById(R.id.iv_edit);
        mIvScreenShot = (ImageView) findViewById(R.id.iv_make_screen_shot);

        mAnimUtil = AnimUtil.obtain(this).type(0);

        mImagePanBall.setOnClickListener(this);
        mIvRecord.setOnClickListener(this);
        mIvEdit.setOnClickListener(this);
        mIvScreenShot.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch keeps taps on the bar's empty space from reaching views beneath
        // it.
        return true;
    }

    /**
     * Mode 2 hides both record and edit; mode 3 hides record but shows edit; any other value
     * leaves visibility unchanged.
     */
    public void switchBottomBarMode(int mode) {
        switch (mode) {
            case 2:
                mIvRecord.setVisibility(View.GONE);
                mIvEdit.setVisibility(View.GONE);
                break;
            case 3:
                mIvRecord.setVisibility(View.GONE);
                mIvEdit.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * True while the bar is shown or animating toward shown, as AnimUtil tracks it.
     */
    public boolean isShow() {
        return mAnimUtil.isShowOrGoingToShow();
    }

    public void updateWithFileDownloaded(boolean downloaded) {
        // Shows edit only for downloaded files, and can override what switchBottomBarMode set.
        mIvEdit.setVisibility(downloaded ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the mode and sets its icon and title without telling the listener or flashing the
     * title. A value outside 0 to 5 is stored but leaves the icon and title as they were.
     */
    public void setRenderModel(int renderModel) {
        mRenderModel = renderModel;

        switch (mRenderModel) {
            case 3:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_spherical);
                mPanBallTitle.setText(mContext.getString(R.string.madv_video_stereo));
                break;

            case 2:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_little_planet);
                mPanBallTitle.setText(R.string.madv_video_planet);
                break;

            case 1:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_pano);
                mPanBallTitle.setText(R.string.madv_video_sphere);
                break;

            case 5:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_crystal);
                mPanBallTitle.setText(R.string.madv_video_crystalball);
                break;

            case 0:
            case 4:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_flat);
                mPanBallTitle.setText(R.string.madv_video_plain);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_player_pan_ball1:
                // Each tap moves to the next mode in the cycle 3, 1, 2, 5, 4, then back to 3; mode
                // 0 also goes to 3. An unknown value stays unchanged but is still reported.
                switch (mRenderModel) {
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
                    case 4:
                    case 0:
                        mRenderModel = 3;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_spherical);
                        mPanBallTitle.setText(R.string.madv_video_stereo);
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

                // The listener gets the mode after the switch, e.g. a tap in mode 2 reports 5.
                if (imagePlayerOnClickListener != null) {
                    imagePlayerOnClickListener.onPanBallClick(v, mRenderModel);
                }

                mPanBallTitle.setVisibility(View.VISIBLE);
                // Every tap restarts the fade-in and makes the title visible again, even on a
                // quick repeat.
                mPanBallTitle.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.dark_fade_in));
                // Pending fade messages are removed first, so the title stays 1 s after the
                // last tap.
                mHandler.removeMessages(MSG_FADE_PAN_BALL_TITLE);
                mHandler.sendEmptyMessageDelayed(MSG_FADE_PAN_BALL_TITLE, 1000);
                break;

            case R.id.iv_edit:
                if (imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onEditClick(v);

                break;
            case R.id.iv_make_screen_shot:
                if (imagePlayerOnClickListener != null)
                    imagePlayerOnClickListener.onScreenShotClick();
                break;
                default:
                    break;
        }
    }

    private void onFadePanBallTitle() {
        // INVISIBLE rather than GONE, so the title keeps its space in the layout while hidden.
        mPanBallTitle.setVisibility(View.INVISIBLE);
        mPanBallTitle.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.dark_fade_out));
    }

    /**
     * Both return whatever AnimUtil reports for the request, with no end callback.
     */
    public boolean show(int duration) {
        return mAnimUtil.show(duration, null);
    }

    public boolean hide(int duration) {
        return mAnimUtil.hide(duration, null);
    }

    public void setImagePlayerOnClickListener(ImagePlayerOnClickListener imagePlayerOnClickListener) {
        this.imagePlayerOnClickListener = imagePlayerOnClickListener;
    }

    /**
     * Created in the constructor; in this view, only the pan-ball tap uses it, to schedule the
     * title fade.
     */
    public Handler mHandler;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {


            case MSG_FADE_PAN_BALL_TITLE:
                onFadePanBallTitle();
                break;
        }
        // Returning false lets the Handler go on to its own handleMessage after this callback.
        return false;
    }
}
