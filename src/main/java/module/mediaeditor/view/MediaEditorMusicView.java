/*
 * A bar of controls for adding background music to a video clip: a progress seek bar, two volume
 * seek bars (original sound and music) and an add/change music button. The bar is built after
 * inflation, and user actions are forwarded through MusicViewListener. The host calls
 * bindToMediaPlayer to set the clip window, passes playback events (play, pause, completion) so
 * the shared PlaySeekBarUpdater starts or stops, and calls setVolumeChangeEnable to switch the
 * volume bars between locked and editable states. Positions from the progress bar become time
 * offsets within the start–end window, not absolute times.
 */
package module.mediaeditor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.madv.R;

import module.mediaeditor.utils.PlaySeekBarUpdater;
import module.mediaeditor.utils.VideoUtil;

public class MediaEditorMusicView extends RelativeLayout
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener{

    /**
     * Start and end stay -1 until bound, so getVideoTimeFromProgress returns 0 before then.
     */
    private int videoDuration = 1000;
    private int mVideoStartTime = -1;
    private int mVideoEndTime = -1;

    /**
     * While false, user drags on the volume bars snap back to fixed values instead of reaching the
     * listener.
     */
    private boolean mVolumeChangeEnable = false;

    private TextView mStartTime;
    private TextView mEndTime;
    private SeekBar mSeekBar;

    private ImageView mSrcVolumeIcon;
    private ImageView mMusicVolumeIcon;
    private SeekBar mOrgVolumeSeekBar;
    private SeekBar mMusicVolumeSeekBar;

    private PlaySeekBarUpdater mSeekBarUpdater;

    private MediaPlayer mMediaPlayer;

    private TextView mAddChangeMusic;

    private MusicViewListener mMusicViewListener;

    private Context mContext;

    /**
     * Progress callbacks carry a time offset from the clip start rather than raw seek bar
     * progress; the volume callbacks carry raw progress.
     */
    public interface MusicViewListener{
        void onMusicStartTrackingTouch(final SeekBar seekBar);
        void onMusicProgressChanged(SeekBar seekBar, final int progress, boolean fromUser);
        void onMusicStopTrackingTouch(final SeekBar seekBar);
        void onOrgVolumeChange(final int volume);
        void onMusicVolumeChange(final int volume);
        void onMusicChangeClick();
    }

    public MediaEditorMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        
    }

    public MediaEditorMusicView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Skips the id lookups in the layout editor preview, where initView is not run.
        if(!isInEditMode()){
            initView();
        }
    }

    private void initView(){

        mStartTime = (TextView) findViewById(R.id.start_time);
        mEndTime = (TextView) findViewById(R.id.end_time);
        mSeekBar = (SeekBar) findViewById(R.id.progress_seek_bar);

        mSrcVolumeIcon = (ImageView) findViewById(R.id.src_volume_icon);
        mMusicVolumeIcon = (ImageView) findViewById(R.id.music_volume_icon);
        mOrgVolumeSeekBar = (SeekBar) findViewById(R.id.org_seek_bar);
        mMusicVolumeSeekBar = (SeekBar) findViewById(R.id.music_seek_bar);

        mAddChangeMusic = (TextView) findViewById(R.id.add_change_music);
        mAddChangeMusic.setText(mContext.getString(R.string.media_edit_music_add));

        mSeekBar.setOnSeekBarChangeListener(this);
        mOrgVolumeSeekBar.setOnSeekBarChangeListener(this);
        mMusicVolumeSeekBar.setOnSeekBarChangeListener(this);

        mAddChangeMusic.setOnClickListener(this);

        // The updater is tied to the progress bar here, so every later playback call depends on
        // initView having run.
        mSeekBarUpdater = new PlaySeekBarUpdater(mSeekBar);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so it does not pass through to views behind this bar.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_change_music:
                if(mMusicViewListener != null){
                    mMusicViewListener.onMusicChangeClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null player is still stored, but the times, labels and updater are left as they were.
     */
    public void bindToMediaPlayer(final MediaPlayer mediaPlayer,
                                  int duration, int startTime, int endTime){
        mMediaPlayer = mediaPlayer;
        if(mMediaPlayer != null) {
            videoDuration = duration;
            mVideoStartTime = startTime;
            mVideoEndTime = endTime;

            // Labels show time relative to the clip start, so the start label is always zero and
            // the end label is the clip length, e.g. 2000–12000 shows 10000.
            VideoUtil.setTimeToTextView(mStartTime, 0);
            VideoUtil.setTimeToTextView(mEndTime, endTime - startTime);

            mSeekBarUpdater.setMediaPlayerWithPlayTime(mMediaPlayer, mVideoStartTime, mVideoEndTime);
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

    public void onMediaPlayerCompletion(){
        mSeekBarUpdater.stopUpdating();
        // Fills the bar at completion, since the updater has just been stopped and cannot reach
        // the end itself.
        mSeekBar.setProgress(mSeekBar.getMax());
    }

    /**
     * The end label is recomputed as the new window length, and the bar returns to zero because
     * old positions no longer map to the same time.
     */
    public void setStartTime(int startTime){
        mVideoStartTime = startTime;
        int tempEndTime = mVideoEndTime - mVideoStartTime;

        VideoUtil.setTimeToTextView(mEndTime, tempEndTime);
        mSeekBar.setProgress(0);
    }

    public void setEndTime(int endTime){
        mVideoEndTime = endTime;
        int tempEndTime = mVideoEndTime - mVideoStartTime;

        VideoUtil.setTimeToTextView(mEndTime, tempEndTime);
        mSeekBar.setProgress(0);
    }

    public void setVolumeChangeEnable(boolean enable){
        // The original-sound icon is reset to its "add" state in both branches, because its bar
        // goes back to 50 either way.
        mSrcVolumeIcon.setImageResource(R.drawable.src_volume_add);
        if(enable) {
            mVolumeChangeEnable = true;
            // These setProgress calls are not from the user, so onProgressChanged ignores them and
            // the listener is not told of the reset volumes.
            mOrgVolumeSeekBar.setProgress(50);
            mMusicVolumeSeekBar.setProgress(50);
            mMusicVolumeIcon.setImageResource(R.drawable.music_volume_add);
            mAddChangeMusic.setText(R.string.media_edit_music_change);
        }
        else{
            mVolumeChangeEnable = false;
            mOrgVolumeSeekBar.setProgress(50);
            mMusicVolumeSeekBar.setProgress(0);
            mMusicVolumeIcon.setImageResource(R.drawable.music_volume_reduce);
            mAddChangeMusic.setText(mContext.getString(R.string.media_edit_music_add));
        }
    }

    public void setMusicViewListener(MusicViewListener musicViewListener){
        mMusicViewListener = musicViewListener;
    }

    /**
     * Treats progress as thousandths of the window: start 2000, end 12000, progress 250 gives
     * (10000 × 0.25) = 2500, an offset from the start. An unbound or reversed window yields 0.
     */
    private int getVideoTimeFromProgress(final int progress){
        int time = 0;
        if(mVideoStartTime != -1 && mVideoEndTime != -1 && mVideoEndTime >= mVideoStartTime){
            int tempDuration = mVideoEndTime - mVideoStartTime;
            time = (int)(tempDuration * (progress / 1000.0));
        }
        return time;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls, including the snap-backs below, come back with fromUser
        // false and are ignored here; this also stops the snap-back from calling itself again.
        if (fromUser) {
            if (seekBar == mOrgVolumeSeekBar) {
                if(!mVolumeChangeEnable){
                    mOrgVolumeSeekBar.setProgress(50);
                }
                else {
                    // A zero volume switches the icon to its muted form; any other value shows the
                    // "add" icon.
                    if (progress == 0) {
                        mSrcVolumeIcon.setImageResource(R.drawable.src_volume_reduce);
                    }
                    else {
                        mSrcVolumeIcon.setImageResource(R.drawable.src_volume_add);
                    }
                    if (mMusicViewListener != null) {
                        mMusicViewListener.onOrgVolumeChange(progress);
                    }
                }
            } else if (seekBar == mMusicVolumeSeekBar) {
                if(!mVolumeChangeEnable){
                    mMusicVolumeSeekBar.setProgress(0);
                }
                else{
                    if (progress == 0) {
                        mMusicVolumeIcon.setImageResource(R.drawable.music_volume_reduce);
                    }
                    else {
                        mMusicVolumeIcon.setImageResource(R.drawable.music_volume_add);
                    }
                    if (mMusicViewListener != null) {
                        mMusicViewListener.onMusicVolumeChange(progress);
                    }
                }
            }
            else if (seekBar == mSeekBar) {
                int seekTime = getVideoTimeFromProgress(progress);

                if(mMusicViewListener != null){
                    mMusicViewListener.onMusicProgressChanged(seekBar, seekTime, fromUser);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only the playback bar reports touch start and stop; drags on the volume bars are not
        // forwarded here.
        if(seekBar == mSeekBar){
            if(mMusicViewListener != null){
                mMusicViewListener.onMusicStartTrackingTouch(seekBar);
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(seekBar == mSeekBar){
            if(mMusicViewListener != null){
                mMusicViewListener.onMusicStopTrackingTouch(seekBar);
            }
        }
    }
}
