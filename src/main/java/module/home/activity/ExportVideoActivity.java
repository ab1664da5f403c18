/*
 * Runs an offline export of one video: a media player decodes the clip in export mode into a
 * texture, and the renderer re-encodes it to a new MP4 in the export album while the screen shows
 * a progress wheel, a hint and one bottom button whose meaning follows the export status. Start-up
 * goes from onCreate to updateStatus(Pending), which stops anything running and posts
 * mDelayWorkRunnable one second later. That runnable builds the player and renderer; the renderer
 * reports readiness through MainHandler, onSurfaceRendererPrepared feeds the clip to the player,
 * and onPrepared checks free space and starts encoding. mCurExportStatus changes only inside
 * updateStatus, which runs the matching side effect and then redraws through updateHint.
 */
package module.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.MediaEditorInfo;
import com.zenrinex.android.media.MediaItem;
import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.TextureMovieEncoder2;
import com.zenrinex.madv.R;
import com.zenrinex.madv.common.ExportHelper;
import com.zenrinex.madv.gles.MadvVideoExportTextureRenderer;
import com.zenrinex.madv.gles.TextureSurfaceRenderer;
import com.zenrinex.madv.media.MVMedia;

import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

import module.CustomMessageConstant;
import module.imagepicker.utils.ScreenUtils;
import module.mediaeditor.utils.VideoUtil;
import module.protocol.ENUM_VIDEO_TYPE;
import module.utils.DateUtil;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;
import uikit.component.progressWheel.ProgressWheel;

/**
 * 离线导出视频
 */
