/*
 * Filter panel for a video: a horizontal list offers image filters from the camera client and a
 * SeekBar shows and sets the play position inside a trimmed start..end window. Clicks pick a
 * filter and user drags become millisecond offsets from the window start, both forwarded to a
 * FilterViewListener. bindToMediaPlayer gives the window to a PlaySeekBarUpdater, which the play,
 * pause and completion calls start and stop.
 */
package module.mediaeditor.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.ImageFilterBean;

import module.home.adapter.CameraFilterAdapter;
import module.mediaeditor.utils.PlaySeekBarUpdater;
import module.mediaeditor.utils.VideoUtil;

import uikit.component.view.HorizontalListView;

public class MediaEditorFilterView extends RelativeLayout implements AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    private Context mContext;
    private HorizontalListView mFilterListView;
    private CameraFilterAdapter mFilterAdapter;
    private TextView mStartTime;
    private TextView mEndTime;
    private SeekBar mSeekBar;
    /**
     * -1 start and end times mean not yet bound, which getVideoTimeFromProgress treats as offset
     * 0.
     */
    private int videoDuration = 1000; //default value
    private int mVideoStartTime = -1;
    private int mVideoEndTime = -1;
    private MediaPlayer mMediaPlayer;
    private PlaySeekBarUpdater mSeekBarUpdater;
    private FilterViewListener mFilterViewListener;


    public MediaEditorFilterView(Context context) {
        this(context, null);
    }

    public MediaEditorFilterView(Context context, AttributeSet attrs) {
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
        mStartTime = (TextView)findViewById(R.id.start_time);
        mEndTime = (TextView)findViewById(R.id.end_time);
        mSeekBar = (SeekBar) findViewById(R.id.progress_seek_bar);
        mFilterListView = (HorizontalListView) findViewById(R.id.filter_list_view);

        // The adapter is built only when filters are available; the context must be an Activity or
        // the cast throws.
        if (MVCameraClient.getInstance().getImageFilters() != null){
            mFilterAdapter = new CameraFilterAdapter((Activity)mContext, MVCameraClient.getInstance().getImageFilters());
            mFilterListView.setAdapter(mFilterAdapter);
        }

        mFilterListView.setOnItemClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBarUpdater = new PlaySeekBarUpdater(mSeekBar);
    }

    /**
     * Consumes all touches reaching the panel so they do not fall through to views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The clicked index is used directly into the client's current filter list, the same list
        // the adapter was built from.
        ImageFilterBean mCurFilter = MVCameraClient.getInstance().getImageFilters().get(i);

        mFilterAdapter.setSelected(i);
        // Marks the row first, then notifies, so the redraw shows the new selection.
        mFilterAdapter.notifyDataSetChanged();
        if(mFilterViewListener!=null)
            mFilterViewListener.onFilterChange(mCurFilter);
    }

    public void bindToMediaPlayer(MediaPlayer mediaPlayer, int duration, int startTime, int endTime){
        mMediaPlayer = mediaPlayer;
        if (mMediaPlayer != null){
            videoDuration = duration;
            mVideoStartTime = startTime;
            mVideoEndTime = endTime;
            VideoUtil.setTimeToTextView(mStartTime, 0);
            // The end label shows the trimmed length: start 2000 and end 8000 show 6000 ms.
            VideoUtil.setTimeToTextView(mEndTime, mVideoEndTime - mVideoStartTime);

            // The updater maps the player's position inside this window onto the bar; a null
            // player never reaches it.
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
        // Polling stops first so a late tick cannot pull the bar back from its end.
        mSeekBar.setProgress(mSeekBar.getMax());
    }

    public void setStartTime(int startTime){
        // Only this view's window and label change and the bar restarts at 0; the updater keeps
        // the window given in bindToMediaPlayer.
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

    public void setFilterViewListener(FilterViewListener listener){
        mFilterViewListener = listener;
    }

    /**
     * Returns an offset from the window start: window 2000..8000 and progress 250 give 6000 * 0.25
     * = 1500 ms. Unbound or inverted windows give 0.
     */
    private int getVideoTimeFromProgress(int progress){
        int time = 0;
        if (mVideoStartTime != -1 && mVideoEndTime != -1 && mVideoEndTime>=mVideoStartTime){
            int tempDuration = mVideoEndTime - mVideoStartTime;
            time = (int)(tempDuration * (progress / 1000.0));
        }

        return time;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are forwarded, so the updater's own setProgress calls do not come back
        // to the listener as seeks.
        if(fromUser){
            int seekTime = getVideoTimeFromProgress(progress);
            if (mFilterViewListener!=null){
                // The value passed in the progress parameter is milliseconds from the window
                // start, not bar progress.
                mFilterViewListener.onFilterProgressChanged(seekBar, seekTime, fromUser);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mFilterViewListener!=null){
            mFilterViewListener.onFilterStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mFilterViewListener!=null){
            mFilterViewListener.onFilterStopTrackingTouch(seekBar);
        }
    }

    /**
     * onFilterProgressChanged receives a millisecond offset from the trimmed start in its progress
     * parameter.
     */
    public interface FilterViewListener{
        void onFilterChange(ImageFilterBean filterBean);

        void onFilterStartTrackingTouch(SeekBar seekBar);

        void onFilterProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onFilterStopTrackingTouch(SeekBar seekBar);
    }
}
