/*
 * Presenter for a screen-recording view: it reads stored preferences (watermark, audio, gyro,
 * ratio) from SystemInfo, keeps the UI state flags itself and drives an IScreenRecordingView
 * through toggles and selections. The constructor must run first; it pushes the initial watermark,
 * render-mode list, ratio, audio, gyro and render mode to the view. Playback speeds become usable
 * only after onMediaPlayerPrepared builds the speed list from the video's frame rate and size. One
 * RecordingTimer serves both the recording-duration display and the play-time display, ticking
 * while either is active.
 */
package module.home.activity.recording;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.MetaData;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import foundation.activeandroid.util.Log;
import foundation.helper.SystemInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import module.protocol.RenderMode;

import static module.home.activity.recording.IScreenRecordingView.*;

public class ScreenRecordingPresenter {
    private final int RENDER_MODE_PANEL_THROTTLE = 300;
    private final int THROTTLE_SWIFTH_AUDIO_ALLOW_STATUS = 200;
    private boolean mFirstRecording = true;
    private boolean mRecording, mIsSettingPanelVisible, mAllowAudio,
            mIsGyroOn, mIsWatermarkOn, mIsPlaySpeedPanelVisible,
            mIsRenderModePanelOn, mVideoPlaying, mOldVideoPlaying;
    private int mCurrentPlaySpeedIndex = -1;
    private int mCurrentRecordRatioIndex = -1;

    /**
     * Maps a ratio-panel position (0..2) to a RATIO_* constant; SparseIntArray.get returns 0
     * (RATIO_1_1) for a position it does not hold.
     */
    private final SparseIntArray sRecordRatioItems = new SparseIntArray(3);
    /**
     * Lookup table pairing each known speed with its two icon resources; prepareSpeedParams
     * matches the available speeds against it.
     */
    private final SpeedRes[] mAllSpeedResParam;

    private long mLastSwitchRenderModePanelTime;     // (毫秒)
    private long mLastSwitchAudioAllowStatusTime;   // (毫秒)

    private RenderMode mCurRenderMode;

    {
        sRecordRatioItems.put(0, RATIO_1_1);
        sRecordRatioItems.put(1, RATIO_16_9);
        sRecordRatioItems.put(2, RATIO_9_16);
        mAllSpeedResParam = new SpeedRes[]{
                new SpeedRes(SPEED_1_8_X, R.drawable.selector_play_speed_1_8_x, R.drawable.img_record_play_speed_1_8_x),
                new SpeedRes(SPEED_1_4_X, R.drawable.selector_play_speed_1_4_x, R.drawable.img_record_play_speed_1_4_x),
                new SpeedRes(SPEED_1_2_X, R.drawable.selector_play_speed_1_2_x, R.drawable.img_record_play_speed_1_2_x),
                new SpeedRes(SPEED_1_X, R.drawable.selector_play_speed_1_x, R.drawable.img_record_play_speed),
                new SpeedRes(SPEED_2_X, R.drawable.selector_play_speed_2_x, R.drawable.img_record_play_speed_2_x),
                new SpeedRes(SPEED_4_X, R.drawable.selector_play_speed_4_x, R.drawable.img_record_play_speed_4_x),
                new SpeedRes(SPEED_8_X, R.drawable.selector_play_speed_8_x, R.drawable.img_record_play_speed_8_x)
        };
    }

    /**
     * Filled once by prepareSpeedParams and never cleared; changePlaySpeed indexes into it, so it
     * throws before the player is prepared.
     */
    private final List<Float> mAvailableSpeedList = new ArrayList<>(4);
    private IScreenRecordingView view;

    private MVMedia mCurMedia;

    private RecordingTimer mRecordingTimer = new RecordingTimer();
    private boolean mSpeedParamsPrepared;

