/*
 * Trimming panel for a video: a RangeSeekBar holds the cut start, cut end and play position on a
 * 0..1000 scale, and a second SeekBar picks a playback speed factor. The view listens to both
 * bars, turns per-mille values into milliseconds using the video duration, updates its time labels
 * and forwards the results to a CutViewListener. bindToMediaPlayer must run after inflation to
 * enable the bars and set the range; play, pause and completion calls then start or stop a
 * PlayRangeSeekBarUpdater that moves the play position.
 */
package module.mediaeditor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.madv.R;

import foundation.activeandroid.util.Log;

import module.mediaeditor.utils.PlayRangeSeekBarUpdater;
import module.mediaeditor.utils.VideoUtil;

public class MediaEditorCutView extends RelativeLayout implements RangeSeekBar.RangeSeekBarListener, SeekBar.OnSeekBarChangeListener{

    private Context mContext;
    private TextView mStartTime;
    private TextView mEndTime;
    private TextView mCutStartTime;
    private TextView mCutEndTime;
    private TextView mFPSTextView;
    private TimeLineView mTimeLineView;
    private RangeSeekBar mRangeSeekBar;
    private SeekBar mFPSSeekBar;
    private String videoURI;
    /**
     * Before binding, a duration of 1000 makes per-mille and milliseconds equal.
     */
    private int videoDuration = 1000; //default value
    /**
     * -1 means not yet bound; set in bindToMediaPlayer.
     */
    private int mVideoStartTime = -1;
    private int mVideoEndTime = -1;
    /**
     * mVideoPlayStart, mVideoPlaySeek and mVideoPlayEnd are bar values on the 0..1000 scale, not
     * milliseconds.
     */
    private float mVideoPlayStart = 0.0f;
    private float mVideoPlaySeek = 0.0f;
    private float mVideoPlayEnd = 1000.0f; //default value
    /**
     * Speed factor chosen on the FPS bar, from 1/16 to 16.
     */
    private float mVideoFPSMultiple = 1.0f;

    private MediaPlayer mMediaPlayer;
    private PlayRangeSeekBarUpdater mSeekBarUpdater;
    private CutViewListener mCutViewListener;

    public MediaEditorCutView(Context context) {
        this(context, null);
    }

