/*
 * Shows in a TextView the time played since a start offset, as mm:ss or hh:mm:ss once an hour is
 * reached. A java.util.Timer fires on its own background thread roughly every second, and each
 * tick only posts a runnable to a Handler, so the TextView is changed on the handler's looper
 * thread. setMediaPlayer and setStartPosition set the inputs; startUpdating and stopUpdating
 * control the timer task.
 */
package module.mediaeditor.utils;

import android.os.Handler;
import android.widget.TextView;

import com.zenrinex.android.media.MediaPlayer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

// Updates a <code>TextView</code> to the current time of <code>MediaPlayer</code>.
public class PlayTimeUpdater {
    private MediaPlayer mMediaPlayer = null;
    private TextView mTextView;
    private int startPosition = 0;
    private TimerTaskUpdater mTaskUpdater;
    private final Timer mTimer;
    private final Handler mHandler;
    private final Runnable mTimeUpdateRunnable;

    public PlayTimeUpdater(TextView textView) {
        mTextView = textView;
        mTimer = new Timer();
        mHandler = new Handler();
        mTimeUpdateRunnable= new Runnable() {
            public void run() {
                int curTime = 0;
                if (mMediaPlayer != null &&
                        mMediaPlayer.getState() != MediaPlayer.State.END) {
                    curTime = mMediaPlayer.getCurrentPosition();
                }
                // Before the start offset the text is left unchanged rather than showing a
                // negative time.
                if (curTime >= 0 && curTime >= startPosition) {
                    curTime = curTime - startPosition;
                    long hours = TimeUnit.MILLISECONDS.toHours(curTime);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(curTime) - TimeUnit.HOURS.toMinutes(hours);
                    // Seconds left after whole minutes: 3725000 ms gives 1 h, 62 - 60 = 2 min and
                    // 3725 - 3720 = 5 s, shown as 01:02:05.
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(curTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(curTime));
                    if (hours == 0) {
                        mTextView.setText(String.format("%02d:%02d", minutes, seconds));
                    }else {
                        mTextView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                    }
                }
            }
        };
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public void setStartPosition(int position) {
        startPosition = position;
    }

    public void startUpdating() {
        // Cancels any running task first so only one schedule is active; a cancelled TimerTask
        // cannot be scheduled again, so a fresh instance is made.
        stopUpdating();
        mTaskUpdater = new TimerTaskUpdater();
        // First tick after 10 ms, then one per second.
        mTimer.scheduleAtFixedRate(mTaskUpdater, 10, 1000);
    }

    public void stopUpdating() {
        if (mTaskUpdater!=null){
            mTaskUpdater.cancel();
            mTaskUpdater = null;
        }
    }

    /**
     * Bridges from the timer thread to the handler thread; it does no UI work itself.
     */
    private class TimerTaskUpdater extends TimerTask {

        @Override
        public void run() {
            mHandler.post(mTimeUpdateRunnable);
        }
    }
}