    public ScreenRecordingPresenter(IScreenRecordingView view, MVMedia media) {
        this.view = view;
        this.mCurMedia = media;

        // 水印初始化
        mIsWatermarkOn = !SystemInfo.getWatermarkAllowedStatus();
        // 强制触发一下
        clickWatermarkBtn();

        // 录制画面比例初始化
        @IScreenRecordingView.RatioType
        int ratio = SystemInfo.getRecordScreenRatio();
        // Index 1 holds RATIO_16_9, so an unmatched stored ratio falls back to 16:9.
        int ratioIndex = RATIO_16_9;
        for (int i = 0, s = sRecordRatioItems.size(); i < s; i++) {
            if (ratio == sRecordRatioItems.get(i)) {
                ratioIndex = i;
                break;
            }
        }

        boolean is120fps = MVMedia.is120Fps(mCurMedia);
        initRenderMode();

        // mCurrentRecordRatioIndex starts at -1, so this first call always reaches the view.
        changeRecordRatio(ratioIndex);

        // 是否录音
        mAllowAudio = !SystemInfo.getRecordAudioAllowedStatus();
        // 强制触发一下
        clickAudioAllowBtn();

        // 是否打开陀螺仪
        mIsGyroOn = SystemInfo.getPhoneGyroStatusWhileRecording();
        // The view starts with gyro shown off while mIsGyroOn keeps the stored preference until
        // setGyroOn or clickGyroBtn pushes it.
        view.switchGyro(false);

        // 渲染模式的开启
        clickSpecifiedRenderMode(RenderMode.sAllRenderMode[is120fps ? 2 : 0]);

    }

    private void initRenderMode() {
        view.initRenderMode(RenderMode.sAllRenderMode);
    }

    /**
     * 切换是否录音。
     */
    void clickAudioAllowBtn() {
        // Presses within 200 ms of the last accepted one are ignored. The new state is persisted
        // only when the view accepts it, though the flag is flipped either way.
        final long cur = System.currentTimeMillis();
        if (cur - mLastSwitchAudioAllowStatusTime < THROTTLE_SWIFTH_AUDIO_ALLOW_STATUS)
            return;
        mLastSwitchAudioAllowStatusTime = cur;
        mAllowAudio = !mAllowAudio;
        if (view.switchAudio(mAllowAudio))
            SystemInfo.setRecordAudioAllowedStatus(mAllowAudio);
    }

    /**
     * 切换视频渲染模式选择面板。
     */
    void clickRendModeBtn() {
        // Ignores toggles within 300 ms of the last accepted one; the timestamp moves only when a
        // toggle is accepted.
        long curTime = System.currentTimeMillis();
        if (curTime - mLastSwitchRenderModePanelTime < RENDER_MODE_PANEL_THROTTLE) return;
        mIsRenderModePanelOn = !mIsRenderModePanelOn;
        view.switchRenderModePanel(mIsRenderModePanelOn);
        mLastSwitchRenderModePanelTime = curTime;
    }

    /**
     * 指定某个渲染模式。
     */
    void clickSpecifiedRenderMode(RenderMode rm) {
        // A null mode or the one already shown is ignored, so the view sees only real changes.
        if (rm == null || (mCurRenderMode != null && mCurRenderMode.equals(rm))) return;
        mCurRenderMode = rm;
        view.changeRenderMode(rm);
    }

    /**
     * 暂停视频的播放
     */
    void startTrackingVideo() {
        // Remembers whether the video was playing before tracking started so stopTrackingVideo can
        // resume it.
        mOldVideoPlaying = mVideoPlaying;
        if (mVideoPlaying) {
            clickPlayVideo();
        }
    }

    /**
     * 恢复拖动前的播放状态
     */
    void stopTrackingVideo() {
        if (mOldVideoPlaying) {
            clickPlayVideo();
            mOldVideoPlaying = false;
        }
    }