public class ExportVideoActivity extends BaseActivity
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnExportProgressListener,
    MediaPlayer.OnExportCompleteListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "ExportVideoActivity";

    /**
     * The same key carries the serialized MVMedia, from which the local path is also taken.
     */
    private final static String MEDIA = "MEDIA";

    private static final String MODE = "MODE";

    private static final String GYROADJUST = "GYROADJUST";

    private static final String SHARE = "SHARE";

    protected String mLocalPath;

    protected MVMedia mMedia;

    private ProgressWheel mPbExport;

    /**
     * Status before the last change; realStopExport reads it so a file whose export had completed
     * is not deleted.
     */
    private ExportStatus mCurExportStatus;

    private ExportStatus mExportStatusBeforeChange;

    private MadvVideoExportTextureRenderer mExportRenderer;

    protected ExportHelper mExportHelper;

    protected ImageView mIvExportStatus;

    protected TextView mTvExportProgress;

    protected TextView mTvHint;

    protected TextView mTvCancel;

    private int mPanoramaDisplayMode;

    private boolean mWithGyroAdjust;

    private MediaPlayer mMediaPlayer;

    private boolean mExportLimit1080 = true;

    private File mOutputFile = null;

    /**
     * Delay in milliseconds between a stop and building a fresh player and renderer.
     */
    private final int DELAY_DURATION = 1000;

    /**
     * Posted on mPbExport by realStopExport when re-exporting; a cancel removes it so no player or
     * renderer is built after the screen closes.
     */
    private Runnable mDelayWorkRunnable = new Runnable() {
        @Override
        public void run() {
            initMediaPlayer();

            // The renderer gets mMainHandler as its listener, so its prepared callback comes back
            // to onSurfaceRendererPrepared on the UI thread.
            mExportRenderer = new MadvVideoExportTextureRenderer(
                    ExportVideoActivity.this, mLocalPath, mMainHandler, mMediaPlayer);

            mExportRenderer.setGyroAdjustEnabled(mWithGyroAdjust);
        }
    };

    private MainHandler mMainHandler;

    /**
     * Message code MainHandler uses to forward the renderer's prepared callback.
     */
    public static final int MSG_RENDERER_PREPARED = 1;

    private boolean mWillShare;

    private String mExportedPath;

    private TextView mTvShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // beforeInitViews returns false after calling finish when the media is missing, so no
        // views or export are set up.
        if(beforeInitViews()){
            initViews();
        }
    }

    protected boolean beforeInitViews(){
        initCustomStatusBar();
        setContentView(R.layout.activity_export_video_to_phone);

        mLocalPath = getIntent().getStringExtra(MEDIA);

        mMedia = (MVMedia) getIntent().getSerializableExtra(MEDIA);
        // mLocalPath is overwritten here with the media's own path, which must name a valid file
        // or the screen shows an error toast and closes.
        if (mMedia != null && !Util.isNotValidFile(mLocalPath = mMedia.getLocalPath())) {
            return true;
        } else {
            ToastUtil.toastShow(R.string.wrong_data);
            finish();
            return false;
        }
    }

    /**
     * Built lazily on first onPrepared; its reduce-resolution callback asks for Pending, which
     * stops and restarts the export, but only when the status is not Pending already.
     */
    protected void ensureExportHelper(){
        if(mExportHelper == null){
            mExportHelper = new ExportHelper(this, mLocalPath);
            mExportHelper.setOnReduceResolutionListener(new ExportHelper.OnReduceResolutionListener() {
                @Override
                public void onReduceResolution(ENUM_VIDEO_TYPE videoType) {
                    updateStatus(ExportStatus.Pending);
                }
            });
        }
    }

    private void initViews() {
        mWillShare = getIntent().getBooleanExtra(SHARE, false);
        // Display mode defaults to 3 when the caller gives none; it is passed to startEncoder.
        mPanoramaDisplayMode = getIntent().getIntExtra(MODE, 3);
        // An explicit gyro flag from the caller wins over the stored system setting.
        if(getIntent().hasExtra(GYROADJUST)){
            mWithGyroAdjust = getIntent().getBooleanExtra(GYROADJUST, false);
        }else{
            mWithGyroAdjust = SystemInfo.getGyroAdjustStatus();

        }
        mExportLimit1080 = SystemInfo.getExportLimit1080(mActivity);

        if(mWillShare){
            // The share view exists only for share launches; updateHint guards every use of
            // mTvShare with mWillShare.
            mTvShare = getViewById(R.id.tv_share,this);
        }
        mPbExport = getViewById(R.id.pb_export);
        mPbExport.setProgress(0);
        mIvExportStatus = getViewById(R.id.iv_export_status);
        mTvExportProgress = getViewById(R.id.tv_export_progress);

        mTvCancel = getViewById(R.id.tv_bottom, this);
        mTvCancel.setBackgroundResource(R.drawable.selector_fff_fc_h_42dp_round_end);

        mTvHint = getViewById(R.id.tv_hint);

        // Must exist before the first updateStatus, because the delayed runnable hands it to the
        // renderer.
        mMainHandler = new MainHandler(this);

        // The first status change from null to Pending starts the whole export chain.
        updateStatus(ExportStatus.Pending);

    }

    /**
     * Creates the player once and registers this activity for prepared, progress, completion and
     * error callbacks; a later call keeps the existing player.
     */
    protected void initMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnExportProgressListener(this);
            mMediaPlayer.setOnExportCompleteListener(this);
            mMediaPlayer.setOnErrorListener(this);
        }

        Log.v("Alex@ExportVideo", "initMediaPlayer");
    }

    private void stopAndFinish() {
        stopExport();
        finish();
    }

    /**
     * Hook run on entering Pending; by default it stops any running export and schedules a new
     * one.
     */
    protected void checkBeforeStartExport(){
        stopExportAndReExport();
    }

    /**
     * Posts to the UI thread so callbacks from any thread can change the status; Android's
     * runOnUiThread runs at once when already on it.
     */
    protected void updateStatus(final ExportStatus status){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting the current status again does nothing, e.g. a retry tap while already
                // Pending starts no second export.
                if(mCurExportStatus!=status){
                    mExportStatusBeforeChange = mCurExportStatus;
                    mCurExportStatus = status;
                    // Canceled has no hint change in updateHint, since the screen is closing.
                    switch (status){
                        case Pending: // initView 的同时也会调用此方法。
                            checkBeforeStartExport();
                            break;
                        case Completed:
                            updateExportCompleteStatus();
                            break;
                        case Error:
                            stopExport();
                            break;
                        case ErrorSpaceNotEnough:
                            onSpaceNotEnough();
                            break;
                        case Canceled:
                            stopAndFinish();
                            break;
                    }
                    updateHint();
                }
            }
        });
    }

    /**
     * Empty hook run on ErrorSpaceNotEnough.
     */
    protected void onSpaceNotEnough(){

    }
    /**根据导出状态更新UI提示*/
    private void updateHint() {
        // toUpdateProgress gates the icon/text swap; hideProgressTv true shows the status icon
        // instead of the percentage.
        boolean toUpdateProgress = false;
        boolean hideProgressTv = true;
        String hint = null;
        String btnText = null;
        int resIdIvStatus = -1;

        // Share and a wide cancel background are the defaults; only Completed with sharing
        // switches to the split layout.
        if(mWillShare){
            mTvShare.setVisibility(View.GONE);
        }
        mTvCancel.setBackgroundResource(R.drawable.selector_fff_fc_h_42dp_round_end);

        switch (mCurExportStatus){
            case Pending:
                // Pending resets the wheel and text to 0% before a new run.
                toUpdateProgress = true;
                hideProgressTv = false;
                updateExportProgress(0);
                hint = getString(R.string.stitch_ing_pls_do_not_exit);
                btnText = getString(R.string.cancel);
                break;
            case Ing:
                toUpdateProgress = true;
                hideProgressTv = false;
                hint = getString(R.string.stitch_ing_pls_do_not_exit);
                btnText = getString(R.string.cancel);
                break;
            case Completed:
                toUpdateProgress = true;
                resIdIvStatus = R.drawable.img_export_ok;
                hint = getString(R.string.stitch_success , AppStorageManager.getExportAlbumDir());
                btnText = getString(R.string.finish);
                if(mWillShare){
                    mTvCancel.setBackgroundResource(R.drawable.selector_fff_fc_h_42dp_left_round_end);
                    mTvShare.setVisibility(View.VISIBLE);
                }
                break;
            case Error:
                toUpdateProgress = true;
                resIdIvStatus = R.drawable.img_export_error;
                hint = getString(R.string.stitch_error_pls_retry);
                btnText = getString(R.string.retry);
                break;
            case ErrorSpaceNotEnough:
                toUpdateProgress = true;
                resIdIvStatus = R.drawable.img_export_error;
                hint = getString(R.string.no_more_usable_space);
                btnText = getString(R.string.retry);
                break;
        }
        if(hint!=null){
            mTvHint.setText(hint);
        }
        if(btnText != null){
            mTvCancel.setText(btnText);
        }
        // For Pending and Ing the percentage text shows; for Completed and both errors the icon
        // from resIdIvStatus shows instead.
        if(toUpdateProgress){
            mTvExportProgress.setVisibility(hideProgressTv ? View.GONE : View.VISIBLE);
            mIvExportStatus.setVisibility(hideProgressTv ? View.VISIBLE : View.GONE);
            if(hideProgressTv){
                mIvExportStatus.setImageResource(resIdIvStatus);
            }
        }
    }

    /**
     * Confirmation shown only while exporting; confirming goes through onThisBackPressed, which
     * cancels unless the export has completed meanwhile.
     */
    private void onCancelClick() {
        BottomTextDialog.obtain(ExportVideoActivity.this)
                .content(R.string.cancel_export)
                .title(R.string.system_remider_text)
                .positive(R.string.ok)
                .cancelAble(false)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onThisBackPressed();
                    }
                })
                .show();
    }

    @Override
    public void onClick(int vid){
        switch (vid){
            case R.id.tv_bottom:
                // The bottom button means cancel while exporting, retry after an error, finish
                // after completion, and cancels straight away, without a dialog, while Pending.
                if(mCurExportStatus==ExportStatus.Ing){
                    onCancelClick();
                }else if(mCurExportStatus==ExportStatus.Error || mCurExportStatus==ExportStatus.ErrorSpaceNotEnough){
                    /** 重试 */
                   updateStatus(ExportStatus.Pending);
                }else if(mCurExportStatus==ExportStatus.Completed){
                    /** 完成. */
                    /** 通知提示*/
                    EventHelper.post(CustomMessageConstant.CLUSTER_STITCHING_COMPLETED);
                    // The encoder and player are released before closing the screen.
                    release();
                    finish();
                }else if(mCurExportStatus==ExportStatus.Pending){
                    // Canceled stops everything and finishes the activity.
                    updateStatus(ExportStatus.Canceled);
                }
                break;
            case R.id.tv_share:
                /** 分享 */
                Util.shareBySystem(this, mExportedPath);
                // mExportedPath is set by updateExportCompleteStatus; the share view is only
                // visible after a completed export.
                break;
        }
    }

    protected void stopExportAndReExport(){
        stopExportAndReExportIfNeeded(true);
    }

    private void stopExport(){
        stopExportAndReExportIfNeeded(false);
    }

    /**
     * When the renderer is encoding, the actual stop waits for the encoder's stopped callback, so
     * the player and renderer are not torn down under a running encoder.
     */
    private void stopExportAndReExportIfNeeded(final boolean reExport){
        if (mExportRenderer != null && mExportRenderer.isRunning()) {
            Log.v(TAG, "#VideoCapture#M.V.E.T.R# : mExportRenderer.stopEncoder(..) @ stopExportAndReExportIfNeeded");
            mExportRenderer.stopEncoder(new TextureMovieEncoder2.MovieEncoderCallBack() {
                @Override
                public void onRecordStopped() {
                    realStopExport(reExport);
                }
            });
        } else{
            realStopExport(reExport);
        }
    }

    private void realStopExport(boolean reExport){
        // The player is only stopped while PLAYING; it stays allocated for a retry.
        if (mMediaPlayer != null && mMediaPlayer.getState() == MediaPlayer.State.PLAYING) {
            mMediaPlayer.stop();
        }

        boolean gAdjusting = mWithGyroAdjust;

        // The renderer is dropped so later callbacks from it fail the identity check in
        // onSurfaceRendererPrepared.
        if (mExportRenderer != null) {
            gAdjusting = mExportRenderer.isGyroAdjustEnabled();
            Log.v(TAG, "#VideoCapture#M.V.E.T.R# : mExportRenderer.stop(); @ realStopExport");
            mExportRenderer.stop();
            mExportRenderer = null;
        }

        /** 删掉导出了一般的文件. */
        if(mCurExportStatus != ExportStatus.Completed && mExportStatusBeforeChange != ExportStatus.Completed) {
            // Deletes the half-written output. Example: a Completed export whose path check fails
            // moves to Error with the previous status Completed, so that file is kept.
            FilesUtils.delete(mOutputFile);
        }

        // On cancel the pending delayed start is removed and the player released, as the screen is
        // about to finish.
        if(mCurExportStatus == ExportStatus.Canceled){
            mPbExport.removeCallbacks(mDelayWorkRunnable);
            realRelease();
        }

        if (reExport) {
            // Re-export first releases the player, so initMediaPlayer in the delayed runnable
            // creates a fresh one.
            release();
            mPbExport.postDelayed(mDelayWorkRunnable, DELAY_DURATION);
        }
    }

    /**
     * Full teardown used when leaving after completion or before re-exporting; like stopping, it
     * waits for a running encoder to stop first.
     */
    protected void release(){
        if (mExportRenderer != null && mExportRenderer.isRunning()) {
            Log.v(TAG, "#VideoCapture#M.V.E.T.R# : mExportRenderer.stopEncoder(..) @ release");
            mExportRenderer.stopEncoder(new TextureMovieEncoder2.MovieEncoderCallBack() {
                @Override
                public void onRecordStopped() {
                    realRelease();
                }
            });
        } else{
            realRelease();
        }
    }

    private void realRelease(){
        if (mMediaPlayer != null && mMediaPlayer.getState() == MediaPlayer.State.PLAYING) {
            mMediaPlayer.stop();
        }

        if (mExportRenderer != null) {
            Log.v(TAG, "#VideoCapture#M.V.E.T.R# : mExportRenderer.stop(); @ realRelease");
            mExportRenderer.stop();
            mExportRenderer = null;
        }

        // Unlike realStopExport, this also releases the player and clears it.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key asks for confirmation only during an active export.
        if(mCurExportStatus == ExportStatus.Ing){
            /** 当前正在导出，且点击了系统返回键。*/
            onCancelClick();
        }else{
            onThisBackPressed();
        }
    }

    /**
     * After completion back just closes; in any other state it cancels, which also stops and
     * finishes.
     */
    private void onThisBackPressed() {
        if (mCurExportStatus == ExportStatus.Completed) {
            release();
            finish();
        } else {
            updateStatus(ExportStatus.Canceled);
        }
    }



    /** =================================== 导出过程以及结果处理 ============================= */



    public static class StitchResult{
        /**
         * Path of the source media.
         */
        public String oriPath;
        /**
         * Path of the stitched output.
         */
        public String stitchedPath;
    }

    /**
     * Runs when the status becomes Completed; success needs both the written file and the path
     * returned by the media model to be valid files.
     */
    private void updateExportCompleteStatus() {
        updateExportProgress(100);
        boolean success = false;
        /**
         *  模型中逻辑处理
         */
        if(Util.isValidFile(mOutputFile)){
            String outputFilePath = mOutputFile.getPath();

            // The media model decides the final exported path from the source and output paths;
            // sharing later uses this value.
            mExportedPath = mMedia.updateAfterExportCompleted(mLocalPath, outputFilePath);

            success = Util.isValidFile(mExportedPath);
        }
        realUpdateExportCompleteStatus(success);
    }

    protected void realUpdateExportCompleteStatus(boolean success) {
        if(success){
            mTvCancel.setText(R.string.finish);
            mTvHint.setText(getString(R.string.stitch_success , AppStorageManager.getExportAlbumDir()));
            mTvExportProgress.setVisibility(View.GONE);
            mIvExportStatus.setVisibility(View.VISIBLE);
            mIvExportStatus.setImageResource(R.drawable.img_export_ok);
        }else{
            // A failed check turns the completion into Error, which offers a retry.
            updateStatus(ExportStatus.Error);
        }
    }

    /**
     * Completion only reaches Completed through the encoder's stopped callback; when the renderer
     * is not encoding, it is stopped without any status change.
     */
    @Override
    public void onExportComplete(MediaPlayer mediaPlayer) {
        if (mExportRenderer != null) {
            if (mExportRenderer.isRunning()) {
                Log.v(TAG, "#VideoCapture#M.V.E.T.R# : mExportRenderer.stopEncoder(..) @ onExportComplete");
                mExportRenderer.stopEncoder(new TextureMovieEncoder2.MovieEncoderCallBack() {
                    @Override
                    public void onRecordStopped() {
                        Log.v(TAG, "#VideoCapture#M.V.E.T.R# : mExportRenderer.stop();");
                        mExportRenderer.stop();
                        mExportRenderer = null;
                        // Completed is set after the encoder has stopped, so the output file is
                        // finished before it is checked.
                        updateStatus(ExportStatus.Completed);
                    }
                });
            } else{
                Log.v(TAG, "#VideoCapture#M.V.E.T.R# : mExportRenderer.stop(); #1");
                mExportRenderer.stop();
                mExportRenderer = null;
            }
        }
    }

    protected void updateExportProgress(final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The wheel takes degrees: 50% gives 360*50/100.0 = 180.
                int degree = (int)(360*percent/100.0d);

                mPbExport.setProgress(degree);
                // For 50 this builds "50%", length 3.
                String str = String.format("%s%%",percent);
                int len = str.length();
                Spannable sche = new SpannableString(str);
                // Digits, characters 0 to len-1, are drawn at 45sp; the final percent sign at
                // 18sp.
                sche.setSpan(new AbsoluteSizeSpan(ScreenUtils.sp2px(45)), 0, len-1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                sche.setSpan(new AbsoluteSizeSpan(ScreenUtils.sp2px(18)), len-1, len, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mTvExportProgress.setText(sche);
            }
        });

    }

    @Override
    public void onExportProgress(MediaPlayer mediaPlayer, int percent) {
        updateExportProgress(percent);
    }

    /**
     * Acts only while Pending and not finishing, so a late prepare after cancel, error or
     * completion starts no encoder.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (!isFinishing() && mCurExportStatus == ExportStatus.Pending) {
            if (mExportRenderer != null) {
                // The capture resolution from the file's metadata is passed to the renderer.
                int resolution = mediaPlayer.getVideoCaptureResolutionInMetaData();
                mExportRenderer.setVideoCaptureResolution(resolution);

                ensureExportHelper();

                // Export width and height come from the helper as a two-element array, width
                // first.
                int[] wh = mExportHelper.getExportWH();

                int exportVideoWidth = wh[0];
                int exportVideoHeight = wh[1];

                // Frame rate is read from the player's video format under the key "frmR".
                float framRate = mMediaPlayer.getVideoFormat().getFloat("frmR");
                // The media duration is multiplied by 1000 before the size estimate.
                int videoDuration = mMedia.getVideoDuration() * 1000;

                double targetSize = VideoUtil.getEstimatedOriginalQualityVideoSize(exportVideoWidth , exportVideoHeight,
                        videoDuration , framRate);

                // Free space is compared in MB against the estimated output size; too little space
                // stops here with an error status and no encoder.
                if(targetSize > AppStorageManager.getExternalStorageUsableSpaceMB()){
                    updateStatus(ExportStatus.ErrorSpaceNotEnough);
                } else {
                    updateStatus(ExportStatus.Ing);

                    // Order matters: the renderer learns the player and input size, the player
                    // then draws into the renderer's texture, and only then does encoding start
                    // into a freshly named file.
                    mExportRenderer.onMediaPlayerPrepared(mediaPlayer);
                    mExportRenderer.setInputSize(exportVideoWidth, exportVideoHeight);

                    mMediaPlayer.setSurface(new Surface(mExportRenderer.getVideoTexture()));

                    ensureOutputFile();

                    // 开始录制视频。
                    mExportRenderer.startEncoder(
                            mOutputFile, mPanoramaDisplayMode, 0, true);
                }
                }
            // The player is started only once it reports PREPARED.
            MediaPlayer.State mState = mMediaPlayer.getState();
            if (mState == MediaPlayer.State.PREPARED){
                mMediaPlayer.play();
            }

        }
    }

    private void ensureOutputFile() {
        // The file name is the current time to the second, so two exports begun in the same second
        // map to the same file.
        String fileName = DateUtil.format(new Date(), "yyyyMMddHHmmss") + ".mp4";

        mOutputFile = new File(AppStorageManager.getExportAlbumDir(), fileName);
        FilesUtils.makeSure(mOutputFile);
    }


    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Stops the export and marks Error; the helper receives the player's error code.
        stopExport();
        updateStatus(ExportStatus.Error);
        if (mExportHelper != null) {
            mExportHelper.onExportError(what);
        }

        // Returns false to the player after handling the error.
        return false;
    }




    /**
     * Returns the player to IDLE and registers this activity's listeners on it again.
     */
    private void resetMediaPlayer() {
        mMediaPlayer.reset();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnExportProgressListener(this);
        mMediaPlayer.setOnExportCompleteListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    /**
     * Handler created on the UI thread in initViews; it turns the renderer's prepared callback
     * into a message handled on that thread.
     */
    private static class MainHandler extends Handler implements TextureSurfaceRenderer.StateListener{

        /**
         * Weak reference so a pending message does not keep a closed activity alive; messages
         * arriving after it is gone are dropped.
         */
        private WeakReference<ExportVideoActivity> weakRef;

        public MainHandler(ExportVideoActivity uploadActivity){
            weakRef = new WeakReference<ExportVideoActivity>(uploadActivity);
        }

        @Override
        public void onPrepared(TextureSurfaceRenderer renderer) {
            Message msg = obtainMessage();
            msg.what = MSG_RENDERER_PREPARED;
            msg.obj = renderer;
            sendMessage(msg);
        }

        @Override
        public void onFrameTimerTicked(TextureSurfaceRenderer renderer, int namberOfFrames) {
            // Do nothing.
        }

        @Override
        public void handleMessage(Message msg) {
            final ExportVideoActivity ref = weakRef.get();
            if (ref == null) {
                return;
            }
            switch (msg.what) {
                case MSG_RENDERER_PREPARED:
                    TextureSurfaceRenderer renderer = (TextureSurfaceRenderer)msg.obj;
                    ref.onSurfaceRendererPrepared(renderer);
                    break;
                default:
                    break;
            }
        }
    }

    private void onSurfaceRendererPrepared(TextureSurfaceRenderer renderer) {
        // Ignores callbacks from a renderer that has since been stopped or replaced.
        if (renderer == mExportRenderer) {
            // A player that has been used before is reset, as it has to be IDLE to take a new data
            // source.
            if (mMediaPlayer.getState() != MediaPlayer.State.IDLE) {
                resetMediaPlayer();
            }

            // One item covers the whole clip at normal speed with no music: clip 0 to the full
            // duration, global timeline 0 to the same length.
            MediaItem item = new MediaItem();
            MediaEditorInfo info = new MediaEditorInfo();
            item.ClipStartPos = 0;
            item.ClipEndPos = VideoUtil.getVideoDuration(mLocalPath);
            item.GlobalStartPos = 0;
            item.GlobalEndPos = item.ClipEndPos - item.ClipStartPos;
            item.Speed = 1.0f;
            item.FilePath = mLocalPath;
            item.MusicClipPath = "";

            info.mDuration = item.ClipEndPos - item.ClipStartPos;
            info.mItems.add(item);

            // Sets export mode, loads the item and prepares asynchronously; onPrepared continues
            // the export. A failure here is only logged, leaving the status Pending.
            try {
                mMediaPlayer.setEditMode(MediaPlayer.Mode.EXPORT);
                mMediaPlayer.setDataSource(info);
                mMediaPlayer.prepareAsync();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pending waits for the player and renderer, Ing is encoding, Completed, Error and
     * ErrorSpaceNotEnough are end states offering retry, and Canceled closes the screen.
     */
    public static  enum ExportStatus{
        Pending, Ing, Completed, Error ,ErrorSpaceNotEnough, Canceled,
    }



    /**
     * Starts an export with the given display mode and gyro setting; no share button is shown.
     */
    public static void startActivity(Activity activity, MVMedia media, int mode, boolean mWithGyroAdjust) {
        Intent i = new Intent(activity, ExportVideoActivity.class);
        i.putExtra(MEDIA, media);
        i.putExtra(MODE , mode);
        i.putExtra(GYROADJUST, mWithGyroAdjust);
        activity.startActivity(i);
    }

    public static void shareBySystem(Activity activity, MVMedia media, int mode, boolean mWithGyroAdjust) {
        Intent i = new Intent(activity, ExportVideoActivity.class);
        i.putExtra(MEDIA, media);
        i.putExtra(MODE , mode);
        i.putExtra(GYROADJUST, mWithGyroAdjust);
        // The share flag adds a share button next to the finish button once the export completes.
        i.putExtra(SHARE, true);
        activity.startActivity(i);
    }

}
