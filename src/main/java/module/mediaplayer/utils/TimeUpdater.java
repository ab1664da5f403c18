/*
 * Shows the playback position of the zenrinex MediaPlayer in a TextView as mm:ss, or as hh:mm:ss
 * from one hour on. A task that reposts itself on the Handler refreshes it every second.
 * startUpdating posts the first run, stopUpdating removes it, and setMediaPlayer may swap the
 * player at any time.
 */
package module.mediaplayer.utils;

import android.os.Handler;
import android.widget.TextView;

import com.zenrinex.android.media.MediaPlayer;

import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * 视频播放时间更新器。用于更新 {@link TextView} 显示的视频播放时长。当 MediaPlayer 加载了视频资源，并且播放
 * 开始后，可以调用 {@link #startUpdating()} 方法更新TextView显示的时长；退出视频播放界面时，记得调用
 * {@link #stopUpdating()} 方法，停止更新TextView显示的时长，避免内存泄漏
 */
public class TimeUpdater {

    /**
     * 显示视频播放时长的 {@link TextView}
     */
    private final TextView mTextView;
    /**
     * 当前播放的 {@link MediaPlayer} 对象
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Handler 对象，用来执行延迟任务
     */
    private final Handler mHandler;
    /**
     * 更新{@link TextView}上显示视频播放时长的任务
     */
    private final Runnable mTimeUpdateRunnable;


    public TimeUpdater(TextView textView) {
        this.mTextView = textView;
        this.mHandler = new Handler();
        this.mTimeUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                long currentTimeInMill = 0;
                // Reading the field once keeps the null check, the state check and the position
                // call on the same player.
                final MediaPlayer mediaPlayer = mMediaPlayer;
                if(mediaPlayer != null) {
                    // A player in END is not asked for its position, so the text keeps the last
                    // time shown.
                    if (mediaPlayer.getState() != MediaPlayer.State.END) {
                        currentTimeInMill = mediaPlayer.getCurrentPosition();
                    }
                }
                // 当前播放的时间
                if(currentTimeInMill > 0) {
                    long hour = TimeUnit.MILLISECONDS.toHours(currentTimeInMill);
                    long min =  TimeUnit.MILLISECONDS.toMinutes(currentTimeInMill) - TimeUnit.HOURS.toMinutes(hour);
                    // Seconds are the remainder after whole minutes: 125000 ms gives min 2 and sec
                    // 125 - 120 = 5, shown as 02:05.
                    long sec =  TimeUnit.MILLISECONDS.toSeconds(currentTimeInMill) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTimeInMill));

                    if(hour == 0) {
                        mTextView.setText(String.format("%02d:%02d", min, sec));
                    }
                    else {
                        mTextView.setText(String.format("%02d:%02d:%02d", hour, min, sec));
                    }
                }

                mHandler.postDelayed(mTimeUpdateRunnable, 1000);
            }
        };

    }

    /**
     * 设置 {@link MediaPlayer} 对象
     * @param mediaPlayer 被设置的 MediaPlayer 对象
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mMediaPlayer = mediaPlayer;
    }

    public void startUpdating() {
        mHandler.post(mTimeUpdateRunnable);
    }

    public void stopUpdating() {
        mHandler.removeCallbacks(mTimeUpdateRunnable);
    }

    /**
     * Posts the update task onto mHandler so that a java.util.Timer thread can trigger it on the
     * Handler's thread.
     */
    private class TimerTaskUpdater extends TimerTask {

        @Override
        public void run() {
            mHandler.post(mTimeUpdateRunnable);
        }
    }

}