    public void setGyroOn() {
        // Pushes the current flag to the view and persists it as the recording-time gyro
        // preference.
        view.switchGyro(mIsGyroOn);
        SystemInfo.setPhoneGyroStatusWhileRecording(mIsGyroOn);
    }

    /**
     * 开启或关闭陀螺仪。
     */
    void clickGyroBtn() {
        mIsGyroOn = !mIsGyroOn;
        setGyroOn();
    }

    /**
     * 设置或取消水印。
     */
    void clickWatermarkBtn() {
        if (mIsWatermarkOn) {
            view.switchWatermark(false);
        } else {
            view.switchWatermark(true);
        }
        mIsWatermarkOn = !mIsWatermarkOn;
    }

    void onMediaPlayerPrepared(MediaPlayer mediaPlayer) {
        prepareSpeedParams(mediaPlayer);
    }

    /**
     * 初始化录屏时候可以配置的播放速率。
     */
    private void prepareSpeedParams(MediaPlayer mediaPlayer) {
        // Runs at most once; later prepared callbacks return here because the speed list is only
        // ever appended to.
        if (mSpeedParamsPrepared) return;
        final int w = mediaPlayer.getVideoWidth();
        final int h = mediaPlayer.getVideoHeight();
        float initSpeed = 1.0f;
        // For 120fps media the offered speeds and default depend on the reported frame rate band.
        // Example: 119.9 fps gives 1/8, 1/4, 1/2, 1 with default 1/8 (index 0); 30 fps gives 1/2,
        // 1, 2, 4 with default 1/2; a rate outside every band gives 1, 2, 4, 8 with default 1.
        if (MVMedia.is120Fps(mCurMedia)) {
            final float fps = mediaPlayer.getVideoFormat().getFloat("frmR");
            // fps > 115
            if (fps > 115 && fps < 125) {
                initSpeed = SPEED_1_8_X;
                mAvailableSpeedList.add(SPEED_1_8_X);
                mAvailableSpeedList.add(SPEED_1_4_X);
                mAvailableSpeedList.add(SPEED_1_2_X);
                mAvailableSpeedList.add(SPEED_1_X);
            } else if (fps > 28 && fps < 32) {
                initSpeed = SPEED_1_2_X;
                mAvailableSpeedList.add(SPEED_1_2_X);
                mAvailableSpeedList.add(SPEED_1_X);
                mAvailableSpeedList.add(SPEED_2_X);
                mAvailableSpeedList.add(SPEED_4_X);
            } else if (fps > 58 && fps < 62) {
                initSpeed = SPEED_1_4_X;
                mAvailableSpeedList.add(SPEED_1_4_X);
                mAvailableSpeedList.add(SPEED_1_2_X);
                mAvailableSpeedList.add(SPEED_1_X);
                mAvailableSpeedList.add(SPEED_2_X);
            } else {
                initSpeed = SPEED_1_X;
                mAvailableSpeedList.add(SPEED_1_X);
                mAvailableSpeedList.add(SPEED_2_X);
                mAvailableSpeedList.add(SPEED_4_X);
                mAvailableSpeedList.add(SPEED_8_X);
            }
        } else {
            // Other media default to 1.0. Example: 3840x1920 fails the size check and gets 1/4,
            // 1/2, 1, so the default index is 2; 1920x960 also gets 2x.
            mAvailableSpeedList.add(SPEED_1_4_X);
            mAvailableSpeedList.add(SPEED_1_2_X);
            mAvailableSpeedList.add(SPEED_1_X);
            // 分辨率小于 3456x1728 时才提供2倍速
            if (w < 3456 && h < 1728) {
                mAvailableSpeedList.add(SPEED_2_X);
            }
        }

        final int size = mAvailableSpeedList.size();
        int normalSpeedIndex = 0;
        int iconResIds[] = new int[size];
        int bIconResIds[] = new int[size];
        // For each offered speed finds its icons in mAllSpeedResParam and records the position of
        // initSpeed; the Float is unboxed for both comparisons.
        for (int i = 0; i < size; i++) {
            final Float curI = mAvailableSpeedList.get(i);
            for (SpeedRes sr : mAllSpeedResParam) {
                if (sr.speed == curI) {
                    iconResIds[i] = sr.iconResId;
                    bIconResIds[i] = sr.bIconResId;
                    if (curI == initSpeed) {
                        normalSpeedIndex = i;
                    }
                    break;
                }
            }
        }

        view.initPlaySpeed(iconResIds, bIconResIds);
        // mCurrentPlaySpeedIndex is still -1 here, so the default speed is always sent to the
        // view.
        changePlaySpeed(normalSpeedIndex);
        mSpeedParamsPrepared = true;
    }

