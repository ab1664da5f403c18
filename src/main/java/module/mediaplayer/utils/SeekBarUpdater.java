/*
 * Drives a SpotSeekBar from the zenrinex MediaPlayer. A task posted on the Handler reads the
 * position every 50 ms and sets progress in thousandths of the duration, skipping players in the
 * END state. setMediaPlayer also rebuilds the bar's marker spots from the media metadata, decoding
 * a buffer of cut times into one Spot per fixed-size item. startUpdating and stopUpdating start
 * and remove the polling task.
 */
package module.mediaplayer.utils;

import android.os.Handler;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.MetaData;

import java.util.ArrayList;
import java.util.List;

import uikit.component.SpotSeekBar;
import uikit.component.Util;

/**
 * 进度条更新器。用于更新 {@link SpotSeekBar} 的进度。当 MediaPlayer加载了资源，并且调用了
 * {@link MediaPlayer#start()} 方法之后，可以调用{@link #startUpdating()}方法，每隔一小段时间
 * 更新 {@link SpotSeekBar} 的进度；退出视频播放界面时，记得调用 {@link #stopUpdating()} 方法，停止更新 SeekBar 进度
 */
public class SeekBarUpdater {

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


    public SeekBarUpdater(SpotSeekBar seekBar) {
        this.mSeekBar = seekBar;
        this.mHandler = new Handler();
        this.mSeekBarUpdateRunnable = new Runnable() {
            @Override
            public void run() {

                long currentTimeInMill = 0;

                boolean updatePercent = false;

                if(mMediaPlayer != null) {
                    MediaPlayer.State state = mMediaPlayer.getState();
                    // A player in END is not queried for its position, so the bar keeps its last
                    // progress.
                    if(state != MediaPlayer.State.END) {
                        updatePercent = true;
                        currentTimeInMill = mMediaPlayer.getCurrentPosition();
                    }
                }

                if(updatePercent && currentTimeInMill > 0) {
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

        if(mediaPlayer == null || mSeekBar == null) {
            return;
        }

        // Markers are cleared before any early return, so a player without cut metadata leaves the
        // bar with no stale spots.
        mSeekBar.clearSpot();

        MetaData metaData = mediaPlayer.getMediaMetaData();
        if(metaData == null) {
            return;
        }

        int count = metaData.getInteger("cut-count");
        if(count <= 0) {
            return;
        }

        byte[] mData = metaData.getByteBuffer("cut-data");
        if(null == mData || mData.length <= 0) {
            return;
        }

        List<SpotSeekBar.Spot> spots = new ArrayList<SpotSeekBar.Spot>(count);

        // Each cut time takes up this many bytes. count only sizes the list and gates parsing,
        // while the number of spots comes from the buffer length.
        int cutDataItemSize = metaData.getInteger("cut-size-per-point");

        int N = mData.length;

        byte[] cutTimeBuf = new byte[cutDataItemSize];

        SpotSeekBar.Spot spot = null;

        int totalTimeMillSec = mMediaPlayer.getDuration();
        int cutDataItemIdx = 0;
        int cutTimeSec = 0;
        int cutTimeMillSec = 0;
        for(int i = 0;i < N;i++) {
            cutDataItemIdx = i % cutDataItemSize;
            // The bytes of each item are written into cutTimeBuf back to front, so with a size of
            // 4 the bytes a,b,c,d become d,c,b,a before conversion. Trailing bytes that do not
            // fill a whole item produce no spot.
            cutTimeBuf[cutDataItemSize - 1 - cutDataItemIdx] = mData[i];
            if(cutDataItemIdx == (cutDataItemSize - 1)) {
                // 得到一个剪辑数据的时间
                cutTimeSec = Util.byteArrayToInt(cutTimeBuf);
                // 转成毫秒
                cutTimeMillSec =  cutTimeSec * 1000;
                // The decoded value is taken as seconds and scaled, so 90 becomes 90000 ms, the
                // same unit as the totalTimeMillSec given to the Spot.
                spot = new SpotSeekBar.Spot(cutTimeMillSec, totalTimeMillSec);
                spots.add(spot);
            }
        }

        // The spot list is replaced only when at least one item was decoded. Otherwise the bar
        // stays cleared.
        if(Util.isNotEmpty(spots)) {
            mSeekBar.setSpotList(spots);
        }

    }

    public void startUpdating() {
        mHandler.post(mSeekBarUpdateRunnable);
    }

    public void stopUpdating() {
        mHandler.removeCallbacks(mSeekBarUpdateRunnable);
    }

}
