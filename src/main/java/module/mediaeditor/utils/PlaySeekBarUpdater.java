/*
 * Polls a media player every 100 ms and sets a SeekBar's progress to the play position within a
 * start..end window, scaled to per-mille. setMediaPlayerWithPlayTime supplies the player and
 * window, startUpdating begins a self-reposting Handler loop and stopUpdating removes it; before a
 * window is given, the range is 0 to the bar's max.
 */
package module.mediaeditor.utils;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.SeekBar;

import com.zenrinex.android.media.MediaPlayer;

// Updates a {@link SeekBar} to the current time of {@link MediaPlayer} periodically.
public class PlaySeekBarUpdater {
    private SeekBar mSeekBar;
    private MediaPlayer mMediaPlayer = null;
    /**
     * startPosition, endPosition and duration are in player time; duration is always endPosition
     * minus startPosition.
     */
    private int startPosition;
    private int endPosition;
    private int duration;
    private final Handler mHandler;
    private final Runnable mSeekBarUpdateRunnable;

    public PlaySeekBarUpdater(@NonNull SeekBar seekBar) {
        mSeekBar = seekBar;
        startPosition = 0;
        endPosition = mSeekBar.getMax();
        duration = endPosition - startPosition;
        mHandler = new Handler();
        mSeekBarUpdateRunnable = new Runnable() {
            public void run() {
                int curTime = 0;
                if (mMediaPlayer != null &&
                        mMediaPlayer.getState() != MediaPlayer.State.END) {
                    curTime = mMediaPlayer.getCurrentPosition();
                }
                // Times before the window start are skipped, and a zero duration is skipped so the
                // division below never runs on it.
                if (curTime >= startPosition && duration > 0){
                    // Window 2000..6000 ms with curTime 3000 gives (3000 - 2000) / 4000 * 1000 =
                    // 250.
                    int curPosition = (int)((double)(curTime - startPosition) / (double)duration * 1000.0);
                    mSeekBar.setProgress(curPosition);
                }
                mHandler.postDelayed(this, 100);
            }
        };
    }

    public void setMediaPlayerWithPlayTime(MediaPlayer mediaPlayer, int startTime, int endTime) {
        // A null player or an inverted window is ignored and the previous player and window stay
        // in force.
        if (mediaPlayer != null && endTime >= startTime) {
            mMediaPlayer = mediaPlayer;
            startPosition = startTime;
            endPosition = endTime;
            duration = endPosition - startPosition;
        }
    }

    public void startUpdating() {
        mHandler.postDelayed(mSeekBarUpdateRunnable, 100);
    }

    public void stopUpdating() {
        mHandler.removeCallbacks(mSeekBarUpdateRunnable);
    }
}