    private void checkSpeedSupported(MediaPlayer mediaPlayer) {
        MetaData metaData = mediaPlayer.getMediaMetaData();
        final float fps;
        if (metaData.containsKey("frmR")) {
            fps = metaData.getFloat("frmR");
        } else {
            fps = mediaPlayer.getVideoFormat().getFloat("frmR");
        }
        final int w = metaData.getInteger("widt");
        final int h = metaData.getInteger("heig");
        final String videoCodec = metaData.getString("video-codec");
        int codectype = 0;
        if (!TextUtils.isEmpty(videoCodec)) {
            if (videoCodec.equals("video/avc")) {
                codectype = 0;
            } else if (videoCodec.equals("video/hevc")) {
                codectype = 1;
            }
        }
        List<Float> list = Arrays.asList(0.125f,0.25f,0.5f,1.0f,1.25f,1.5f,1.75f,1.9f,2.0f,3.0f,4.0f,5.0f,6.0f,7.0f,8.0f,9.0f,10.0f,11.0f,12.0f,14.0f,15.0f,16.0f,18.0f,20f);
        for (Float speed : list) {
            final boolean support = PlatformUtils.isPlaybackSpeedSupported(w, h, fps, speed, codectype);
            Log.e("Feng#checkSpeedSupported", String.format("support: %s, w =-> %s, h =-> %s, fps =-> %s, speed =-> %s, codecType =-> %s", support, w, h, fps, speed, codectype));
        }

    }

    /**
     * 播放速率面板设置，显示、隐藏。
     */
    void clickPlaySpeedBtn() {
        // The speed panel cannot open until the speed list and icons exist.
        if (!mSpeedParamsPrepared) return;
        if (mIsPlaySpeedPanelVisible) {
            view.hideSpeedParams();
        } else {
            view.showSpeedParams();
        }
        mIsPlaySpeedPanelVisible = !mIsPlaySpeedPanelVisible;
    }

    /**
     * 切换视频录制比例
     */
    void changeRecordRatio(int ratioIndex) {
        // Repeated selection of the current index is ignored.
        if (mCurrentRecordRatioIndex == ratioIndex) return;
        view.changePlayerRatio(ratioIndex, sRecordRatioItems.get(ratioIndex));
        mCurrentRecordRatioIndex = ratioIndex;
    }

    void showSettingBtn() {
        if (mIsSettingPanelVisible) return;
        view.showSettingPanel();
        mIsSettingPanelVisible = true;
    }

    /**
     * 关闭设置面板
     *
     * @return true 关闭成功
     */
    boolean closeSettingPanel() {
        boolean closed = false;
        if (mIsSettingPanelVisible) {
            view.hideSettingPanel();
            mIsSettingPanelVisible = false;
            closed = true;
        }
        return closed;
    }

    /**
     * 指定播放速率
     */
    void changePlaySpeed(int i) {
        if (mCurrentPlaySpeedIndex == i) return;
        view.changeSpeedParams(i, mAvailableSpeedList.get(i));
        mCurrentPlaySpeedIndex = i;
    }