    public MediaEditorCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            initView();
        }
    }

    private void initView(){
        mStartTime = (TextView) findViewById(R.id.start_time);
        mCutStartTime = (TextView) findViewById(R.id.cut_start_time);
        mCutEndTime = (TextView) findViewById(R.id.cut_end_time);
        mEndTime = (TextView) findViewById(R.id.end_time);
        mTimeLineView = (TimeLineView) findViewById(R.id.video_time_line);
        mRangeSeekBar = (RangeSeekBar) findViewById(R.id.video_range_seek_bar);
        mFPSTextView = (TextView) findViewById(R.id.cur_fps_text);
        mFPSSeekBar = (SeekBar) findViewById(R.id.fps_seek_bar);

        mRangeSeekBar.setRangeChangeListener(this);
        mFPSSeekBar.setOnSeekBarChangeListener(this);
        // Both bars stay disabled until bindToMediaPlayer receives a player.
        mRangeSeekBar.setEnabled(false);
        mFPSSeekBar.setEnabled(false);

        mVideoPlayStart = mRangeSeekBar.getMinValue();
        mVideoPlaySeek = mRangeSeekBar.getSeekValue();
        mVideoPlayEnd = mRangeSeekBar.getMaxValue();
        // The label must already be found, since the conversion also writes its text.
        mVideoFPSMultiple = getFPSFromProgress(mFPSSeekBar.getProgress());

        mSeekBarUpdater = new PlayRangeSeekBarUpdater(mRangeSeekBar);
    }

    /**
     * Consumes every touch that reaches this view so it does not pass to views behind the panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setVideoURI(String uri){
        videoURI = uri;
        if (mTimeLineView!=null){
            mTimeLineView.setVideoURI(videoURI);
        }
    }

    /**
     * Milliseconds in, per-mille out: with a 20000 ms video, 5000 ms puts the thumb at 250.
     */
    public void setSeekTime(int seekTime){
        float progress = getProgressFromVideoTime(seekTime);
        mRangeSeekBar.setSeekValue(progress);
    }

    /**
     * Maps steps 0..8 to a speed factor and updates the label; any other value falls back to 1X.
     */
    private float getFPSFromProgress(int progress){
        float fps;
        String fpsTip;
        switch (progress){
            case 0:
                fps = 0.0625f;
                fpsTip = "1/16X";
                break;
            case 1:
                fps = 0.125f;
                fpsTip = "1/8X";
                break;
            case 2:
                fps = 0.25f;
                fpsTip = "1/4X";
                break;
            case 3:
                fps = 0.5f;
                fpsTip = "1/2X";
                break;
            case 4:
                fps = 1.0f;
                fpsTip = "1X";
                break;
            case 5:
                fps = 2.0f;
                fpsTip = "2X";
                break;
            case 6:
                fps = 4.0f;
                fpsTip = "4X";
                break;
            case 7:
                fps = 8.0f;
                fpsTip = "8X";
                break;
            case 8:
                fps = 16.0f;
                fpsTip = "16X";
                break;
            default:
                fps = 1.0f;
                fpsTip = "1X";
        }

        // Every conversion rewrites the label, so the shown speed always follows the last progress
        // converted.
        mFPSTextView.setText(fpsTip);

        return fps;
    }

    private int getVideoTimeFromProgress(float progress){
        // With a 20000 ms video, progress 250 gives 20000 * 0.25 = 5000 ms; the cast truncates
        // toward zero.
        int time = (int)(videoDuration * (progress / 1000.0));
        Log.e("Dev", String.format("getVideoTimeFromProgress time =-> %s， progress =-> %s", time, progress));

        return time;
    }

    private float getProgressFromVideoTime(int time){
        // Inverse of the above: 5000 ms of 20000 gives 250; with videoDuration 0 the float
        // division gives infinity or NaN instead of throwing.
        float progress = time * 1000.0f / videoDuration;
        Log.e("Dev", String.format("setSeekTime time =-> %s， progress =-> %s", time, progress));
        return progress;
    }

    /**
     * Implement the RangeSeekBar  Listener
     */

    @Override
    public void onStartTouch(RangeSeekBar rangeSeekBar) {
        if (mCutViewListener != null){
            mCutViewListener.onStartTouch();
        }
    }

    @Override
    public void onMinChanged(RangeSeekBar rangeSeekBar, float minChanged, boolean fromUser) {
        // Stores the bar value, converts it to milliseconds, refreshes the cut-start label and
        // reports milliseconds to the listener.
        mVideoPlayStart = minChanged;
        int startTime = getVideoTimeFromProgress(mVideoPlayStart);
        setStartTime(startTime);

        if (mCutViewListener != null){
            mCutViewListener.onMinChanged(startTime, fromUser);
        }
    }

    @Override
    public void onMaxChanged(RangeSeekBar rangeSeekBar, float maxChanged, boolean fromUser) {
        // Same path as onMinChanged for the cut end.
        mVideoPlayEnd = maxChanged;
        int endTime = getVideoTimeFromProgress(mVideoPlayEnd);
        setEndTime(endTime);

        if (mCutViewListener != null){
            mCutViewListener.onMaxChanged(endTime, fromUser);
        }
    }

    @Override
    public void onSeekChanged(RangeSeekBar rangeSeekBar, float seekChanged, boolean fromUser) {
        // The seek position updates no label; only the listener hears of it, in milliseconds.
        mVideoPlaySeek = seekChanged;
        int seekTime = getVideoTimeFromProgress(mVideoPlaySeek);
        if (mCutViewListener != null){
            mCutViewListener.onSeekChanged(seekTime, fromUser);
        }
    }

    @Override
    public void onStopTouch(RangeSeekBar rangeSeekBar) {
        if (mCutViewListener != null){
            mCutViewListener.onStopTouch();
        }
    }


    /**
     * Implement the SeekBar Listener
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The speed is reported for programmatic changes too; fromUser tells the listener which it
        // is.
        mVideoFPSMultiple = getFPSFromProgress(progress);
        if (mCutViewListener != null){
            mCutViewListener.onFPSChanged(mVideoFPSMultiple, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Touches on the speed bar reach the listener through the same onStartTouch and
        // onStopTouch as the range bar, so the listener cannot tell the two apart.
        if (mCutViewListener != null){
            mCutViewListener.onStartTouch();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mCutViewListener != null){
            mCutViewListener.onStopTouch();
        }
    }

    /**
     * Order matters: videoDuration is set before the bar values are computed from it. With
     * duration 20000, start 2000 and end 8000, the handles go to 100 and 400 and the outer labels
     * show 0 and 20000 ms. A null player leaves the bars and range as they were.
     */
    public void bindToMediaPlayer(MediaPlayer mediaPlayer, int duration, int startTime, int endTime) {
        mMediaPlayer = mediaPlayer;
        if (mMediaPlayer != null){
            mRangeSeekBar.setEnabled(true);
            mFPSSeekBar.setEnabled(true);
            videoDuration = duration;
            mVideoStartTime = startTime;
            mVideoEndTime = endTime;
            VideoUtil.setTimeToTextView(mStartTime, 0);
            VideoUtil.setTimeToTextView(mEndTime, videoDuration);
            mRangeSeekBar.setMinValue(getProgressFromVideoTime(mVideoStartTime));
            mRangeSeekBar.setMaxValue(getProgressFromVideoTime(mVideoEndTime));
            setStartTime(mVideoStartTime);
            setEndTime(mVideoEndTime);
            // Only from here does the updater have a player to poll.
            mSeekBarUpdater.setMediaPlayer(mMediaPlayer);
        }
    }

    public void stopUpdating(){
        mSeekBarUpdater.stopUpdating();
    }

    public void onMediaPlayerPlay(){
        mSeekBarUpdater.startUpdating();
    }

    public void onMediaPlayerPause(){
        mSeekBarUpdater.stopUpdating();
    }

    /**
     * Polling stops first so a late tick cannot move the thumb back from the end handle.
     */
    public void onMediaPlayerCompletion(){
        mSeekBarUpdater.stopUpdating();
        mRangeSeekBar.setSeekValue(mRangeSeekBar.getMaxValue());
    }

    public void setStartTime(int startTime){
        VideoUtil.setTimeToTextView(mCutStartTime, startTime);
    }

    public void setEndTime(int endTime){
        VideoUtil.setTimeToTextView(mCutEndTime, endTime);
    }

    public void setCutViewListener(CutViewListener listener){
        mCutViewListener = listener;
    }

    /**
     * All times passed to the listener are milliseconds of the whole video; fps is the speed
     * factor.
     */
    public interface CutViewListener{
        void onStartTouch();

        void onMinChanged(int startTime, boolean fromUser);

        void onMaxChanged(int endTime, boolean fromUser);

        void onSeekChanged(int seekTime, boolean fromUser);

        void onStopTouch();

        void onFPSChanged(float fps, boolean fromUser);
    }
}
