/*
 * Polls an android.media.MediaPlayer and moves a SpotSeekBar to the playback position.
 * startUpdating posts a task that reads the position, scales it to the bar and reposts itself
 * every 50 ms, and stopUpdating removes that task. setMediaPlayer can swap the player at any time,
 * and the loop keeps running even while no player is set.
 */
package module.mediaplayer.utils;

import android.media.MediaPlayer;
import android.os.Handler;

import uikit.component.SpotSeekBar;

/**
 * 进度条更新器。用于更新 {@link SpotSeekBar} 的进度。当 MediaPlayer加载了资源，并且调用了
 * {@link android.media.MediaPlayer#start()} 方法之后，可以调用{@link #startUpdating()}方法，每隔一小段时间
 * 更新 {@link SpotSeekBar} 的进度；退出视频播放界面时，记得调用 {@link #stopUpdating()} 方法，停止更新 SeekBar 进度
 */
public class SeekBarNormalUpdater {

    /**
     * 进度条控件
     */
    private final SpotSeekBar mSeekBar;
    /**
     * 视频播放器
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Handler对象，用于执行延迟任务
     */
    private final Handler mHandler;
    /**
     * 更新 {@link SpotSeekBar} 的任务
     */
    private final Runnable mSeekBarUpdateRunnable;


    public SeekBarNormalUpdater(SpotSeekBar seekBar) {
        this.mSeekBar = seekBar;
        // The Handler binds to the Looper of the thread that constructs this object, so the update
        // task runs on that thread.
        this.mHandler = new Handler();
        this.mSeekBarUpdateRunnable = new Runnable() {
            @Override
            public void run() {

                long currentTimeInMill = 0;

                if(mMediaPlayer != null) {
                    currentTimeInMill = mMediaPlayer.getCurrentPosition();
                }

                if(currentTimeInMill > 0) {
                    // Progress is in thousandths of the duration: a position of 30000 ms in a
                    // 120000 ms video gives 30000*1000/120000 = 250.
                    int percent = (int)((currentTimeInMill * 1000) / mMediaPlayer.getDuration());
                    // 更新 SeekBar CurrentPoint 的位置
                    mSeekBar.setProgress(percent);
                }

                mHandler.postDelayed(mSeekBarUpdateRunnable, 50);
            }
        };
    }

    /**
     * 设置 {@link MediaPlayer} 对象
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mMediaPlayer = mediaPlayer;
    }

    public void startUpdating() {
        mHandler.post(mSeekBarUpdateRunnable);
    }

    public void stopUpdating() {
        // removeCallbacks drops every pending post of the task, including extra chains started by
        // repeated startUpdating calls.
        mHandler.removeCallbacks(mSeekBarUpdateRunnable);
    }

}
