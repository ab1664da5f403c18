/*
 * Drives the bottom control strip of a landscape video player. After inflation it looks up its
 * child views and sends their clicks and seek-bar callbacks to one VideoPlayerOnClickListener. It
 * keeps the play button, time labels and seek bar in line with calls from its owner. A TimeUpdater
 * and a SeekBarUpdater, both given a MediaPlayer through setMediaPlayerToUpdater, are started and
 * stopped together. The pan-ball button steps the display mode held in mRenderModel on each tap
 * and briefly shows a title, which a Handler message hides one second later.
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

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.madv.R;

import java.util.concurrent.TimeUnit;

import module.mediaplayer.VideoPlayerOnClickListener;
import module.mediaplayer.utils.SeekBarUpdater;
import module.mediaplayer.utils.TimeUpdater;

import uikit.component.SpotSeekBar;
import uikit.component.anim.AnimUtil;

/**
 * 主页播放器底部UI类
 */
public class VideoPlayerLandBottomView extends RelativeLayout implements View.OnClickListener, Handler.Callback,
        SpotSeekBar.OnSeekBarChangeListener {

    private Context mContext;

    private TextView mPlayTime;
    private TextView mTotalTime;
    private ImageView mImagePlayPause;
    private SpotSeekBar mPlaySeekBar;
    private View mIvEdit;
    private View mIvRecord;
    private View mIvScreenShot;

    private TimeUpdater mTimeUpdater;
    private SeekBarUpdater mSeekBarUpdater;
    private int mWatchModel = 1;
    /**
     * Current display mode, starting at 3 so the first pan-ball tap moves to 1; setRenderModel
     * overwrites it without notifying the listener.
     */
    private int mRenderModel = 3;
    private TextView mPanBallTitle;

    private ImageView mImagePanBall;
    private AnimUtil mAnimUtil;

    private VideoPlayerOnClickListener videoPlayerOnClickListener;
    /**
     * Created in the constructor without a Looper argument, so it is bound to the thread that
     * builds the view; it carries only the delayed pan-ball title fade, which handleMessage
     * handles.
     */
    public Handler mHandler;
    public static final int MSG_FADE_PAN_BALL_TITLE = 1000;
    public static final int MSG_FADE_WHOLE_SPLIT_TITLE = 1001;

    public VideoPlayerLandBottomView(Context context) {
        this(context, null);
    }

    public VideoPlayerLandBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mHandler = new Handler(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor initView is skipped, so every child field stays null there;
        // elsewhere each method that touches a child view needs inflation to have finished first.
        if (!isInEditMode()) {
            initView();
        }
    }

    /**
     * Delegates to the strip's AnimUtil, which initView creates, so it needs inflation to have
     * finished.
     */
    public boolean isShow(){
        return mAnimUtil.isShowOrGoingToShow();
    }

    private void initView() {
        //顶部
        mPanBallTitle = (TextView) findViewById(R.id.video_player_pan_ball_title1);

        //底部
        mImagePlayPause = (ImageView) findViewById(R.id.video_player_play_pause1);
        mPlayTime = (TextView) findViewById(R.id.video_player_play_time1);
        mTotalTime = (TextView) findViewById(R.id.video_player_total_time1);
        mPlaySeekBar = (SpotSeekBar) findViewById(R.id.video_player_seek_bar1);
        mImagePanBall = (ImageView) findViewById(R.id.video_player_pan_ball1);
        mIvEdit = findViewById(R.id.iv_edit);
        mIvRecord = findViewById(R.id.iv_record);
        mIvScreenShot = findViewById(R.id.iv_make_screen_shot);

        //点击事件
        mIvRecord.setOnClickListener(this);
        mIvScreenShot.setOnClickListener(this);
        mIvEdit.setOnClickListener(this);

        mImagePlayPause.setOnClickListener(this);
        mImagePanBall.setOnClickListener(this);

        //设置滑动条点击事件
        mPlaySeekBar.setOnSeekBarChangeListener(this);

        // Each updater is bound to its view once, here; setMediaPlayerToUpdater and startUpdating
        // later give them a player and start them.
        mTimeUpdater = new TimeUpdater(mPlayTime);
        mSeekBarUpdater = new SeekBarUpdater(mPlaySeekBar);

        mAnimUtil = AnimUtil.obtain(this)
                .type(0);
    }

    public boolean show(int duration) {
        return mAnimUtil.show(duration, null);
    }

    public boolean hide(int duration) {
        return mAnimUtil.hide(duration, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * 切换底部工具栏
     */
    public void switchBottomBarMode(int mode) {
        // Mode 2 hides the edit and record buttons and mode 3 shows them; the screenshot button is
        // never touched, and any other mode leaves all three as they were.
        switch (mode) {
            case 2:
                mIvEdit.setVisibility(GONE);
                mIvRecord.setVisibility(GONE);
                break;
            case 3:
                mIvEdit.setVisibility(VISIBLE);
                mIvRecord.setVisibility(VISIBLE);
                break;
        }
    }

    public void updateWithFileDownloaded(boolean isFileModeComputer) {
        // Unlike switchBottomBarMode, this sets both buttons on every call: true shows edit and
        // record, false hides them.
        mIvEdit.setVisibility(isFileModeComputer ? VISIBLE : GONE);
        mIvRecord.setVisibility(isFileModeComputer ? VISIBLE : GONE);
    }

    /**
     * 设置显示模式
     * @param renderModel 显示模式
     */
    public void setRenderModel(int renderModel) {
        // Stores the mode so the next pan-ball tap continues the cycle from here, and updates only
        // the icon and title text; the listener is not told and the title keeps its visibility.
        // Modes 0 and 4 share the flat icon, and values outside 0 to 5 are stored but change
        // nothing visible.
        mRenderModel = renderModel;
        switch (renderModel) {
            case 5:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_crystal);
                mPanBallTitle.setText(R.string.madv_video_crystalball);
                break;
            case 2:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_little_planet);
                mPanBallTitle.setText(R.string.madv_video_planet);
                break;
            case 0:
            case 4:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_flat);
                mPanBallTitle.setText(R.string.madv_video_plain);
                break;
            case 3:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_spherical);
                mPanBallTitle.setText(R.string.madv_video_stereo);
                break;
            case 1:
                mImagePanBall.setImageResource(R.drawable.img_camera_mode_pano);
                mPanBallTitle.setText(R.string.madv_video_sphere);
                break;
        }
    }

    /**
     * 播放按钮可点击
     */
    public void setPlayPauseEnable(boolean enabled) {
        mImagePlayPause.setEnabled(enabled);
    }

    /**
     * 设置播放状态
     */
    public void setPlayStatus(boolean status) {
        // true means playing, so the button shows the pause icon; the Boolean tag holds the same
        // flag on the view itself.
        if (status) {
            mImagePlayPause.setTag(true);
            mImagePlayPause.setImageResource(R.drawable.img_player_pause);
        } else {
            mImagePlayPause.setTag(false);
            mImagePlayPause.setImageResource(R.drawable.img_player_play);
        }
    }


    /**
     * 设置播放器，更新播放时间和进度条
     */
    public void setMediaPlayerToUpdater(MediaPlayer mediaPlayer) {
        mTimeUpdater.setMediaPlayer(mediaPlayer);
        mSeekBarUpdater.setMediaPlayer(mediaPlayer);
    }

    /**
     * Start and stop always act on both updaters together, time text first, then the seek bar.
     */
    public void startUpdating() {
        mTimeUpdater.startUpdating();
        mSeekBarUpdater.startUpdating();
    }

    public void stopUpdating() {
        mTimeUpdater.stopUpdating();
        mSeekBarUpdater.stopUpdating();
    }

    /**
     * 实际播放时间
     * @param millis 时间
     */
    public void setTimeOnPlayTextView(int millis) {
        // Splits millis into whole hours, the minutes left after those hours, and the seconds left
        // after whole minutes. For example 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720
        // = 5 s, shown as 01:02:05, while 65,000 ms has zero hours and shows as 01:05.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        String timeFormat = (hours == 0) ? String.format("%02d:%02d", minutes, seconds)
                : String.format("%02d:%02d:%02d", hours, minutes, seconds);
        mPlayTime.setText(timeFormat);
    }

    /**
     * 设置总时间
     */
    public void setTimeOnTotalTextView(int millis) {
        // Same split and format as setTimeOnPlayTextView, written to the total-time label instead.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        String timeFormat = (hours == 0) ? String.format("%02d:%02d", minutes, seconds)
                : String.format("%02d:%02d:%02d", hours, minutes, seconds);
        mTotalTime.setText(timeFormat);
    }

    /**
     * 显示seekbar百分率
     * @param duration 总时长
     */
    public void setProgressOnSeekBar(int progress, int duration) {
        // Maps progress onto a 0–1000 seek-bar scale: 30,000 of 120,000 ms becomes 0.25 × 1000 =
        // 250. A progress of zero or below is skipped, so the bar stays where it was.
        if (progress > 0) {
            int timeProgress = (int) (((double) progress / (double) duration) * 1000);
            mPlaySeekBar.setProgress(timeProgress);
        }
    }

    @Override
    public void onClick(View v) {
        // Each button forwards to its own listener method and does nothing while no listener is
        // set; only the pan ball also changes local state.
        switch (v.getId()) {
            case R.id.iv_edit:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onEditClick(v);
                }
                break;
            case R.id.iv_record:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onRecordingScreenClick();
                }
                break;
            case R.id.iv_make_screen_shot:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onScreenShotClick();
                }
                break;
            case R.id.video_player_play_pause1:
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onPlayPauseClick(v);
                }
                break;
            case R.id.video_player_pan_ball1: {
                // 循环切换显示模式：3 -> 1 -> 2 -> 5 -> 4 -> 3
                switch (mRenderModel) {
                    case 0:
                    case 4: {
                        mRenderModel = 3;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_spherical);
                        mPanBallTitle.setText(R.string.madv_video_stereo);
                        break;
                    }
                    case 1: {
                        mRenderModel = 2;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_little_planet);
                        mPanBallTitle.setText(R.string.madv_video_planet);
                        break;
                    }
                    case 2: {
                        mRenderModel = 5;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_crystal);
                        mPanBallTitle.setText(R.string.madv_video_crystalball);
                        break;
                    }
                    case 3: {
                        mRenderModel = 1;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_pano);
                        mPanBallTitle.setText(R.string.madv_video_sphere);
                        break;
                    }
                    case 5: {
                        mRenderModel = 4;
                        mImagePanBall.setImageResource(R.drawable.img_camera_mode_flat);
                        mPanBallTitle.setText(R.string.madv_video_plain);
                        break;
                    }
                }
                // The listener receives the mode after the step, not the one that was showing when
                // tapped.
                if (videoPlayerOnClickListener != null) {
                    videoPlayerOnClickListener.onPanBallClick(v, mRenderModel);
                }
                mPanBallTitle.setVisibility(VISIBLE);
                mPanBallTitle.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.dark_fade_in));
                // Dropping any pending fade first restarts the one-second timer, so quick repeated
                // taps keep the title up until a second after the last tap.
                mHandler.removeMessages(MSG_FADE_PAN_BALL_TITLE);
                mHandler.sendEmptyMessageDelayed(MSG_FADE_PAN_BALL_TITLE, 1000);
                break;
            }
        }
    }

    /**
     * PAN_BALL标题隐藏
     */
    private void onFadePanBallTitle() {
        mPanBallTitle.setVisibility(INVISIBLE);
        mPanBallTitle.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.dark_fade_out));
    }

    public void setVideoPlayerOnClickListener(VideoPlayerOnClickListener videoPlayerOnClickListener) {
        this.videoPlayerOnClickListener = videoPlayerOnClickListener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_FADE_PAN_BALL_TITLE: {
                onFadePanBallTitle();
                break;
            }
        }
        return false;
    }

    @Override
    public void onProgressChanged(SpotSeekBar seekBar, int progress, boolean fromUser) {
        // The three seek-bar callbacks are passed on unchanged, including whether the change came
        // from the user, and are dropped while no listener is set.
        if (videoPlayerOnClickListener != null) {
            videoPlayerOnClickListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SpotSeekBar seekBar) {
        if (videoPlayerOnClickListener != null) {
            videoPlayerOnClickListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SpotSeekBar seekBar) {
        if (videoPlayerOnClickListener != null) {
            videoPlayerOnClickListener.onStopTrackingTouch(seekBar);
        }
    }
}