    /**
     * First press asks the view to start; if it refuses, both flags stay unchanged so the next
     * press asks again. Later presses alternate between pause and continue, with the timer
     * accumulating only the recorded spans.
     */
    void recordVideo() {
        boolean ok = true;
        if (mRecording) {
            mRecordingTimer.onRecordingPause();
            view.pauseRecording();
        } else {
            if (mFirstRecording) {
                ok = view.startRecording();
                if (ok) {
                    mFirstRecording = !mFirstRecording;
                    mRecordingTimer.onRecordingBegin();
                }
            } else {
                view.continueRecording();
                mRecordingTimer.onRecordingBegin();
            }
        }
        if (ok)
            mRecording = !mRecording;
    }

    /**
     * Clears the flag and timer totals; recordTicking is cleared before onRecordingPause so no
     * elapsed time is added, and the timer is cancelled unless playback is still ticking.
     */
    void resetRecord() {
        mRecording = false;
        mRecordingTimer.recordTime = 0L;
        mRecordingTimer.lastRecordStartTime = 0L;
        mRecordingTimer.recordTicking = false;
        mRecordingTimer.onRecordingPause();
    }

    /**
     * Toggles playback and tells the timer, which keeps running while recording ticks.
     */
    void clickPlayVideo() {
        if (mVideoPlaying) {
            view.pauseVideo();
            mRecordingTimer.onPausePlay();
        } else {
            view.playVideo();
            mRecordingTimer.onStartPlay();
        }
        mVideoPlaying = !mVideoPlaying;
    }

    /**
     * Immutable-by-use row of the speed table: speed value plus two drawable ids passed to
     * initPlaySpeed.
     */
    private static final class SpeedRes {
        float speed;
        int iconResId;
        int bIconResId;

        SpeedRes(float speed, int iconResId, int bIconResId) {
            this.speed = speed;
            this.iconResId = iconResId;
            this.bIconResId = bIconResId;
        }
    }

    /**
     * Shared tick source for both displays; recordTime holds the recorded total up to the last
     * pause and lastRecordStartTime the start of the current span.
     */
    private class RecordingTimer extends CountDownTimer {
        long recordTime;
        long lastRecordStartTime;
        boolean recordTicking;
        boolean videoPlayTicking;

        RecordingTimer() {
            // Integer.MAX_VALUE ms total with a 100 ms interval, so it effectively ticks every 100
            // ms until cancelled.
            super(Integer.MAX_VALUE, 100);
        }


        @Override
        public void onTick(long ms) {
            if (videoPlayTicking) view.updateVideoPlayTime();

            if (recordTicking) {
                // Shows the total plus the current span. Example: recordTime 5000, span started at
                // 10000, tick at 12500 shows 7500 ms.
                long r = recordTime + System.currentTimeMillis() - lastRecordStartTime;
                view.updateRecordingDuration(r);
            }
        }

        @Override
        public void onFinish() {

        }

        /**
         * Starts the timer only if playback has not already started it, so one timer serves both
         * uses.
         */
        void onRecordingBegin() {
            lastRecordStartTime = System.currentTimeMillis();
            recordTicking = true;
            if (!videoPlayTicking)
                this.start();
        }

        /**
         * While recording, the finished span is added to recordTime; otherwise the timer is
         * cancelled if playback is not ticking either.
         */
        void onRecordingPause() {
            if (recordTicking) {
                recordTime += System.currentTimeMillis() - lastRecordStartTime;
            } else if (!videoPlayTicking) {
                this.cancel();
            }
            recordTicking = false;
        }

        void onStartPlay() {
            videoPlayTicking = true;
            if (!recordTicking)
                this.start();
        }

        /**
         * Cancels the timer only when recording is not ticking, so the duration display keeps
         * updating.
         */
        void onPausePlay() {
            if (!recordTicking) {
                this.cancel();
            }
            videoPlayTicking = false;
        }

        void clear() {
            recordTime = 0L;
        }
    }
}
