/*
 * Plays, previews and exports panoramic video by pairing a media player with one of two GL
 * renderers on top of PanoramaControlView. When the view's surface texture becomes available, a
 * playback renderer is built on a background executor. Once that renderer reports ready, the
 * player is prepared asynchronously in PLAYBACK or PREVIEW mode. onPrepared then hands the player
 * a new Surface over the renderer's video texture and restores the saved position or resumes play;
 * in EXPORT mode it starts an encoder into a timestamped file instead. The player callbacks read
 * shared flags (videoPlaying, videoPlayerPosition, mSeekLock, mDestroyed) to decide whether to
 * keep playing, and most player events are passed on to an optional OnPlayerStatusChangeListener.
 */
package module.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import bootstrap.appContainer.AppStorageManager;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zenrinex.android.media.MediaEditorInfo;
import com.zenrinex.android.media.MediaInfo;
import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.android.media.TextureMovieEncoder2;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.common.ExportHelper;
import com.zenrinex.madv.connection.AMBARequest;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.gles.MadvTextureRenderer;
import com.zenrinex.madv.gles.MadvVideoExportTextureRenderer;
import com.zenrinex.madv.gles.MadvVideoTextureRenderer;
import com.zenrinex.madv.gles.TextureSurfaceRenderer;
import com.zenrinex.madv.model.MVCameraDevice;

import foundation.helper.SystemInfo;

import java.io.File;
import java.util.Date;

import module.utils.DateUtil;
import module.utils.MediaScannerUtil;

import uikit.component.Util;

