/*
 * Plays one video from an intent-supplied URI in a fullscreen activity, with a MediaPlayer drawing
 * onto a SurfaceView and overlay bars for back, title, play/pause, times and a seek bar. Playback
 * starts only after both surfaceCreated and onPrepared have run: surfaceCreated resets the player
 * and starts async preparation, then onPrepared sizes the surface and either seeks to a saved
 * position or plays. The videoPlaying flag records whether the user wants playback, and lifecycle
 * callbacks, the phone-call listener, connectivity callbacks and the seek bar all read and write
 * it. A Timer ticks each second and hides the bars once three seconds pass without user input.
 */
package module.home.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.ConnectivityCheckManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import module.mediaplayer.utils.SeekBarNormalUpdater;
import module.mediaplayer.utils.TimeNormalUpdater;
import module.utils.WifiChecker;

import uikit.component.BaseActivity;
import uikit.component.SpotSeekBar;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

public class VideoPlayerNormalActivity extends BaseActivity implements
        SurfaceHolder.Callback,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener,
        SpotSeekBar.OnSeekBarChangeListener ,
        ConnectivityCheckManager.ConnectivityCallBack{
    /**
     * Intent extra keys the caller uses to pass the video URI or path and an optional title.
     */
    public static final String VIDEO_URI = "VIDEO_URI";
    public static final String VIDEO_TITLE = "VIDEO_TITLE";

    /**
     * Bundle keys for saving the playback position and the want-to-play flag across activity
     * recreation.
     */
    private static final String MEDIA_PLAY_POSITION_KEY = "MEDIA_PLAY_POSITION_KEY";
    private static final String MEDIA_PLAY_STATUS_KEY = "MEDIA_PLAY_STATUS_KEY";

    private Display currDisplay;
    private SurfaceView surfaceView;
    private ProgressBar progressBar;
    private SurfaceHolder holder;
    private MediaPlayer player;
    /**
     * Surface size computed from the video and display sizes in onPrepared and
     * onConfigurationChanged.
     */
    private int vWidth, vHeight;
    /**
     * Position in milliseconds to seek to after the next prepare; onPrepared resets it to 0 once
     * it uses it.
     */
    private int videoPosition = 0;
    /**
     * User's intent to play, kept apart from player.isPlaying() so it survives pauses caused by
     * calls, lifecycle and seeking.
     */
    protected boolean videoPlaying = true;

    /**
     * True while the finger is on the seek bar, so onSeekComplete does not restart playback
     * mid-drag.
     */
    private boolean mSeekLock = false;

    /**
     * surfaceCreated and videoPrepared must both be true before playVideoPlayer or
     * pauseVideoPlayer touch the player; surfaceDestroyed clears both.
     */
    private boolean surfaceCreated = false;
    private boolean videoPrepared = false;
    /**
     * False while a seekTo is pending; play/pause clicks are ignored until onSeekComplete sets it
     * back.
     */
    private boolean videoSeekComplete = true;
    private String playTitle;
    //顶部操作区域
    private RelativeLayout topBar;
    //底部操作区域
    private RelativeLayout bottomBar;


    private View mBackgroundView;

    /**
     * 后退按钮
     */
    private ImageView mBackBtn;
    /**
     * 标题
     */
    private TextView mTitleText;
    /**
     * 播放/暂停按钮
     */
    private ImageView mImagePlayPause;

    /**
     * 已播放时间的文本显示
     */
    private TextView mPlayTime;
    /**
     * 总时间的文本显示
     */
    private TextView mTotalTime;
    /**
     * 播放进度条
     */
    private SpotSeekBar mPlaySeekBar;

    private TimeNormalUpdater mTimeUpdater;

    private SeekBarNormalUpdater mSeekBarUpdater;

    /**
     * Mirrors whether the top and bottom bars are shown; tapping the video or background toggles
     * them.
     */
    private boolean isButtonBarVisible = true;

    /**
     * One Timer lives for the whole activity; its task is cancelled on hide and replaced on show.
     */
    private Timer mTimer;
    private MyTimerTask mMyTimerTask;
    private Runnable mTimeRunnable;
    /**
     * Time of the last user input in milliseconds; the timer runnable hides the bars once it is
     * 3000 ms or more old.
     */
    private long lastOperationTime = -1L;

    protected String playURI;
    /**
     * When true, onResume restarts playback if the player is ready; nothing in this class sets it,
     * so it stays false unless changed elsewhere.
     */
    protected boolean mWillPlayOnResume = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar so the video uses the whole screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutResId());

        mBackgroundView = findViewById(R.id.bg_view);

        mBackBtn = (ImageView) findViewById(R.id.back_button);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mImagePlayPause = (ImageView) findViewById(R.id.video_player_play_pause);
        mPlayTime = (TextView) findViewById(R.id.video_player_play_time);
        mTotalTime = (TextView) findViewById(R.id.video_player_total_time);
        mPlaySeekBar = (SpotSeekBar) findViewById(R.id.video_player_seek_bar);

        progressBar = (ProgressBar) findViewById(R.id.video_progress_bar);

        //顶部和底部操作区域
        topBar = (RelativeLayout) findViewById(R.id.top_bar);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        // Taps on the background and the surface both toggle the bars; the back and play/pause
        // buttons share the same onClick.
        mBackgroundView.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mImagePlayPause.setOnClickListener(this);
        mPlaySeekBar.setOnSeekBarChangeListener(this);

        surfaceView = (SurfaceView) findViewById(R.id.video_surface);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        surfaceView.setOnClickListener(this);

        // The player is created once and only released in onDestroy; surfaceCreated reuses it by
        // calling reset before each new data source.
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // The updaters are given the player so they can read its position for the time label and
        // seek bar while playback runs.
        mTimeUpdater = new TimeNormalUpdater(mPlayTime);
        mSeekBarUpdater = new SeekBarNormalUpdater(mPlaySeekBar);
        mTimeUpdater.setMediaPlayer(player);
        mSeekBarUpdater.setMediaPlayer(player);

        Intent intent = getIntent();
        playURI = intent.getStringExtra(VIDEO_URI);
        playTitle = intent.getStringExtra(VIDEO_TITLE);
        if(Util.isNotEmpty(playTitle)){
            mTitleText.setText(playTitle);
        }
        // On recreation, the saved position and play flag are restored so onPrepared can seek back
        // and resume. A fresh start plays from 0 automatically.
        if (savedInstanceState != null) {
            videoPosition = savedInstanceState.getInt(MEDIA_PLAY_POSITION_KEY, 0);
            videoPlaying = savedInstanceState.getBoolean(MEDIA_PLAY_STATUS_KEY, true);
        }else{
            //查看是否自动播放 (默认)
            videoPosition = 0;
            videoPlaying = true;
        }

        currDisplay = this.getWindowManager().getDefaultDisplay();

        // Listens for call state so a ringing call pauses the video and going idle resumes it;
        // onDestroy removes the listener.
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        lastOperationTime = System.currentTimeMillis();
        mTimer = new Timer();
        mMyTimerTask = new MyTimerTask();
        // Runs on the main thread through mHandler. It hides the bars when three seconds have
        // passed since lastOperationTime, e.g. last touch at t=5000 ms, hidden at the first tick
        // at or after t=8000 ms.
        mTimeRunnable = new Runnable() {
            @Override
            public void run() {
                if ((System.currentTimeMillis() - lastOperationTime) >= 3000L) {
                    hideButtonBar();
                }
            }
        };
        // First tick after 10 ms, then every 1000 ms.
        mTimer.scheduleAtFixedRate(mMyTimerTask, 10, 1000);
        Log.e("Feng","onCreate videoPlaying =-> " + videoPlaying);

    }
    protected void initViews(){}

    /**
     * Subclasses can return a different layout; it must still contain every view id looked up in
     * onCreate.
     */
    protected int getLayoutResId() {
        return R.layout.video_player_normal_activity;
    }


    /**
     * Cancels the tick task so no hide checks run while the bars are hidden; showButtonBar creates
     * a new one.
     */
    private void hideButtonBar() {
        isButtonBarVisible = false;
        if (mMyTimerTask != null) {
            mMyTimerTask.cancel();
            mMyTimerTask = null;
        }
        topBar.setVisibility(View.GONE);
        topBar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.popup_topout));

        bottomBar.setVisibility(View.GONE);
        bottomBar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.popup_bottomout));
    }

    /**
     * A new MyTimerTask is needed because a cancelled TimerTask cannot be scheduled again on a
     * Timer.
     */
    private void showButtonBar() {
        isButtonBarVisible = true;
        if (mMyTimerTask == null) {
            mMyTimerTask = new MyTimerTask();
            mTimer.scheduleAtFixedRate(mMyTimerTask, 10, 1000);
        }
        topBar.setVisibility(View.VISIBLE);
        topBar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.popup_topin));

        bottomBar.setVisibility(View.VISIBLE);
        bottomBar.setAnimation(AnimationUtils.loadAnimation(this, R.anim.popup_bottomin));
    }

    /**
     * Saves videoPosition as last recorded (by onPause, a ringing call or surfaceDestroyed), not
     * the player's live position.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(MEDIA_PLAY_POSITION_KEY, videoPosition);
        outState.putBoolean(MEDIA_PLAY_STATUS_KEY, videoPlaying);
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing unless the surface exists, the player is prepared and it is not already
     * playing. It does not set videoPlaying, so callers set that flag themselves first.
     */
    public void playVideoPlayer() {
        if(surfaceCreated && videoPrepared && player != null && !player.isPlaying()) {
            player.start();
            mTimeUpdater.startUpdating();
            mSeekBarUpdater.startUpdating();
            mImagePlayPause.setTag(true);
            mImagePlayPause.setImageResource(R.drawable.img_player_pause);
        }

    }

    /**
     * Always clears videoPlaying and sets the button tag to false, even when the player was not
     * playing. Callers that only want a temporary pause, such as the call listener and
     * onStartTrackingTouch, restore the flag afterwards.
     */
    public void pauseVideoPlayer() {
        if(surfaceCreated && videoPrepared && player != null && player.isPlaying()) {
            player.pause();
            mTimeUpdater.stopUpdating();
            mSeekBarUpdater.stopUpdating();
            mImagePlayPause.setImageResource(R.drawable.img_player_play);
        }
        videoPlaying = false;
        mImagePlayPause.setTag(false);
        Log.e("Feng","pauseVideoPlayer");
    }

    /**
     * Splits milliseconds into h:m:s. For 3725000 ms, hours=1, minutes=62-60=2,
     * seconds=3725-3720=5, shown as "01:02:05"; for 125000 ms, hours=0, shown as "02:05".
     */
    public void setTimeOnTotalTextView(int totalDuration) {
        long hours   = TimeUnit.MILLISECONDS.toHours(totalDuration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(totalDuration) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(totalDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration));
        if (hours == 0) {
            mTotalTime.setText(String.format("%02d:%02d", minutes, seconds));
        } else {
            mTotalTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }
    }
    /**
     * Same formatting as setTimeOnTotalTextView, but writes to the played-time label;
     * onProgressChanged uses it to show the drag target at once.
     */
    public void setTimeOnPlayTextView(int totalDuration) {
        long hours   = TimeUnit.MILLISECONDS.toHours(totalDuration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(totalDuration) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(totalDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration));
        if (hours == 0) {
            mPlayTime.setText(String.format("%02d:%02d", minutes, seconds));
        } else {
            mPlayTime.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        }
    }

    /**
     * Each tap on the surface or background toggles the bars. Showing them also refreshes
     * lastOperationTime, so they stay up for at least three seconds.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
            finish();
            break;
            case R.id.bg_view:
                if (isButtonBarVisible) {
                    hideButtonBar();
                } else {
                    lastOperationTime = System.currentTimeMillis();
                    showButtonBar();
                }
                break;
            case R.id.video_surface:
                if (isButtonBarVisible) {
                    hideButtonBar();
                } else {
                    lastOperationTime = System.currentTimeMillis();
                    showButtonBar();
                }
                break;
            case R.id.video_player_play_pause:
                lastOperationTime = System.currentTimeMillis();
                // The tag is null until playVideoPlayer, pauseVideoPlayer or onCompletion sets it,
                // and taps are ignored before preparation or while a seek is pending.
                if(v.getTag() != null && videoPrepared && videoSeekComplete) {
                    boolean isPlaying = (boolean) v.getTag();
                    if (!isPlaying) {
                        // Local files play at once. Other sources go through WifiChecker, whose ok
                        // option starts playback.
                        boolean isLocalFile = Util.isValidFile(playURI);
                        if(isLocalFile){
                            videoPlaying = true;
                            playVideoPlayer();
                        }else{
                            WifiChecker.obtain(this)
                                    .message(R.string.current_net_is_not_wifi)
                                    .okOptions(new WifiChecker.Options() {
                                        @Override
                                        public void call() {
                                            videoPlaying = true;
                                            playVideoPlayer();
                                        }
                                    }).check();
                        }
                    } else {
                        videoPlaying = false;
                        Log.e("Feng","video_player_play_pause click");
                        pauseVideoPlayer();
                    }
                }
               break;
        }
    }

    /**
     * On ringing, it pauses but keeps videoPlaying true and records the position, so that a return
     * to idle resumes playback. If the user had paused, neither branch acts.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.e("Feng","onCallStateChanged videoPlaying =-> " + videoPlaying);
            if(state == TelephonyManager.CALL_STATE_RINGING){
                if(videoPlaying){
                    pauseVideoPlayer();
                    videoPlaying = true;
                    videoPosition = player.getCurrentPosition();
                }
            }else if(state == TelephonyManager.CALL_STATE_IDLE){
                if(videoPlaying){
                    playVideoPlayer();
                }
            }
        }
    };
    private TelephonyManager telephonyManager;


    @Override
    protected void onStart() {
        super.onStart();
        Log.e("Feng","onStart videoPlaying =-> " + videoPlaying);
        ConnectivityCheckManager.getInstance(getApplicationContext()).registerCallBack(this);
    }

    /**
     * Playback resumes here only if mWillPlayOnResume is set. After onPause has cleared
     * videoPlaying, returning to the activity otherwise leaves the video paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Feng","onResume videoPlaying =-> " + videoPlaying);
        if(surfaceCreated && videoPrepared){
            if(mWillPlayOnResume){
                videoPlaying = true;
                playVideoPlayer();
            }
        }
    }

    /**
     * Records the position after pausing so a later surface rebuild or recreation can seek back to
     * it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Feng","onPause videoPlaying =-> " + videoPlaying);
        pauseVideoPlayer();
        videoPosition = player.getCurrentPosition();
    }

    /**
     * Stops the label and seek-bar updaters and stops connectivity callbacks; registration is
     * renewed in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e("Feng","onStop videoPlaying =-> " + videoPlaying);
        mTimeUpdater.stopUpdating();
        mSeekBarUpdater.stopUpdating();
        ConnectivityCheckManager.getInstance(getApplicationContext()).unregisterCallBack(this);
    }

    /**
     * Releases the player and nulls it, cancels the timer and its task, and unregisters the phone
     * listener.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mMyTimerTask != null) {
            mMyTimerTask.cancel();
            mMyTimerTask = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        mTimer.cancel();
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Reached only when the activity handles configuration changes itself. It resizes the surface
     * for the new display size with the same fit as onPrepared.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(videoPrepared) {
            Point outSize = new Point();
            currDisplay.getSize(outSize);
            // Landscape or square display: height is fitted to the screen and width follows the
            // video aspect ratio. Portrait: width is fitted and height follows.
            if (outSize.x >= outSize.y) {  // Height EXACTLY
                vWidth = player.getVideoWidth();
                vHeight = player.getVideoHeight();
                float vr = (float) vHeight / (float) outSize.y;
                vWidth = (int) Math.ceil((float) vWidth / vr);
                vHeight = (int) Math.ceil((float) vHeight / vr);
            } else {                       // Width EXACTLY
                vWidth = player.getVideoWidth();
                vHeight = player.getVideoHeight();
                float vr = (float) vWidth / (float) outSize.x;
                vWidth = (int) Math.ceil((float) vWidth / vr);
                vHeight = (int) Math.ceil((float) vHeight / vr);
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(vWidth, vHeight);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(layoutParams);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each new surface means a fresh prepare: reset, attach the surface, set the source, then
     * prepareAsync, with the spinner shown until onPrepared. Exceptions are only printed, which
     * leaves videoPrepared false.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceCreated = true;
        if(Util.isNotEmpty(playURI)){
            player.reset();
            try {
                player.setDisplay(holder);
                player.setDataSource(playURI);
                progressBar.setVisibility(View.VISIBLE);
                player.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("VideoPlayer", "surfaceCreated called");
    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int f, int w, int h) {
        Log.d("VideoPlayer", "surfaceChanged called width=" + w + " height=" + h);
    }

    /**
     * After this, play and pause calls are ignored until a new surface is created and the player
     * is prepared again. The position is saved only if it was actually playing.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceCreated = false;
        videoPrepared = false;
        if(player.isPlaying()) {
            videoPosition = player.getCurrentPosition();
            player.stop();
        }
        Log.d("VideoPlayer", "surfaceDestroyed called");
    }

    /**
     * Returns the button to the play state and clears videoPlaying, so lifecycle and call handling
     * do not restart the finished video.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        //结束按钮的处理
        mTimeUpdater.stopUpdating();
        mSeekBarUpdater.stopUpdating();
        videoPlaying = false;
        Log.e("Feng","onCompletion");
        mImagePlayPause.setTag(false);
        mImagePlayPause.setImageResource(R.drawable.img_player_play);
    }

    /**
     * Returning false means, per MediaPlayer, that the completion listener is then called.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        switch (what) {
           default: break;
        }
        Log.d("VideoPlayer", "onError =-> " + what);
        return false;
    }

    /**
     * Play/pause is disabled during buffering; the spinner appears only when playback is wanted.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                mImagePlayPause.setEnabled(false);
                // 显示 loading UI
                if(videoPlaying){
                    progressBar.setVisibility(View.VISIBLE);
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                mImagePlayPause.setEnabled(true);
                // 关闭 loading UI
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Marks the player ready, shows the total duration and scales the surface to fit the display,
     * centred in its parent.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        videoPrepared = true;
        progressBar.setVisibility(View.GONE);
        setTimeOnTotalTextView(mp.getDuration());

        Point outSize = new Point();
        currDisplay.getSize(outSize);
        // Example: a 1920x1080 display with a 1280x720 video gives vr=720/1080≈0.667, so the
        // surface is 1920x1080. A 1080x1920 display gives vr=1280/1080≈1.185, so the surface is
        // about 1080x608.
        if (outSize.x >= outSize.y) {  // Height EXACTLY
            vWidth = player.getVideoWidth();
            vHeight = player.getVideoHeight();
            float vr = (float) vHeight / (float) outSize.y;
            vWidth = (int) Math.ceil((float) vWidth / vr);
            vHeight = (int) Math.ceil((float) vHeight / vr);
        } else {                       // Width EXACTLY
            vWidth = player.getVideoWidth();
            vHeight = player.getVideoHeight();
            float vr = (float) vWidth / (float) outSize.x;
            vWidth = (int) Math.ceil((float) vWidth / vr);
            vHeight = (int) Math.ceil((float) vHeight / vr);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(vWidth, vHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(layoutParams);

        Log.e("Feng","onPrepared videoPlaying =-> " + videoPlaying);
        // A saved position strictly between 0 and the duration triggers a seek, and playback then
        // resumes in onSeekComplete. Positions of 0 or past the end start playback directly if it
        // is wanted.
        if (videoPosition > 0 && videoPosition < mp.getDuration()) {
            player.seekTo(videoPosition);
            progressBar.setVisibility(View.VISIBLE);
            mImagePlayPause.setEnabled(false);
            videoPosition = 0;
            videoSeekComplete = false;
        }else{
            if(videoPlaying){
                //prepared complete and play video
                playVideoPlayer();
            }
        }
    }

    /**
     * Re-enables play/pause, and resumes playback only if the finger is off the seek bar and
     * playback is wanted.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        videoSeekComplete = true;
        progressBar.setVisibility(View.GONE);
        mImagePlayPause.setEnabled(true);
        if (!mSeekLock && videoPlaying) {
            playVideoPlayer();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    /**
     * Last user-set seek-bar progress, read as thousandths of the duration; onStopTrackingTouch
     * seeks to it again on release.
     */
    private int progressFromUser = 0;

    @Override
    public void onProgressChanged(SpotSeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && videoPrepared) {
            lastOperationTime = System.currentTimeMillis();
            progressFromUser = progress;
            // Example: progress 250 with a 200000 ms duration gives 0.25*200000 = 50000 ms, shown
            // as "00:50".
            int currentPos = (int) (((float) progressFromUser / 1000.0f) * player.getDuration());
            setTimeOnPlayTextView(currentPos);
            player.seekTo(currentPos);
            videoSeekComplete = false;
        }
    }

    /**
     * Sets the seek lock and pauses, but restores videoPlaying so playback resumes after the final
     * seek completes.
     */
    @Override
    public void onStartTrackingTouch(SpotSeekBar seekBar) {
        lastOperationTime = System.currentTimeMillis();
        Log.e("Feng","onStartTrackingTouch videoPlaying =-> " + videoPlaying);
        if (videoPrepared) {
            mSeekLock = true;
            boolean wasPlaying = videoPlaying;
            pauseVideoPlayer();
            videoPlaying = wasPlaying;
        }
    }

    @Override
    public void onStopTrackingTouch(SpotSeekBar seekBar) {
        lastOperationTime = System.currentTimeMillis();
        if (videoPrepared) {
            mSeekLock = false;
            // Seeks once more to the release position and disables play/pause until onSeekComplete
            // runs.
            player.seekTo((int) (((double) player.getDuration() * (progressFromUser / 1000.0))));
            videoSeekComplete = false;
            mImagePlayPause.setEnabled(false);
        }

    }


    /**
     * Losing connectivity pauses playback. videoPlaying stays false, so the user must press play
     * to continue.
     */
    @Override
    public void onConnectivityLost() {
        if(videoPrepared && videoPlaying) {
            videoPlaying = false;
            Log.e("Feng","onConnectivityLost");
            pauseVideoPlayer();
        }
    }

    @Override
    public void onConnectivityWifiNetwork() {

    }

    /**
     * Moving to mobile data pauses playback and asks whether to continue. Only the positive button
     * resumes, and the dialog cannot be dismissed by cancelling.
     */
    @Override
    public void onConnectivityMobileNetwork() {
        if(videoPrepared && videoPlaying) {
            videoPlaying = false;
            Log.e("Feng","onConnectivityMobileNetwork");
            pauseVideoPlayer();
            BottomTextDialog.obtain(this)
                    .content(R.string.current_net_wifi_to_mobile)
                    .title(R.string.system_remider_text)
                    .positive(R.string.continue_option_yes)
                    .negative(R.string.continue_option_no)
                    .cancelAble(false)
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            videoPlaying = true;
                            playVideoPlayer();
                        }
                    })
                    .show();
        }
    }

    /**
     * Timer任务
     *
     */
    private class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so it posts the hide check to mHandler rather than
            // touching views directly.
            mHandler.post(mTimeRunnable);
        }
    }
}
