/*
 * Polls a media player every 100 ms through a Handler on the constructing thread's looper and
 * moves the seek thumb of a RangeSeekBar to the play position scaled onto 0..1000. setMediaPlayer
 * supplies the player, startUpdating begins a self-reposting loop and stopUpdating removes it;
 * until a player is set, each tick only reschedules itself.
 */
package module.mediaeditor.utils;

import android.os.Handler;

import com.zenrinex.android.media.MediaPlayer;

import module.mediaeditor.view.RangeSeekBar;

// Updates a {@link RangeSeekBar} to the current time of {@link MediaPlayer} periodically.
public class PlayRangeSeekBarUpdater {
    private RangeSeekBar mSeekBar;
    private MediaPlayer mMediaPlayer = null;
    private final Handler mHandler;
    private final Runnable mSeekBarUpdateRunnable;

    public PlayRangeSeekBarUpdater(RangeSeekBar seekBar) {
        mSeekBar = seekBar;
        mHandler = new Handler();
        mSeekBarUpdateRunnable = new Runnable() {
            public void run() {
                int curTime = 0;
                // A player in the END state is not queried, so curTime stays 0 and the thumb moves
                // to the start.
                if (mMediaPlayer != null &&
                        mMediaPlayer.getState() != MediaPlayer.State.END) {
                    curTime = mMediaPlayer.getCurrentPosition();
                }
                if (curTime >= 0 && mMediaPlayer != null){
                    // Position as per-mille of the whole duration: 2500 ms of 10000 ms gives 250.
                    float curPosition = (float)((double)curTime / (double)mMediaPlayer.getDuration() * 1000.0);
                    mSeekBar.setSeekValue(curPosition);
                }
                // Reposting keeps the loop alive until stopUpdating removes the callback.
                mHandler.postDelayed(this, 100);
            }
        };
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    public void startUpdating() {
        mHandler.postDelayed(mSeekBarUpdateRunnable, 100);
    }

    public void stopUpdating() {
        mHandler.removeCallbacks(mSeekBarUpdateRunnable);
    }
}