public class VideoPlayerControlView extends PanoramaControlView
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoBadDataListener,
        MediaPlayer.OnExportProgressListener, MediaPlayer.OnExportCompleteListener,
        MadvVideoTextureRenderer.StateListener {
    public static final String TAG = "VideoPlayer";

    /**
     * In VIDEO_MODEL_RTP, pausing stops the player, and a completed stream is replayed on a newly
     * created player. In VIDEO_MODEL_NORMAL, the player pauses and replays in place.
     */
    public static final int VIDEO_MODEL_NORMAL = 1;
    public static final int VIDEO_MODEL_RTP = 2;

    private int mVideoPlayerModel = VIDEO_MODEL_NORMAL;
    private MediaPlayer mMediaPlayer;

    /**
     * Data source for PREVIEW and EXPORT modes; while it is null, neither mode prepares the
     * player.
     */
    private MediaEditorInfo mMediaEditorInfo;
    private OnPlayerStatusChangeListener mOnPlayerStatusChangeListener;

    /**
     * Surface over the current renderer's video texture, handed to the player in onPrepared; the
     * old one is released before each replacement and in onDestroy.
     */
    private Surface mSurface;

    /**
     * Pending resume position in ms. onPrepared seeks to it only when it is above 0 and below the
     * duration, then clears it. A value of 0 when the renderer becomes ready triggers the
     * thumbnail load. getCurrentPlayPosition also overwrites it with the live position.
     */
    private int videoPlayerPosition = 0;
    /**
     * Passed unchanged to the export encoder as its quality argument.
     */
    private int exportVideoQualityMode = 0;
    /**
     * Desired play state, not the player's actual state; onResume, onPrepared, onSeekComplete and
     * onCompletion read it to decide whether to call playVideoPlayer.
     */
    private boolean videoPlaying = false;
    /**
     * While true, a finished seek does not restart playback even if videoPlaying is set.
     */
    private boolean mSeekLock = false;
    private boolean mExportLimit1080 = false;
    private boolean isLoopPlay = false;

    private String mVideoURI;
    private ExportHelper mExportHelper;

    /**
     * Applied once: the first prepare that finds "disp-mode" metadata sets the render model and
     * clears this flag, so later prepares keep the current model.
     */
    protected boolean mUseKeyDisplayMode = true;

    /**
     * Selects the data source and renderer used. EXPORT makes onResume, onPause, stop and both
     * surface-texture callbacks return early.
     */
    private MediaPlayer.Mode mPlayerMode = MediaPlayer.Mode.PLAYBACK;
    private MadvVideoExportTextureRenderer mExportRenderer;

    /**
     * File the export encoder writes; set in onPrepared and reported to the listener in
     * onExportComplete.
     */
    private File mOutputFile = null;
    private File mOutputFileFolder = new File(AppStorageManager.getExportAlbumDir());
    /**
     * Set once by onDestroy; later renderer and surface callbacks, and the background renderer
     * creation, check it.
     */
    private boolean mDestroyed;

    /**
     * Read only in createTextureRenderer, so a new value affects only renderers created after the
     * call.
     */
    private float mTargetFPS = 30;

    /**
     * When true, onPrepared keeps the current mRenderModel rather than taking the file's
     * "disp-mode" value.
     */
    private boolean mIsContinuousBrowserMode;

    private float mPlaybackSpeed = 1.0f;

    public void setTargetFPS(float targetFPS) {
        mTargetFPS = targetFPS;
    }

    public void setContinuousBrowserMode(boolean continuousBrowserMode) {
        mIsContinuousBrowserMode = continuousBrowserMode;
    }

    /**
     * Reads the phone gyro setting for argument 1 before any renderer exists, so
     * createTextureRenderer can apply it.
     */
    public VideoPlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsPhoneGyroEnabled = SystemInfo.getPhoneGyroStatus(1);
    }

    public VideoPlayerControlView(Context context) {
        this(context, null);
        mIsPhoneGyroEnabled = SystemInfo.getPhoneGyroStatus(1);
    }

    /**
     * Forwards each frame timestamp reported by the renderer's StateListener to the host listener.
     */
    @Override
    public void onSurfaceTextureTimestampUpdated(SurfaceTexture surfaceTexture) {
        if (mOnPlayerStatusChangeListener != null) {
            mOnPlayerStatusChangeListener.onSurfaceTextureTimestampUpdated(surfaceTexture);
        }
    }

    /**
     * Runs on the background task started by onSurfaceTextureAvailable. It builds the playback
     * renderer over this view's SurfaceTexture for mVideoURI, then applies the target FPS, gyro
     * adjustment, watermark and phone-gyro state before setupTextureRenderer runs.
     */
    @Override
    protected void createTextureRenderer(int width, int height) {
        mRenderer = new MadvVideoTextureRenderer(mContext,
                mVideoURI, getTextureView().getSurfaceTexture(), width, height, this);
        mRenderer.setTargetFPS(mTargetFPS);

        mRenderer.setGyroAdjustEnabled(isGyroAdjustEnabled());
        setRenderWatermark(mRenderWatermark);

        setPhoneGyroEnabled(isPhoneGyroEnabled(), false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The player exists only after inflation, so methods that use mMediaPlayer without a null
        // check need onFinishInflate to have run.
        mMediaPlayer = new MediaPlayer(mContext);
        mMediaPlayer.setScreenOnWhilePlaying(true);

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnVideoBadDataListener(this);
        mMediaPlayer.setOnExportProgressListener(this);
        mMediaPlayer.setOnExportCompleteListener(this);
    }

    /**
     * Null or empty input is ignored, so the previous URI stays in effect.
     */
    public void setVideoURI(String videoURI) {
        if (!TextUtils.isEmpty(videoURI)) {
            mVideoURI = videoURI;
        }
    }

    public void setLoopPlay(boolean loopPlay) {
        isLoopPlay = loopPlay;
    }

    public void setPlayerMode(MediaPlayer.Mode mode) {
        mPlayerMode = mode;
    }

    public MediaPlayer.Mode getPlayerMode() {
        return mPlayerMode;
    }

    public void setMediaEditorInfo(MediaEditorInfo info) {
        mMediaEditorInfo = info;
    }

    public void setVideoPlayerModel(int mode) {
        mVideoPlayerModel = mode;
    }

    public void setOnPlayerStatusChangeListener(OnPlayerStatusChangeListener l) {
        mOnPlayerStatusChangeListener = l;
    }

    public void setCurrentPlayPosition(int ms) {
        videoPlayerPosition = ms;
    }

    /**
     * Returns 0 when there is no player or it is IDLE, END or COMPLETED, so a finished video
     * reports 0 rather than its duration. In any other state it also updates the cached resume
     * position.
     */
    public int getCurrentPlayPosition() {
        if (mMediaPlayer == null ||
                mMediaPlayer.getState() == MediaPlayer.State.IDLE ||
                mMediaPlayer.getState() == MediaPlayer.State.END ||
                mMediaPlayer.getState() == MediaPlayer.State.COMPLETED) {
            return 0;
        } else {
            videoPlayerPosition = mMediaPlayer.getCurrentPosition();
            return videoPlayerPosition;
        }
    }

    /**
     * Records intent only; it neither starts nor stops the player.
     */
    public void setCurrentPlayStatus(boolean isPlaying) {
        videoPlaying = isPlaying;
    }

    public boolean getCurrentPlayStatus() {
        return videoPlaying;
    }

    public void setExportVideoQualityMode(int mode) {
        exportVideoQualityMode = mode;
    }

    /**
     * Needs a live player; after onDestroy mMediaPlayer is null.
     */
    public MediaPlayer.State getPlayState() {
        return mMediaPlayer.getState();
    }

    public MadvVideoExportTextureRenderer getExportRenderer() {
        return mExportRenderer;
    }

    /**
     * Returns the player to its initial state and re-registers this view as listener, along with
     * screen-on. The three start*Mode methods call it before setting a new data source, and
     * playVideoPlayer calls it on a freshly created player.
     */
    public void resetMediaPlayer() {
        mMediaPlayer.reset();
        mMediaPlayer.setScreenOnWhilePlaying(true);

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnVideoBadDataListener(this);
        mMediaPlayer.setOnExportProgressListener(this);
        mMediaPlayer.setOnExportCompleteListener(this);
    }

    /**
     * The speed is kept in mPlaybackSpeed even when the player rejects the change with
     * IllegalStateException in its current state.
     */
    public void setPlaySpeed(float speed){
        mPlaybackSpeed = speed;
        if(mMediaPlayer!= null){
            try {
                mMediaPlayer.setSpeed(mPlaybackSpeed);
            }catch (IllegalStateException e){
                //do nothing
            }
        }
    }

    /**
     * Dispatches on player state. PREPARED and PAUSED play at once and notify onPlay. INITIALIZED
     * starts preparation, and onPrepared later plays when videoPlaying is set. All other states do
     * nothing.
     */
    public void playVideoPlayer() {
        if (mMediaPlayer != null) {
            MediaPlayer.State mState = mMediaPlayer.getState();
            if (mVideoPlayerModel == VIDEO_MODEL_RTP) {
                if (mState == MediaPlayer.State.PREPARED || mState == MediaPlayer.State.PAUSED) {
                    mMediaPlayer.play();
                    if (mOnPlayerStatusChangeListener != null) {
                        mOnPlayerStatusChangeListener.onPlay(mMediaPlayer);
                    }
                } else if (mState == MediaPlayer.State.COMPLETED) {
                    // A completed RTP player is released and replaced with a new instance.
                    // resetMediaPlayer then registers the listeners on it before preparation
                    // restarts.
                    mMediaPlayer.release();
                    mMediaPlayer = null;

                    mMediaPlayer = new MediaPlayer(mContext);
                    resetMediaPlayer();

                    startMediaPlayerPrepare();
                } else if (mState == MediaPlayer.State.INITIALIZED) {
                    startMediaPlayerPrepare();
                }
            } else {
                // Outside RTP, a COMPLETED player is played again directly without re-preparing.
                if (mState == MediaPlayer.State.PREPARED || mState == MediaPlayer.State.PAUSED
                        || mState == MediaPlayer.State.COMPLETED) {
                    mMediaPlayer.play();
                    if (mOnPlayerStatusChangeListener != null) {
                        mOnPlayerStatusChangeListener.onPlay(mMediaPlayer);
                    }
                } else if (mState == MediaPlayer.State.INITIALIZED) {
                    startMediaPlayerPrepare();
                }
            }
        }
    }

    /**
     * Acts only on a PLAYING player, and notifies onPause only then. RTP streams are stopped
     * rather than paused. videoPlaying is left unchanged, so onResume can resume.
     */
    public void pauseVideoPlayer() {
        if (mMediaPlayer != null) {
            MediaPlayer.State mState = mMediaPlayer.getState();
            if (mState == MediaPlayer.State.PLAYING) {
                if (mVideoPlayerModel == VIDEO_MODEL_RTP) {
                    mMediaPlayer.stop();
                } else {
                    mMediaPlayer.pause();
                }
                if(mOnPlayerStatusChangeListener !=null){
                    mOnPlayerStatusChangeListener.onPause(mMediaPlayer);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // During export the player keeps running regardless of activity lifecycle.
        if (mPlayerMode == MediaPlayer.Mode.EXPORT) return;
        // Resumes only when the renderer is ready and play was intended before the pause.
        if (null != mRenderer && mRenderer.isReady()) {
            if (videoPlaying) {
                playVideoPlayer();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPlayerMode == MediaPlayer.Mode.EXPORT) return;
        pauseVideoPlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs once asynchronous preparation finishes. In playback and preview it picks the display
     * mode, attaches a fresh Surface over the renderer's video texture, then either seeks to the
     * saved position or plays. In export it attaches the export renderer's texture and starts
     * encoding. Both branches do nothing further if their renderer is not ready yet.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        showLoadingView(false);
        if (mOnPlayerStatusChangeListener != null) {
            mOnPlayerStatusChangeListener.onPrepared(mMediaPlayer);
        }

        if (mPlayerMode != MediaPlayer.Mode.EXPORT) {
            if (null != mRenderer && mRenderer.isReady()) {
                if (mUseKeyDisplayMode && mMediaPlayer.getMediaMetaData().containsKey("disp-mode")) {
                    int displayMode;
                    if (mIsContinuousBrowserMode) {
                        displayMode = mRenderModel;
                    } else {
                        displayMode = mMediaPlayer.getMediaMetaData().getInteger("disp-mode");
                        // A negative "disp-mode" value falls back to 3.
                        if (displayMode < 0) {
                            displayMode = 3;
                        }
                    }
                    setRenderModel(displayMode);
                    mUseKeyDisplayMode = false;
                    if (mOnPlayerStatusChangeListener != null) {
                        mOnPlayerStatusChangeListener.onDisplayModeChange(mMediaPlayer, displayMode);
                    }
                }
                // The renderer learns the player and input size before the Surface is attached, so
                // the first decoded frames arrive with dimensions already set.
                mRenderer.onMediaPlayerPrepared(mediaPlayer);
                mRenderer.setInputSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());

                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                mSurface = new Surface(((MadvVideoTextureRenderer) mRenderer).getVideoTexture());
                mMediaPlayer.setSurface(mSurface);

                // Example: a saved 5000 ms with a 60000 ms duration seeks to 5000 and clears the
                // value, and onSeekComplete then plays if videoPlaying. A saved 60000 is not
                // sought and is not cleared, so play starts from the beginning when videoPlaying
                // is set.
                if (videoPlayerPosition > 0 && videoPlayerPosition < mediaPlayer.getDuration()) {
                    mMediaPlayer.seekTo(videoPlayerPosition);
                    videoPlayerPosition = 0;
                } else if (videoPlaying) {
                    playVideoPlayer();
                }
            }
        } else {
            if (null != mExportRenderer && mExportRenderer.isReady()) {
                // In export, the input size comes from the ExportHelper set in
                // startMediaPlayerExport, not from the decoded video.
                int[] wh = mExportHelper.getExportWH();
                mExportRenderer.onMediaPlayerPrepared(mediaPlayer);
                mExportRenderer.setInputSize(wh[0], wh[1]);
                mExportRenderer.setFilterID(mFilterID);

                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                mSurface = new Surface(mExportRenderer.getVideoTexture());
                mMediaPlayer.setSurface(mSurface);

                if (!mOutputFileFolder.exists()) {
                    mOutputFileFolder.mkdirs();
                }
                // The file name has one-second resolution, so two exports started within the same
                // second target the same name.
                String fileName = DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".mp4";
                mOutputFile = new File(mOutputFileFolder, fileName);
                // The encoder is started before play() is called, and play() is called only from
                // PREPARED.
                mExportRenderer.startEncoder(mOutputFile, mRenderModel, exportVideoQualityMode, true);
                MediaPlayer.State mState = mMediaPlayer.getState();
                if (mState == MediaPlayer.State.PREPARED) {
                    mMediaPlayer.play();
                }
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        boolean handled = true;
        switch (what) {
            // buffering start
            case MediaInfo.BUFFERING_START:
                if (videoPlaying) {
                    showLoadingView(true);
                }
                break;
            // buffering end
            case MediaInfo.BUFFERING_END:
                showLoadingView(false);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Restarts playback after a seek unless a seek lock is held or playback was not wanted.
        if (!mSeekLock && videoPlaying) {
            playVideoPlayer();
        }
        if(mOnPlayerStatusChangeListener != null){
            mOnPlayerStatusChangeListener.onSeekComplete(mediaPlayer);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The intent flag is cleared before the listener runs, so the listener sees playback as
        // ended. With looping, the flag is restored and playVideoPlayer replays from COMPLETED; in
        // RTP model that means rebuilding the player.
        if (videoPlaying) {
            videoPlaying = false;
        }
        if (mOnPlayerStatusChangeListener != null) {
            mOnPlayerStatusChangeListener.onCompletion(mediaPlayer);
        }
        if (isLoopPlay) {
            videoPlaying = true;
            playVideoPlayer();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mOnPlayerStatusChangeListener != null) {
            mOnPlayerStatusChangeListener.onError(mediaPlayer, what);
        }
        return true;
    }

    @Override
    public void onVideoBadData(MediaPlayer mediaPlayer, int i) {
    }

    @Override
    public void onExportComplete(MediaPlayer mediaPlayer) {
        if (mExportRenderer != null && mExportRenderer.isRunning()) {
            Log.v("VideoPlayerControlView", "#VideoCapture#M.V.E.T.R# : stopEncoder @ onExportComplete");
            mExportRenderer.stopEncoder(new TextureMovieEncoder2.MovieEncoderCallBack() {
                @Override
                public void onRecordStopped() {
                    if (null != mOutputFile) {
                        MediaScannerUtil.scanFile(mOutputFile.getAbsolutePath(), "video/mp4");
                        if (null != mOnPlayerStatusChangeListener) {
                            mOnPlayerStatusChangeListener.onExportComplete(mMediaPlayer, mOutputFile.getPath());
                        }
                    }
                    mExportRenderer.stop();
                    mExportRenderer = null;
                }
            });
        }
    }

    @Override
    public void onExportProgress(MediaPlayer mediaPlayer, int progress) {
        if (mOnPlayerStatusChangeListener != null) {
            mOnPlayerStatusChangeListener.onExportProgress(mediaPlayer, progress);
        }
    }

    public void setSeekLock(boolean lock) {
        mSeekLock = lock;
    }

    /**
     * In normal model a PLAYING player is paused first; for COMPLETED, pauseVideoPlayer does
     * nothing. In RTP model the seek is issued without pausing. Playback resumes from
     * onSeekComplete when videoPlaying is set and no seek lock is held.
     */
    public void seekTo(int ms) {
        if ((mMediaPlayer.getState() == MediaPlayer.State.PLAYING ||
                mMediaPlayer.getState() == MediaPlayer.State.COMPLETED) && mVideoPlayerModel == VIDEO_MODEL_NORMAL) {
            pauseVideoPlayer();
        }
        mMediaPlayer.seekTo(ms);
    }

    private void loadThumbnail() {
        if (!TextUtils.isEmpty(mThumbnailURI)) {
            Uri imageURI = null;
            if (mThumbnailURI.startsWith("https")
                    || mThumbnailURI.startsWith("http")
                    || mThumbnailURI.startsWith("file")
                    || mThumbnailURI.startsWith("content")) {
                imageURI = Uri.parse(mThumbnailURI);
            } else {
                imageURI = Uri.parse("file://" + mThumbnailURI);
            }
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(imageURI)
                    .setProgressiveRenderingEnabled(true)
                    .build();
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            DataSource<CloseableReference<CloseableImage>>
                    dataSource = imagePipeline.fetchDecodedImage(imageRequest, mContext);
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                                     @Override
                                     protected void onNewResultImpl(Bitmap bitmap) {
                                         sendMessageToMainLoop(5, bitmap);
                                     }

                                     @Override
                                     protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                                         sendMessageToMainLoop(4, null);
                                     }
                                 }, CallerThreadExecutor.getInstance()
            );
        }
    }

    /**
     * Stops a playing player, then prepares for PLAYBACK or PREVIEW. EXPORT does nothing here,
     * because export preparation starts from onSurfaceRendererPrepared once the export renderer
     * reports ready.
     */
    public void startMediaPlayerPrepare(){
        if (mMediaPlayer.getState() == MediaPlayer.State.PLAYING) {
            mMediaPlayer.stop();
        }

        if (mPlayerMode == MediaPlayer.Mode.PLAYBACK) {
            startMediaPlayerModePlayback();
        } else if (mPlayerMode == MediaPlayer.Mode.PREVIEW) {
            startMediaPlayerModePreview();
        }
    }

    /**
     * Switches to export. It stops a playing player and tears down the playback renderer, keeping
     * its gyro setting. It retires any previous export renderer and, only in EXPORT mode with a
     * non-empty path, creates a new one. Preparation continues when that renderer reports ready.
     */
    public void startMediaPlayerExport(final String outputFilepath, final ExportHelper exportHelper) {
        mExportHelper = exportHelper;
        if (mMediaPlayer.getState() == MediaPlayer.State.PLAYING) {
            mMediaPlayer.stop();
        }

        boolean bEnabled = true;
        if (mRenderer != null) {
            bEnabled = mRenderer.isGyroAdjustEnabled();
            mRenderer.stop();
            mRenderer = null;
        }

        if (mExportRenderer != null) {
            if (mExportRenderer.isRunning()) {
                Log.v("VideoPlayerControlView", "#VideoCapture#M.V.E.T.R# : stopEncoder @ startMediaPlayerExport");
                final MadvVideoExportTextureRenderer oldRenderer = mExportRenderer;
                // The encoder stops asynchronously. The field is cleared only if it still points
                // at the old renderer, so the renderer created just below is not wiped out when
                // the callback arrives later.
                oldRenderer.stopEncoder(new TextureMovieEncoder2.MovieEncoderCallBack() {
                    @Override
                    public void onRecordStopped() {
                        oldRenderer.stop();
                        if (mExportRenderer == oldRenderer) {
                            mExportRenderer = null;
                        }
                    }
                });
            } else {
                mExportRenderer.stop();
                mExportRenderer = null;
            }
        }
        if (mPlayerMode == MediaPlayer.Mode.EXPORT) {
            if (!Util.isEmpty(outputFilepath)) {
                mExportRenderer = new MadvVideoExportTextureRenderer(mContext, outputFilepath, this, mMediaPlayer);
                mExportRenderer.setGyroAdjustEnabled(bEnabled);
            }
        }
    }

    /**
     * Work to run after an export has fully stopped.
     */
    public interface Action{
        void run();
    };

    public void stopMediaPlayerExport() {
        stopMediaPlayerExport(null);
    }

    /**
     * The action runs once on every path: immediately when there is no export renderer or its
     * encoder is not running, or from the encoder's stop callback otherwise.
     */
    public void stopMediaPlayerExport(final Action action) {
        if (mMediaPlayer.getState() == MediaPlayer.State.PLAYING) {
            mMediaPlayer.stop();
        }
        if (mExportRenderer != null) {
            if (mExportRenderer.isRunning()) {
                Log.v("VideoPlayerControlView", "#VideoCapture#M.V.E.T.R# : stopEncoder @ stopMediaPlayerExport");
                final MadvVideoExportTextureRenderer oldRenderer = mExportRenderer;
                oldRenderer.stopEncoder(new TextureMovieEncoder2.MovieEncoderCallBack() {
                    @Override
                    public void onRecordStopped() {
                        oldRenderer.stop();
                        if (mExportRenderer == oldRenderer) {
                            mExportRenderer = null;
                        }
                        if(action != null){
                            action.run();
                        }
                    }
                });
            } else {
                mExportRenderer.stop();
                mExportRenderer = null;
                if(action != null){
                    action.run();
                }
            }
        }else{
            if(action != null){
                action.run();
            }
        }
    }

    /**
     * Needs a non-empty URI and a playback renderer; otherwise it leaves the player reset and
     * unprepared. A failed setup hides the loading view and reports MEDIA_ERROR_UNKNOWN to the
     * listener.
     */
    private void startMediaPlayerModePlayback() {
        if (mMediaPlayer.getState() != MediaPlayer.State.IDLE) {
            resetMediaPlayer();
        }
        if (!TextUtils.isEmpty(mVideoURI) && mRenderer != null) {
            // Camera-host URLs using https on port 443 are rewritten to http on port 50422.
            // mVideoURI itself is updated, so later prepares use the rewritten form.
            if (mVideoURI.startsWith("https://" + AMBARequest.CAMERA_HOST + ":443/")) {
                mVideoURI = mVideoURI.replace("https://" + AMBARequest.CAMERA_HOST + ":443/", "http://" + AMBARequest.CAMERA_HOST + ":50422/");
            }
            Uri sourceUri = Uri.parse(mVideoURI);
            try {
                mMediaPlayer.setEditMode(MediaPlayer.Mode.PLAYBACK);
                mMediaPlayer.setDataSource(mContext, sourceUri);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                showLoadingView(false);
                if (mOnPlayerStatusChangeListener != null) {
                    mOnPlayerStatusChangeListener.onError(mMediaPlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN);
                }
            }
        }
    }

    private void startMediaPlayerModePreview() {
        if (mMediaPlayer.getState() != MediaPlayer.State.IDLE) {
            resetMediaPlayer();
        }
        if (mMediaEditorInfo != null && mRenderer != null) {
            try {
                mMediaPlayer.setEditMode(MediaPlayer.Mode.PREVIEW);
                foundation.activeandroid.util.Log.e("Dev", "startMediaPlayerModePreview");
                mMediaPlayer.setDataSource(mMediaEditorInfo);
                // At position 0 the player seeks to 1 ms and 1 becomes the resume position.
                // onPrepared then seeks to 1 (when the duration exceeds 1 ms), and onSeekComplete
                // resumes play if it is wanted.
                if(mMediaPlayer.getCurrentPosition() == 0){
                    mMediaPlayer.seekTo(1);
                    setCurrentPlayPosition(1);
                }
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                // Preview failures are only printed; the listener gets no error here.
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares the editor data for export; it runs only when both the editor info and the export
     * renderer are present.
     */
    private void startMediaPlayerModeExport() {
        if (mMediaPlayer.getState() != MediaPlayer.State.IDLE) {
            resetMediaPlayer();
        }
        if (mMediaEditorInfo != null && mExportRenderer != null) {
            try {
                mMediaPlayer.setEditMode(MediaPlayer.Mode.EXPORT);
                foundation.activeandroid.util.Log.e("Dev", "startMediaPlayerModeExport");
                mMediaPlayer.setDataSource(mMediaEditorInfo);
                mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSurfaceRendererPrepared(TextureSurfaceRenderer renderer) {
        super.onSurfaceRendererPrepared(renderer);
        Log.d("VideoPlayer", "onSurfaceRendererPrepared");
        if(mDestroyed){
            return;
        }
        if (renderer == mRenderer) {
            // For RTSP streams from the camera host, the renderer receives the connected camera's
            // capture resolution when that camera's cameraMode is 0, and 0 otherwise.
            if (!TextUtils.isEmpty(mVideoURI) && mVideoURI.startsWith("rtsp://" + AMBARequest.CAMERA_HOST)) {
                MVCameraDevice connectingCamera =
                        MVCameraClient.getInstance().connectingCamera();
                if (connectingCamera.cameraMode == 0) {
                    mRenderer.setIllusionVideoCaptureResolution(MVCameraClient.getInstance().connectingCamera().videoCaptureResolution);
                } else {
                    mRenderer.setIllusionVideoCaptureResolution(0);
                }
            }
            if (videoPlayerPosition == 0) {
                loadThumbnail();
            }
            startMediaPlayerPrepare();
        } else if (renderer == mExportRenderer) {
            startMediaPlayerModeExport();
        }
    }

    @Override
    protected void onLoadThumbnailNewResult(Bitmap bitmap) {
        if (null != mRenderer && mRenderer.isReady()) {
            ((MadvVideoTextureRenderer) mRenderer).setThumbnailSource(bitmap);
        }
    }

    /**
     * Host-side callbacks. onPrepared, onPlay, onPause and onExportComplete receive the player
     * held in the field, which can differ from the one that raised the event.
     */
    public interface OnPlayerStatusChangeListener {
        void onPrepared(MediaPlayer mediaPlayer);

        void onPlay(MediaPlayer mediaPlayer);

        void onPause(MediaPlayer mediaPlayer);

        void onCompletion(MediaPlayer mediaPlayer);

        void onSeekComplete(MediaPlayer mediaPlayer);

        void onError(MediaPlayer mediaPlayer, int error);

        void onExportComplete(MediaPlayer mediaPlayer, String outputFilepath);

        void onExportProgress(MediaPlayer mediaPlayer, int progress);

        void onDisplayModeChange(MediaPlayer mediaPlayer, int displayMode);

        void onSurfaceTextureTimestampUpdated(SurfaceTexture surfaceTexture);
    }

    @Override
    public void onDestroy(){
        if(mDestroyed){
            return;
        }
        mDestroyed = true;
        if(mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        Log.e("Dev@V.P.C.V.", "onDestroy");
        if(mRenderer!=null){
            mRenderer.stop();
            mRenderer = null;
        }

        if(mExportRenderer != null){
            if(mExportRenderer.isRunning()){
                Log.v("VideoPlayerControlView", "#VideoCapture#M.V.E.T.R# : stopEncoder @ onDestroy");
                mExportRenderer.stopEncoder(new TextureMovieEncoder2.MovieEncoderCallBack() {
                    @Override
                    public void onRecordStopped() {
                        mExportRenderer.stop();
                        mExportRenderer = null;
                    }
                });

            }else{
                mExportRenderer.stop();
                mExportRenderer = null;
            }
        }

        if(mSurface != null){
            mSurface.release();
            mSurface = null;
        }

    }


    @Override
    public synchronized void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
        Log.d("VideoPlayer", "onSurfaceTextureAvailable");
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
        if(mDestroyed || mPlayerMode == MediaPlayer.Mode.EXPORT || TextUtils.isEmpty(mVideoURI)){
            return;
        }

        if(mRenderer != null){
            mRenderer.setOutputTexture(surfaceTexture);
            mRenderer.setOutputSize(width, height);
            mRenderer.resume();
            return;
        }

        showLoadingView(true);
        int blkWidth = width;
        int blkHeight = height;
        BackgroundExecutor.execute(new BackgroundExecutor.Task(null, 0L, null) {
            @Override
            public void execute() {
                createTextureRenderer(blkWidth, blkHeight);
                setupTextureRenderer();
                MadvTextureRenderer renderer = mRenderer;
                if (mDestroyed && renderer != null) {
                    // destroyed meanwhile: onDestroy found no renderer to stop
                    renderer.stop();
                }
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d("VideoPlayer", "onSurfaceTextureDestroyed");
        super.onSurfaceTextureDestroyed(surfaceTexture);
        if(mDestroyed){
            return false;
        }

        if(mPlayerMode == MediaPlayer.Mode.EXPORT){
            return false;
        }

        if(mRenderer!=null){
            mRenderer.pause();
        }
        return false;
    }

    /**
     * Drops the playback renderer outside export mode; the next onSurfaceTextureAvailable then
     * builds a new one.
     */
    public void stop(){
        if(mPlayerMode == MediaPlayer.Mode.EXPORT){
            return;
        }

        if(mRenderer!=null){
            mRenderer.stop();
            mRenderer = null;
        }
    }

    /**
     * Records a 1280x720 capture when the platform limits transcoding of this video's size to
     * 720p, and 1920x1080 otherwise.
     */
    public void startVideoCapturing(File outputFile, boolean audioMix) {
        if (mRenderer == null || null == mMediaPlayer) {
            Log.e("#VideoCapture#", "VideoPlayerControlView $ startVideoCapturing return. mRenderer=" + mRenderer + ", mMediaPlayer=" + mMediaPlayer);
            return;
        }
        Log.e("#VideoCapture#", "VideoPlayerControlView $ startVideoCapturing");

        MadvVideoTextureRenderer videoTextureRenderer = (MadvVideoTextureRenderer) mRenderer;
        if (PlatformUtils.isVideoTranscodeLimitedTo720(
                mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight())) {
            videoTextureRenderer.setVideoCaptureOutput(outputFile, mMediaPlayer, 1280, 720, audioMix);
        } else {
            videoTextureRenderer.setVideoCaptureOutput(outputFile, mMediaPlayer, 1920, 1080, audioMix);
        }
    }


    /**
     * Output size follows screenType and the 720p limit, using integer math. Portrait gives
     * 720x1280 (720*16/9) or 1080x1920. Landscape gives 1280x720 or 1920x1080. Square gives
     * 1080x1080 or 1920x1920.
     */
    public void startVideoCapturing(File outputFile, boolean audioMix, int screenType) {
        if (mRenderer == null || null == mMediaPlayer) {
            Log.e("#VideoCapture#", "VideoPlayerControlView $ startVideoCapturing return. mRenderer=" + mRenderer + ", mMediaPlayer=" + mMediaPlayer);
            return;
        }
        Log.e("#VideoCapture#", "VideoPlayerControlView $ startVideoCapturing");

        MadvVideoTextureRenderer videoTextureRenderer = (MadvVideoTextureRenderer) mRenderer;
        int width;
        int height;
        boolean transcoderFlag = PlatformUtils.isVideoTranscodeLimitedTo720(
                mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        // 0: square, 2: portrait 9:16, otherwise landscape 16:9
        if (screenType == 0) {
            width = height = transcoderFlag ? 1080 : 1920;
        } else if (screenType == 2) {
            width = transcoderFlag ? 720 : 1080;
            height = width * 16 / 9;

        } else {
            width = transcoderFlag ? 1280 : 1920;
            height = width * 9 / 16;

        }
        videoTextureRenderer.setVideoCaptureOutput(outputFile, mMediaPlayer, width, height, audioMix);
    }

    /**
     * Does nothing when there is no playback renderer; the same holds for pauseVideoCapturing.
     */
    public void resumeVideoCapturing() {
        if (null != mRenderer) {
            Log.e("#VideoCapture#", "VideoPlayerControlView $ resumeVideoCapturing");
            MadvVideoTextureRenderer videoTextureRenderer = (MadvVideoTextureRenderer) mRenderer;
            videoTextureRenderer.resumeVideoCapturing();
        }
    }

    public void pauseVideoCapturing() {
        if (null != mRenderer) {
            Log.e("#VideoCapture#", "VideoPlayerControlView $ pauseVideoCapturing");
            MadvVideoTextureRenderer videoTextureRenderer = (MadvVideoTextureRenderer) mRenderer;
            videoTextureRenderer.pauseVideoCapturing();
        }
    }

    /**
     * Without a playback renderer it returns early and the callback is never invoked.
     */
    public void finishVideoCapturing(TextureMovieEncoder2.MovieEncoderCallBack callBack) {
        if (null == mRenderer) {
            Log.e("#VideoCapture#", "VideoPlayerControlView $ finishVideoCapturing return");
            return;
        }
        Log.e("#VideoCapture#", "VideoPlayerControlView $ finishVideoCapturing");
        MadvVideoTextureRenderer videoTextureRenderer = (MadvVideoTextureRenderer) mRenderer;
        videoTextureRenderer.finishVideoCapturing(callBack);
    }
}
