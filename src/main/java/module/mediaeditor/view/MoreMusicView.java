/*
 * A list row for one downloadable music track, with a play/pause icon, a download button and a
 * cancellable progress display. It keeps no state of its own: play and download state are read
 * from and written to the bound AUDIOS object, so bindData can rebuild the row when it is reused.
 * Clicks flip those flags, update the visible controls at once, and then notify
 * OnMusicPlayListener, which does the actual playback and download work.
 */
package module.mediaeditor.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.protocol.AUDIOS;

public class MoreMusicView extends LinearLayout
        implements View.OnClickListener{

    private ImageView mMusicIcon;
    private TextView mMusicName;

    private RelativeLayout mProgressBarLayout;
    private ProgressBar mProgressBar;
    private TextView mProgressBarText;

    private TextView mDownloadedText;
    private TextView mDownloadBtn;

    /**
     * The bound track is the only source of row state; clicks read and change its fields directly,
     * so onClick expects bindData to have supplied a non-null track first.
     */
    private AUDIOS mAudio;

    private Context mContext;

    private OnMusicPlayListener onMusicPlayListener;

    /**
     * Each callback comes after the row has already updated its own flags and controls for that
     * action.
     */
    public interface OnMusicPlayListener{
        void onPlayMusic(final AUDIOS audios);
        void onStopMusic(final AUDIOS audios);
        void onDownloadMusic(final AUDIOS audios);
        void onStopDownloadMusic(final AUDIOS audios);
    }

    public MoreMusicView(Context context) {
        super(context);
        mContext = context;
    }

    public MoreMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MoreMusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(!isInEditMode()){
            initView();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private void initView(){
        mMusicIcon = (ImageView) findViewById(R.id.music_icon);
        mMusicName = (TextView) findViewById(R.id.title_text);
        mProgressBarLayout = (RelativeLayout) findViewById(R.id.progress_bar_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBarText = (TextView) findViewById(R.id.progress_bar_text);
        mDownloadedText = (TextView) findViewById(R.id.downloaded_text);
        mDownloadBtn = (TextView) findViewById(R.id.download_button);

        // The whole progress area is clickable and acts as the cancel control for a running
        // download.
        mMusicIcon.setOnClickListener(this);
        mProgressBarLayout.setOnClickListener(this);
        mDownloadBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.music_icon:
                // Toggles the shared musicPlaying flag; setSelected on the title goes with the
                // playing state, and bindData restores both from the same flag.
                if(!mAudio.musicPlaying) {
                    mAudio.musicPlaying = true;
                    mMusicIcon.setImageResource(R.drawable.music_pause);
                    mMusicName.setSelected(true);
                    if(onMusicPlayListener != null){
                        onMusicPlayListener.onPlayMusic(mAudio);
                    }
                }
                else{
                    mAudio.musicPlaying = false;
                    mMusicIcon.setImageResource(R.drawable.music_play);
                    mMusicName.setSelected(false);
                    if(onMusicPlayListener != null){
                        onMusicPlayListener.onStopMusic(mAudio);
                    }
                }
                break;
            case R.id.progress_bar_layout:
                // Download and cancel both do nothing for a track with an empty url.
                if(!TextUtils.isEmpty(mAudio.url)){
                    mProgressBarLayout.setVisibility(View.GONE);
                    mDownloadBtn.setVisibility(View.VISIBLE);
                    // Clears the flag but keeps musicDownloadProgress, so a later download click
                    // shows the last recorded percentage instead of zero.
                    mAudio.musicDownloading = false;
                    if(onMusicPlayListener != null){
                        onMusicPlayListener.onStopDownloadMusic(mAudio);
                    }
                }
                break;
            case R.id.download_button:
                if(!TextUtils.isEmpty(mAudio.url)){
                    mProgressBarLayout.setVisibility(View.VISIBLE);
                    // The bar and text start from the stored progress, e.g. 40 shows "40%", rather
                    // than resetting.
                    mProgressBar.setProgress(mAudio.musicDownloadProgress);
                    mProgressBarText.setText(mAudio.musicDownloadProgress + "%");
                    mDownloadBtn.setVisibility(View.GONE);
                    mAudio.musicDownloading = true;
                    if(onMusicPlayListener != null){
                        onMusicPlayListener.onDownloadMusic(mAudio);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void bindData(AUDIOS audio){
        mAudio = audio;
        // A null track is stored but leaves the previous row contents on screen.
        if(mAudio != null) {

            mMusicName.setText(mAudio.name);
            if(mAudio.musicPlaying){
                mMusicIcon.setImageResource(R.drawable.music_pause);
                mMusicName.setSelected(true);
            }
            else{
                mMusicIcon.setImageResource(R.drawable.music_play);
                mMusicName.setSelected(false);
            }

            // Display priority: an active download wins over a local file, and a local file wins
            // over the download button. So a track that is downloading and already has a local
            // path still shows the progress bar.
            if(mAudio.musicDownloading){
                mProgressBarLayout.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(mAudio.musicDownloadProgress);
                mProgressBarText.setText(mAudio.musicDownloadProgress + "%");
                mDownloadedText.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.GONE);
            }
            else if(!TextUtils.isEmpty(mAudio.musicLocalPath)){
                mProgressBarLayout.setVisibility(View.GONE);
                mDownloadedText.setVisibility(View.VISIBLE);
                mDownloadBtn.setVisibility(View.GONE);
            }
            else{
                mProgressBarLayout.setVisibility(View.GONE);
                mDownloadedText.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setOnMusicPlayListener(OnMusicPlayListener onMusicPlayListener) {
        this.onMusicPlayListener = onMusicPlayListener;
    }
}
