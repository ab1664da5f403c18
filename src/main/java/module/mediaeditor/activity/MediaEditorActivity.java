/*
 * Edits one video as a single clip: the user trims it, picks a filter and background music, sets
 * the volumes, previews the result, then exports it. All edits gather in the one mediaItem, and
 * mediaItemChange marks that it differs from what the player last prepared, so the next resume or
 * play builds a fresh MediaEditorInfo and prepares the player again in PREVIEW mode. Player
 * callbacks drive the UI: onPrepared stores the MediaPlayer, binds the three panels and enables
 * play and save, so nothing that needs mMediaPlayer works before it runs. Export runs the same
 * player in EXPORT mode and reports back through onExportProgress, onError and onExportComplete.
 * The finished file is imported on a background thread, which posts COMPLETE_MSG_ID to mHandler so
 * the success dialog opens on the main thread.
 */
package module.mediaeditor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.android.media.MediaEditorInfo;
import com.zenrinex.android.media.MediaItem;
import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.VideoEncoderCore;
import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.common.ExportHelper;
import com.zenrinex.madv.common.MVThumbnailDiskCache;
import com.zenrinex.madv.common.UiThreadExecutor;
import com.zenrinex.madv.gles.MadvVideoExportTextureRenderer;
import com.zenrinex.madv.media.MVMediaManager;
import com.zenrinex.madv.model.ImageFilterBean;

import foundation.activeandroid.util.Log;
import foundation.eventbus.EventBus;
import foundation.helper.NetUtil;
import foundation.helper.SystemInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import module.CustomMessageConstant;
import module.mediaeditor.utils.PlayTimeUpdater;
import module.mediaeditor.utils.VideoUtil;
import module.mediaeditor.view.MediaEditorCutView;
import module.mediaeditor.view.MediaEditorFilterView;
import module.mediaeditor.view.MediaEditorMusicView;
import module.mediaplayer.PanoramaControlView;
import module.mediaplayer.VideoPlayerControlView;
import module.protocol.AUDIOS;
import module.protocol.ENUM_MEDIA_TYPE;
import module.protocol.ENUM_VIDEO_TYPE;
import module.utils.MediaScannerUtil;

import uikit.component.FreshGuideHelper;
import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BaseSnsShareActivity;
import uikit.component.base.BottomTextDialog;

/**
 * 视频编辑类，能够让用户来对视频文件进行编辑。
 * <ul>
 * <li>裁剪视频</li>
 * <li>视频滤镜</li>
 * <li>音乐编辑</li>
 * </ul> 
 */
public class MediaEditorActivity extends BaseSnsShareActivity implements 
		View.OnClickListener, 
		PanoramaControlView.OnTouchScreenListener, VideoPlayerControlView.OnPlayerStatusChangeListener,
		MediaEditorCutView.CutViewListener, MediaEditorFilterView.FilterViewListener, MediaEditorMusicView.MusicViewListener {
	
	/**
	 * Message id that the export-import task posts to mHandler; handleMessage answers it by
	 * showing the success dialog.
	 */
	public static final int COMPLETE_MSG_ID = 0;
	public static final String MEDIA_DURATION_KEY = "MEDIA_DURATION_KEY";
	/**
	 * Intent extra with the video path; onCreate reads it and passes it on to the duration lookup,
	 * the player, the cut panel, the thumbnail cache and the ExportHelper.
	 */
	public static final String MEDIA_URI = "MEDIA_URI";
	/**
	 * Bundle keys under which onSaveInstanceState stores the position and play status that onPause
	 * captured.
	 */
	public static final String MEDIA_PLAY_POSITION_KEY = "MEDIA_PLAY_POSITION_KEY";
	public static final String MEDIA_PLAY_STATUS_KEY = "MEDIA_PLAY_STATUS_KEY";
	
	private VideoPlayerControlView mVideoPlayerControlView;
	private SimpleDraweeView mThumbnailView;
	private TextView mTimerTextView, mSizeTextView, mCutTextView, mFilterTextView;
	private ImageView mPlayImageView;
	private MediaEditorCutView mCutPanel;
	private MediaEditorFilterView mFilterPanel;
	private MediaEditorMusicView mMusicPanel;
	private PlayTimeUpdater mTimeUpdater;
	/**
	 * Created on the first export by ensureExportHelper and kept after that; once it exists,
	 * onPrepared takes the export width and height from it instead of the source size.
	 */
	private ExportHelper mExportHelper;
	private TelephonyManager telephonyManager;
	private FreshGuideHelper mFreshGuideHelper;
	/**
	 * Null until the first onPrepared, so startExportVideo and videoPlayOrPause return early until
	 * then; the volume callbacks and onSeekComplete use it without a check.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Written on a background thread by getThumbnailTask and read in the Runnable it posts to the
	 * UI thread.
	 */
	private String mThumbnailPath;
	
	private String mFilePath;
	
	private String videoURI;
	
	private ImageFilterBean mFilterParam;
	
	/**
	 * Last absolute position the cut panel reported through onSeekChanged; onMinChanged subtracts
	 * the new clip start from it to show the elapsed time.
	 */
	private int mediaSeekValue = 0;
	
	/**
	 * The only clip. Positions are in milliseconds, as the 1000 ms save check and the size
	 * estimate treat them; ClipStartPos and ClipEndPos bound the trim, and GlobalEndPos is kept
	 * equal to their difference each time an info is built.
	 */
	private MediaItem mediaItem = new MediaItem();
	
	/**
	 * Both are filled in by onPrepared from the player's metadata and passed to the thumbnail
	 * cache lookup.
	 */
	private int mVideoCaptureResolution = 0;
	private boolean mShouldStitch = false;
	
	// 视频相关变量
	private int mVideoDuration = 0;
	/**
	 * Set to the clip start each time a MediaEditorInfo is rebuilt; it is only read by the seek
	 * log.
	 */
	private int mVideoSeekStart = 0;
	/**
	 * Estimated encoder bitrate for the current output size; getEstimatedVideoSize treats it as
	 * bits per second.
	 */
	private int mEncodeBitrate = 0;
	/**
	 * Estimated output size in MiB, shown through madv_video_size.
	 */
	private double mVideoSize = 0.00;
	
	/**
	 * Dirty flag: set by trimming, speed, volume and music changes and by playback completion;
	 * cleared when onResume or videoPlayOrPause rebuilds the info and prepares the player again.
	 */
	private boolean mediaItemChange = false;
	
	private TextView mBackTextView,mSaveTextView;
	
	private MyProgressDialog progressDialog;
	
	private String musicName;
	private boolean mNeedLogin = false;
	// 视频 seek
	private int mCurrentPlayPosition = 0;
	// 视频播放状态
	private boolean mCurrentPlayStatus = false;
	
	/**
	 * Read once when the activity is constructed and handed to the player view in onCreate.
	 */
	private boolean isGyroAdjustEnabled = SystemInfo.getGyroAdjustStatus();
	
	/**
	 * The Timer runs MyTimerTask on its own thread, and MyTimerTask posts mTimeRunnable to
	 * mHandler so the play button is hidden on the main thread.
	 */
	private Timer mTimer;
	private MyTimerTask mMyTimerTask;
	private Runnable mTimeRunnable;
	// 切换视角相关变量
	private ImageView mIvCameraMode;
	/**
	 * Its order is the order in which nextVisualAngle cycles the render modes.
	 */
	private List<ImageEditorActivity.VisualAngle> mVisualAngleList;
	/**
	 * Starts at 0, which is not in mVisualAngleList, so the first switchVisualAngle call from
	 * onCreate always applies.
	 */
	private int mRenderMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.media_editor);
		
		final Intent intent = getIntent();
		videoURI = intent.getStringExtra(MEDIA_URI);
		// After recreation the saved position and status are restored; a fresh start begins at 0
		// with status true.
		if ( savedInstanceState != null ) {
			mCurrentPlayPosition = savedInstanceState.getInt(MEDIA_PLAY_POSITION_KEY, 0);
			mCurrentPlayStatus = savedInstanceState.getBoolean(MEDIA_PLAY_STATUS_KEY, false);
		} else {
			mCurrentPlayPosition = 0;
			mCurrentPlayStatus = true;
		}
		
		mVideoPlayerControlView = (VideoPlayerControlView) this.findViewById(R.id.video_player_control);
		mThumbnailView = (SimpleDraweeView) this.findViewById(R.id.thumbnail_image);
		mBackTextView = (TextView) this.findViewById(R.id.back_button);
		mSaveTextView = (TextView) this.findViewById(R.id.save_button);
		mPlayImageView = (ImageView) this.findViewById(R.id.play_pause_button);
		mTimerTextView = (TextView) this.findViewById(R.id.timer_text);
		mSizeTextView = (TextView) this.findViewById(R.id.size_text);
		mCutPanel = (MediaEditorCutView) this.findViewById(R.id.cut_view);
		mFilterPanel = (MediaEditorFilterView) this.findViewById(R.id.filter_view);
		mMusicPanel = (MediaEditorMusicView) this.findViewById(R.id.music_view);
		
		mCutTextView = (TextView) this.findViewById(R.id.media_tab_cut);
		mFilterTextView = (TextView) this.findViewById(R.id.media_tab_filter);
		mIvCameraMode = (ImageView) getViewById(R.id.iv_camera_mode, this);

		// Shows 0.00 until onPrepared computes a real estimate.
		mSizeTextView.setText(this.getString(R.string.madv_video_size, mVideoSize));

		mBackTextView.setOnClickListener(this);
		mSaveTextView.setOnClickListener(this);
		mPlayImageView.setOnClickListener(this);
		mCutTextView.setOnClickListener(this);
		mFilterTextView.setOnClickListener(this);
		findViewById(R.id.media_tab_music).setOnClickListener(this);
		
		// Disabled until onPrepared enables them; onPrepared leaves them disabled in export mode.
		mPlayImageView.setEnabled(false);
		mSaveTextView.setEnabled(false);
		
		// 设置 MediaPlayer 相关参数
		mVideoPlayerControlView.setVideoPlayerModel(1);
		mVideoPlayerControlView.setWatchModel(PanoramaControlView.WATCH_MODEL_WHOLE);
		mVideoPlayerControlView.setOnPlayerStatusChangeListener(this);
		mVideoPlayerControlView.setOnTouchScreenListener(this);
		mVideoPlayerControlView.setKeepScreenOn(true);
		// 设置导出视频的质量模式
		mVideoPlayerControlView.setExportVideoQualityMode(0);
		
		mVideoPlayerControlView.setGyroAdjustEnabled(isGyroAdjustEnabled);
		
		// With a path, the initial clip spans the whole video at speed 1 with no music and both
		// volumes at 50. For a 12000 ms video that gives ClipStartPos 0, ClipEndPos 12000,
		// GlobalEndPos 12000 and an info duration of 12000. Without a path the player is given no
		// URI or info.
		if (!TextUtils.isEmpty(videoURI)) {
			
			mVideoDuration = VideoUtil.getVideoDuration(videoURI);
			
			mediaItem.ClipStartPos = 0;
			mediaItem.ClipEndPos = mVideoDuration;
			mediaItem.GlobalStartPos = 0;
			mediaItem.GlobalEndPos = mediaItem.ClipEndPos - mediaItem.ClipStartPos;
			mediaItem.Speed = 1.0f;
			mediaItem.FilePath = videoURI;
			mediaItem.MusicClipPath = "";
			mediaItem.Vol = 50;
			mediaItem.MusicClipVol = 50;
			
			final MediaEditorInfo info = new MediaEditorInfo();
			info.mDuration = mediaItem.ClipEndPos-mediaItem.ClipStartPos;
			info.mItems.add(mediaItem);
			
			mVideoPlayerControlView.setVideoURI(videoURI);
			mVideoPlayerControlView.setPlayerMode(MediaPlayer.Mode.PREVIEW);
			mVideoPlayerControlView.setMediaEditorInfo(info);
		}
		
		mCutPanel.setVideoURI(videoURI);
		mCutPanel.setCutViewListener(this);
		
		mFilterPanel.setFilterViewListener(this);
		
		mMusicPanel.setMusicViewListener(this);
		
		progressDialog = new MyProgressDialog(this, getString(R.string.please_wait));
		progressDialog.setCancelable(false);
		
		mTimeUpdater = new PlayTimeUpdater(mTimerTextView);
		
		// 初始化第一个视图
		switchTab(R.id.media_tab_cut);
		
		// Checked first so that a second call cannot register the same subscriber twice.
		if (!EventBus.getDefault().isregister(this)){
			EventBus.getDefault().register(this);
		}
		
		mTimer = new Timer();
		mMyTimerTask = new MyTimerTask();
		
		// Runs on the main thread. It cancels and nulls the task because a java.util.TimerTask
		// cannot be scheduled twice; a null field is also what lets onSingleTapUp schedule a new
		// one.
		mTimeRunnable = new Runnable() {

			@Override
			public void run() {

				// 取消任务
				if ( mMyTimerTask != null ) {
					mMyTimerTask.cancel();
					mMyTimerTask = null;
				}
				
				// 如果 mPlayImageView 的状态为显示
				// 则隐藏
				if ( mPlayImageView.getVisibility() == View.VISIBLE ) {
					mPlayImageView.setVisibility(View.GONE);
					mPlayImageView.setAnimation(AnimationUtils.loadAnimation(MediaEditorActivity.this, R.anim.dark_fade_out));
				}				
			}
		};
		
		// 开始倒计时, 如果 3 秒钟 之后 timeTask 还未 cancel 
		// 就执行 Task 的 run 方法
		mTimer.schedule(mMyTimerTask, 3000);
		mFreshGuideHelper = FreshGuideHelper.obtain((RelativeLayout)getViewById(R.id.root), "isFirstEditMusicForVideo");
		
		// Looks up the thumbnail off the main thread; the task posts the image back to the UI
		// thread.
		BackgroundExecutor.execute(getThumbnailTask);
		
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);  
		// Pauses and resumes playback around phone calls; onDestroy removes the listener with
		// LISTEN_NONE.
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Five entries, so the initial capacity of 4 grows once; the cycle order is 3, 2, 1, 5, 4.
		mVisualAngleList = new ArrayList<>(4);
		mVisualAngleList.add(new ImageEditorActivity.VisualAngle(3, R.drawable.img_camera_mode_spherical_preview));
		mVisualAngleList.add(new ImageEditorActivity.VisualAngle(2, R.drawable.img_camera_mode_little_planet_preview));
		mVisualAngleList.add(new ImageEditorActivity.VisualAngle(1, R.drawable.img_camera_mode_flat_preview));
		mVisualAngleList.add(new ImageEditorActivity.VisualAngle(5, R.drawable.img_camera_mode_crystal));
		mVisualAngleList.add(new ImageEditorActivity.VisualAngle(4, R.drawable.img_camera_mode_pano_preview));
		
		// Default 3 is the first entry of the cycle.
		final int renderMode = intent.getIntExtra("RENDER_MODEL", 3);
		
		switchVisualAngle(renderMode);
	}
	
	/**
	 * Returns when the mode is already current. A mode that is not in mVisualAngleList still
	 * becomes mRenderMode, but the player and the icon are left as they were.
	 */
	private void switchVisualAngle(int renderMode) {
		if ( mRenderMode == renderMode ) {
			return ;
		}
		for ( ImageEditorActivity.VisualAngle va : mVisualAngleList ) {
			if ( va.renderMode == renderMode ) {
				mVideoPlayerControlView.setRenderModel(renderMode);
				mIvCameraMode.setImageResource(va.iconResId);
				break;
			}
		}
		mRenderMode = renderMode;
	}
	
	/**
	 * Finds the current mode's index and steps to the next one, wrapping at the end: mode 4 at
	 * index 4 steps to 5, which wraps to 0, giving mode 3. If the current mode is not in the list,
	 * the index stays 0 and the step picks index 1, mode 2.
	 */
	private void nextVisualAngle() {
		int N = mVisualAngleList.size();
		int curIndex = 0;
		for ( int i=0; i<N; ++i ) {
			final ImageEditorActivity.VisualAngle va = mVisualAngleList.get(i);
			if ( mRenderMode == va.renderMode ) {
				curIndex = i;
				break;
			}
		}
		++curIndex;
		if ( curIndex >= N ) {
			curIndex = 0;
		}
		final ImageEditorActivity.VisualAngle curVa = mVisualAngleList.get(curIndex);
		switchVisualAngle(curVa.renderMode);
	}
	
	/**
	 * EventBus handler; every event it receives is cast to Message, so each one posted to this
	 * subscriber must be a Message. Deleting the music file that is in use clears it from the clip
	 * and disables its volume control. A new selection marks the clip dirty; a message with no
	 * AUDIOS, or one whose local path is empty, also clears the music.
	 */
	public void onEvent(Object event){
		Message msg = (Message)event;
		if(msg.what == CustomMessageConstant.CLEAR_UPLOAD_ACTIVITY){
			finish();
		} else if (msg.what == CustomMessageConstant.DELETE_DOWNLOADED_MUSIC) {
			if (msg.obj instanceof String) {
				final String deleteLocalPath = (String) msg.obj;
				final boolean bDeleteBgMusic = Util.isAllNotEmptyAndEquals(deleteLocalPath, mediaItem.MusicClipPath);
				if ( bDeleteBgMusic ) {
					mediaItem.MusicClipPath = "";
					mMusicPanel.setVolumeChangeEnable(false);
				}
			}
		} else if (msg.what == CustomMessageConstant.SELECT_MUSIC_FOR_EDITOR) {
			mediaItemChange = true;
			boolean clearBgm = true;
			if (msg.obj instanceof AUDIOS) {
				final AUDIOS audio = (AUDIOS) msg.obj;
				musicName = audio.name;
				mediaItem.MusicClipPath = audio.musicLocalPath;
				clearBgm = Util.isEmpty(mediaItem.MusicClipPath);
			} 
			if ( clearBgm ) {
				musicName = "";
				mediaItem.MusicClipPath = "";
				mMusicPanel.setVolumeChangeEnable(false);
			} else {
				mMusicPanel.setVolumeChangeEnable(true);
			}
		} 
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the values that onPause captured, so a recreated activity resumes where it left
		// off.
		outState.putInt(MEDIA_PLAY_POSITION_KEY, mCurrentPlayPosition);
		outState.putBoolean(MEDIA_PLAY_STATUS_KEY, mCurrentPlayStatus);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mVideoPlayerControlView.onStart();		
	}
		
	/**
	 * With pending edits and no export running, a fresh info is built from mediaItem and the
	 * player is prepared again, with play disabled until onPrepared. Otherwise the player resumes
	 * at the position onPause saved.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mediaItemChange && MediaPlayer.Mode.EXPORT != mVideoPlayerControlView.getPlayerMode()){
			mediaItemChange = false;
			mVideoSeekStart = mediaItem.ClipStartPos;
			mediaItem.GlobalEndPos = mediaItem.ClipEndPos-mediaItem.ClipStartPos;
			MediaEditorInfo info = new MediaEditorInfo();
			info.mDuration = mediaItem.ClipEndPos-mediaItem.ClipStartPos;
			info.mItems.add(mediaItem);
			mVideoPlayerControlView.setPlayerMode(MediaPlayer.Mode.PREVIEW);
			mVideoPlayerControlView.setMediaEditorInfo(info);
			mVideoPlayerControlView.setCurrentPlayStatus(true);
			mVideoPlayerControlView.startMediaPlayerPrepare();
			mPlayImageView.setEnabled(false);
		} else {
			mVideoPlayerControlView.setCurrentPlayPosition(mCurrentPlayPosition);
			mVideoPlayerControlView.setCurrentPlayStatus(true);
			mVideoPlayerControlView.onResume();
		}
		
		// While exporting, the thumbnail is kept visible over the player view.
		if(MediaPlayer.Mode.EXPORT==mVideoPlayerControlView.getPlayerMode()){
			if(mThumbnailView.getVisibility()!=View.VISIBLE){
				mThumbnailView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The player is paused first, then its status and position are read back for
		// onSaveInstanceState and onResume.
		mVideoPlayerControlView.onPause();
		mVideoPlayerControlView.setCurrentPlayStatus(false);
		mCurrentPlayStatus = mVideoPlayerControlView.getCurrentPlayStatus();
		mCurrentPlayPosition = mVideoPlayerControlView.getCurrentPlayPosition();
		
		// A finishing activity releases the player here already; onDestroy calls onDestroy on it
		// again.
		if ( isFinishing() ) {
			mVideoPlayerControlView.onDestroy();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the periodic time and panel updates so nothing refreshes views while the activity
		// is stopped.
		mTimeUpdater.stopUpdating();
		mCutPanel.stopUpdating();
		mFilterPanel.stopUpdating();
		mMusicPanel.stopUpdating();
		mVideoPlayerControlView.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mVideoPlayerControlView != null){
			mVideoPlayerControlView.onDestroy();
		}
		
		// Dismissed so the dialog does not outlive its window.
		if ( progressDialog.isShowing() ) {
			progressDialog.dismiss();
		}
		
		// The pending task is cancelled first, then the Timer, which ends its thread.
		if ( mMyTimerTask != null ) {
			mMyTimerTask.cancel();
			mMyTimerTask = null;
		}
		
		mTimer.cancel();
		
		if (EventBus.getDefault().isregister(this)) {
			EventBus.getDefault().unregister(this);
		}
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.save_button:
			// Clips shorter than 1000 ms are refused: a start of 2500 and an end of 3300 give 800,
			// so a toast appears and nothing is exported.
			if ( mediaItem.ClipEndPos - mediaItem.ClipStartPos < 1000 ) {
				ToastUtil.toastShow(this, R.string.can_not_save_video_1s);
				return ;
			}
			startExportVideo();
			break;
		case R.id.media_tab_cut:
			switchTab(R.id.media_tab_cut);
			break;
		case R.id.media_tab_filter:
			switchTab(R.id.media_tab_filter);
			break;
		case R.id.media_tab_music:
			switchTab(R.id.media_tab_music);
			break;
		case R.id.play_pause_button:
			videoPlayOrPause();
			break;
		case R.id.iv_camera_mode:
			nextVisualAngle();
			break;
		default:
			break;
		}
	}

	/**
	 * 启动导出视频
	 */
	private void startExportVideo() {
		// Does nothing before the first onPrepared. Playback is paused, the info is rebuilt from
		// mediaItem as for preview but in EXPORT mode, and export starts through the helper. Save
		// and back stay disabled until a later non-export onPrepared enables them again. The
		// helper's reduce-resolution listener calls this method again to retry.
		if ( mVideoPlayerControlView == null || mMediaPlayer == null ) {
			return ;
		}
		
		if ( mVideoPlayerControlView.getCurrentPlayStatus() ) {
            mVideoPlayerControlView.setCurrentPlayStatus(false);
            mVideoPlayerControlView.pauseVideoPlayer();
        }
		mVideoSeekStart = mediaItem.ClipStartPos;
		mediaItem.GlobalEndPos = mediaItem.ClipEndPos - mediaItem.ClipStartPos;
		final MediaEditorInfo info = new MediaEditorInfo();
		info.mDuration = mediaItem.ClipEndPos - mediaItem.ClipStartPos;
		info.mItems.add(mediaItem);
		mVideoPlayerControlView.setPlayerMode(MediaPlayer.Mode.EXPORT);
		mVideoPlayerControlView.setMediaEditorInfo(info);
		ensureExportHelper();
		mVideoPlayerControlView.startMediaPlayerExport(mediaItem.FilePath, mExportHelper);
		progressDialog.show();
		mSaveTextView.setEnabled(false);
		mBackTextView.setEnabled(false);
	}

	/**
	 * Creates the helper only once. When the helper lowers the resolution it calls back here, and
	 * the listener starts the export again, which then picks up the helper's export size in
	 * onPrepared.
	 */
	private void ensureExportHelper() {
		if ( mExportHelper!=null ) {
			return ;
		}
		mExportHelper = new ExportHelper(this, videoURI);
		mExportHelper.setOnReduceResolutionListener(new ExportHelper.OnReduceResolutionListener() {
			@Override
			public void onReduceResolution(ENUM_VIDEO_TYPE newType) {
				startExportVideo();
			}
		});
	}
	
	/**
	 * 默认的视频播放或者暂停按钮点击事件处理
	 */
	private void videoPlayOrPause() {
		// Three cases: a playing video is paused; a stopped video with pending edits is rebuilt
		// and prepared again, and it plays once prepared because the status is set to true;
		// otherwise playback simply resumes.
		if ( mVideoPlayerControlView == null || mMediaPlayer == null ) {
			return ;
		}
		if ( mVideoPlayerControlView.getCurrentPlayStatus() ) {
			mVideoPlayerControlView.setCurrentPlayStatus(false);
			mVideoPlayerControlView.pauseVideoPlayer();
		}
		else if(mediaItemChange){
			mediaItemChange = false;
			mVideoSeekStart = mediaItem.ClipStartPos;
			mediaItem.GlobalEndPos = mediaItem.ClipEndPos-mediaItem.ClipStartPos;
			MediaEditorInfo info = new MediaEditorInfo();
			info.mDuration = mediaItem.ClipEndPos-mediaItem.ClipStartPos;
			info.mItems.add(mediaItem);
			mVideoPlayerControlView.setPlayerMode(MediaPlayer.Mode.PREVIEW);
			mVideoPlayerControlView.setMediaEditorInfo(info);
			mVideoPlayerControlView.setCurrentPlayStatus(true);
			mVideoPlayerControlView.startMediaPlayerPrepare();
			mPlayImageView.setEnabled(false);
		}
		else {
			mVideoPlayerControlView.setCurrentPlayStatus(true);
			mVideoPlayerControlView.playVideoPlayer();
		}
	}

	/**
	 * 根据不同的 Tab View 的 ID 而切换不同的视图。
	 * @param tabViewID R.id.media_tab_xxx
	 */
	public void switchTab(int tabViewID) {
		// Shows exactly one panel. The music tab has no selected state to set because only the cut
		// and filter tab views are held in fields; unknown ids change nothing.
		switch (tabViewID) {
		case R.id.media_tab_cut:
			mCutPanel.setVisibility(View.VISIBLE);
			mFilterPanel.setVisibility(View.GONE);
			mMusicPanel.setVisibility(View.GONE);
			mCutTextView.setSelected(true);
			mFilterTextView.setSelected(false);
			break;
		case R.id.media_tab_filter:
			mCutPanel.setVisibility(View.GONE);
			mFilterPanel.setVisibility(View.VISIBLE);
			mMusicPanel.setVisibility(View.GONE);
			mCutTextView.setSelected(false);
			mFilterTextView.setSelected(true);
			break;
		case R.id.media_tab_music:
			mCutPanel.setVisibility(View.GONE);
			mFilterPanel.setVisibility(View.GONE);
			mMusicPanel.setVisibility(View.VISIBLE);
			mCutTextView.setSelected(false);
			mFilterTextView.setSelected(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取估算的视频文件大小
	 */
	private double getEstimatedVideoSize() { 
		// Milliseconds times bitrate, divided by 1000, gives bits; divided by 8 gives bytes, and
		// by 1048576 gives MiB. For example 8,000,000 bps over 10000 ms gives 80,000,000 bits,
		// that is 10,000,000 bytes, about 9.54 MiB.
		final double duration = mediaItem.ClipEndPos-mediaItem.ClipStartPos;
		
		final double videoSize = ((mEncodeBitrate*duration)/1000/8)/1048576; 
		
		return videoSize;
	}
	
	/*--------------------<<MediaPlayer 与 UI 之间的相互呼应 >>-----------------------*/
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Controls are enabled only for preview preparations; during export they stay disabled.
		if ( mp.getEditMode() != MediaPlayer.Mode.EXPORT ) {
			mPlayImageView.setEnabled(true);
			mSaveTextView.setEnabled(true);
			mBackTextView.setEnabled(true);
		}
		
		mMediaPlayer = mp;
		
		int width;
		int height;
		// The bitrate is estimated for the source size before any export, and for the helper's
		// export size afterwards.
		if ( mExportHelper == null ) {
			width = mMediaPlayer.getVideoWidth();
			height = mMediaPlayer.getVideoHeight();
		} else {
			final int[] wh = mExportHelper.getExportWH();
			width = wh[0];
			height = wh[1];
		}
		
		mEncodeBitrate = VideoEncoderCore.getEstimatedVideoEncodeBitrate(width, height, 0);
		
		mTimeUpdater.setMediaPlayer(mMediaPlayer);
		mTimeUpdater.setStartPosition(mediaItem.ClipStartPos);
		
		mVideoSize = getEstimatedVideoSize();
		mSizeTextView.setText(this.getString(R.string.madv_video_size, mVideoSize));
		
		// Each panel gets the full video length and the current clip bounds so its scale and
		// handles line up.
		mCutPanel.bindToMediaPlayer(mMediaPlayer, mVideoDuration, mediaItem.ClipStartPos, mediaItem.ClipEndPos);
		mFilterPanel.bindToMediaPlayer(mMediaPlayer, mVideoDuration, mediaItem.ClipStartPos, mediaItem.ClipEndPos);
		mMusicPanel.bindToMediaPlayer(mMediaPlayer, mVideoDuration, mediaItem.ClipStartPos, mediaItem.ClipEndPos);
		
		mVideoCaptureResolution = mMediaPlayer.getVideoCaptureResolutionInMetaData();
		if ( mVideoPlayerControlView != null ) {
			mVideoPlayerControlView.setVideoCaptureResolution(mVideoCaptureResolution);
		}

		final long lutOffset = VideoUtil.lutOffsetOfVideoMetaData(mMediaPlayer.getMediaMetaData());
		// A LUT offset above zero in the metadata marks the video as one to stitch; the flag goes
		// to the thumbnail cache lookup.
		mShouldStitch = (lutOffset > 0);
	}

	@Override
	public void onPlay(MediaPlayer mp) {
		if ( mp.getEditMode() != MediaPlayer.Mode.EXPORT ) {
			mPlayImageView.setImageResource(R.drawable.pause_btn);
			mTimeUpdater.startUpdating();
			mCutPanel.onMediaPlayerPlay();
			mFilterPanel.onMediaPlayerPlay();
			mMusicPanel.onMediaPlayerPlay();
		}
	}

	@Override
	public void onPause(MediaPlayer mp) {
		if ( mp.getEditMode() != MediaPlayer.Mode.EXPORT ) {	
			mPlayImageView.setImageResource(R.drawable.play_btn);
			mTimeUpdater.stopUpdating();		
			mCutPanel.onMediaPlayerPause();
			mFilterPanel.onMediaPlayerPause();
			mMusicPanel.onMediaPlayerPause();
		}
	}

	@Override
	public void onSurfaceTextureTimestampUpdated(SurfaceTexture st) {
	}


	@Override
	public void onSingleTapUp(PanoramaControlView ss) {
			if(mPlayImageView.getVisibility() != View.VISIBLE){
				mPlayImageView.setVisibility(View.VISIBLE);
				mPlayImageView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.dark_fade_in));

				// 开始倒计时
				if ( mMyTimerTask == null ) {
					mMyTimerTask = new MyTimerTask();
					mTimer.schedule(mMyTimerTask, 3000);
				}
			}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

		// Reports 0 to the cut panel when the player is in the END state, and otherwise the
		// position of the stored player.
		int seekTime = 0;
		if ( mp.getState() != MediaPlayer.State.END ) {
			seekTime = mMediaPlayer.getCurrentPosition();
		}
		Log.e("Feng", "onSeekComplete");
		mCutPanel.setSeekTime(seekTime);		

	}
	
	/**
	 * Marks the clip dirty so the next play prepares the player again from the clip start; the
	 * timer text shows the full clip length, ClipEndPos minus ClipStartPos.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if(!mediaItemChange){
			mediaItemChange = true;
		}
		mPlayImageView.setImageResource(R.drawable.play_btn);
		mTimeUpdater.stopUpdating();
		VideoUtil.setTimeToTextView(mTimerTextView, mediaItem.ClipEndPos - mediaItem.ClipStartPos);
		mCutPanel.onMediaPlayerCompletion();
		mFilterPanel.onMediaPlayerCompletion();
		mMusicPanel.onMediaPlayerCompletion();
	}
	
	@Override
	public void onExportComplete(MediaPlayer mp, final String path) {
		// 完成导出
		// 通知媒体相关信息刷新
		MediaScannerUtil.scan(path);
		final ArrayList<String> paths = new ArrayList<String>();
		paths.add(path);
		BackgroundExecutor.execute(new BackgroundExecutor.Task("importMedias", 0, "importMedias") {
			@Override
			public void execute() {
				MVMediaManager.sharedInstance().importMedias(paths, true);
				Message message = mHandler.obtainMessage();
				message.what = COMPLETE_MSG_ID;
				message.obj = path;
				mHandler.sendMessage(message);
			}
		});
	}

	@Override
	public void onExportProgress(MediaPlayer mp, int progress) {
		// Shows the dialog again if it was closed, then shows the progress number followed by a
		// percent sign.
		if ( !progressDialog.isShowing() ) {
			progressDialog.show();
		}
		progressDialog.setDialogText(getString(R.string.madv_video_export_progress, progress) + "%");
	}

	/**
	 * Acts only when an export renderer exists. During export the code goes to the helper, which
	 * may lower the resolution and start the export again through its listener; in preview the
	 * activity shows the code in a toast and finishes.
	 */
	@Override
	public void onError(MediaPlayer mp, int errorCode) {
		
		if ( mVideoPlayerControlView != null ) {
			final MadvVideoExportTextureRenderer exportRenderer = mVideoPlayerControlView.getExportRenderer();
			if ( exportRenderer != null ) {
				final MediaPlayer.Mode mode = mVideoPlayerControlView.getPlayerMode();
				if ( MediaPlayer.Mode.EXPORT == mode ) {
					mVideoPlayerControlView.stopMediaPlayerExport();
					progressDialog.dismiss();
					mExportHelper.onExportError(errorCode);
					
				} else {
					mVideoPlayerControlView.stopMediaPlayerExport();
					String errorStr = getString(R.string.video_player_error_toast, errorCode);
					ToastUtil.toastShow(MediaEditorActivity.this, errorStr);
					finish();	
				}
			}
		}
	}

	@Override
	public void onDisplayModeChange(MediaPlayer mp, int displayMode) {
		// Keeps the icon and mRenderMode in step when the player changes display mode by itself.
		switchVisualAngle(displayMode);
	}
	
	/**
	 * A ringing call pauses playback and saves the status and position; going back to idle resumes
	 * at the saved position with play status true.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch(state){
			case TelephonyManager.CALL_STATE_RINGING:
				mVideoPlayerControlView.onPause();
				mVideoPlayerControlView.setCurrentPlayStatus(false);
				mCurrentPlayStatus = mVideoPlayerControlView.getCurrentPlayStatus();
				mCurrentPlayPosition = mVideoPlayerControlView.getCurrentPlayPosition();
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				mVideoPlayerControlView.setCurrentPlayPosition(mCurrentPlayPosition);
				mVideoPlayerControlView.setCurrentPlayStatus(true);
				mVideoPlayerControlView.onResume();
				break;
			default: break;
			}
		}
	};
	
	/**
	 * The cache lookup runs in the background; the image is set on the UI thread, and only when a
	 * non-empty path came back.
	 */
	BackgroundExecutor.Task getThumbnailTask = new BackgroundExecutor.Task("Thumbnail", 0, "Thumbnail") {
		@Override
		public void execute() {
			mThumbnailPath = MVThumbnailDiskCache.sharedInstance().getThumbnailDiskPath(videoURI, ENUM_MEDIA_TYPE.VIDEO.value(), mShouldStitch, mVideoCaptureResolution);
			UiThreadExecutor.runTask("Thumbnail", new Runnable() {
				@Override
				public void run() {
					if ( !Util.isEmpty(mThumbnailPath) ) {
						final Uri mThumbnailUri = Uri.fromFile(new File(mThumbnailPath));
						mThumbnailView.setImageURI(mThumbnailUri);
					}
				}
			}, 0l);
		}
	};
	
	@Override
	public void onStartTouch() {
		// While a cut handle is dragged, the seek lock is set and playing video is paused;
		// onStopTouch only releases the lock and does not resume.
		if ( mVideoPlayerControlView != null ) {
			mVideoPlayerControlView.setSeekLock(true);
			if ( mVideoPlayerControlView.getPlayState() == MediaPlayer.State.PLAYING ) {
				mVideoPlayerControlView.pauseVideoPlayer();
			}
		}
	}
	
	@Override
	public void onMinChanged(int newValue, boolean fromUser) {
		// Only user drags change the clip. The new start updates the size estimate and the elapsed
		// time: a last seek of 5000 and a new start of 2000 show 3000. The filter and music panels
		// get the same start.
		if ( fromUser ) {
			if(!mediaItemChange){
				mediaItemChange = true;
			}
			mediaItem.ClipStartPos = newValue;
			mVideoSize = getEstimatedVideoSize();
			mSizeTextView.setText(this.getString(R.string.madv_video_size, mVideoSize));
			
			mVideoPlayerControlView.setCurrentPlayStatus(false);
			
			VideoUtil.setTimeToTextView(mTimerTextView, mediaSeekValue - mediaItem.ClipStartPos);
			mFilterPanel.setStartTime(newValue);
			mMusicPanel.setStartTime(newValue);
		}
	}
	
	@Override
	public void onMaxChanged(int newValue, boolean fromUser) {
		// Like onMinChanged but for the clip end, which also changes the size estimate; the timer
		// text is not touched.
		if ( fromUser ) {
			if(!mediaItemChange){
				mediaItemChange = true;
			}
			mediaItem.ClipEndPos = newValue;
			mVideoSize = getEstimatedVideoSize();
			mSizeTextView.setText(this.getString(R.string.madv_video_size, mVideoSize));
			
			mVideoPlayerControlView.setCurrentPlayStatus(false);
			
			mFilterPanel.setEndTime(newValue);
			mMusicPanel.setEndTime(newValue);
		}
	}
	
	@Override
	public void onSeekChanged(int newValue, boolean fromUser) {
		// newValue is an absolute position; the timer text shows it relative to the clip start, so
		// 4500 with a start of 2000 shows 2500.
		mediaSeekValue = newValue;
		Log.e("Feng", String.format("onSeekChanged newValue =-> %s, mVideoSeekStart =-> %s, fromUser =-> %s", newValue, mVideoSeekStart, fromUser));
		if ( fromUser && (mVideoPlayerControlView != null) ) {
			VideoUtil.setTimeToTextView(mTimerTextView, mediaSeekValue - mediaItem.ClipStartPos);
			mVideoPlayerControlView.seekTo(newValue);
		}
	}
	
	@Override
	public void onFPSChanged(float newValue, boolean fromUser) {
		// The speed is stored in mediaItem; the player gets it only when the info is next rebuilt.
		if ( fromUser ) {
			if(!mediaItemChange){
				mediaItemChange = true;
			}
			mediaItem.Speed = newValue;
			mVideoPlayerControlView.setCurrentPlayStatus(false);
		}
	}
	
	@Override
	public void onStopTouch() {
		if ( mVideoPlayerControlView != null ) {
			mVideoPlayerControlView.setSeekLock(false);
		}
	}
	
	
	/*---------------------- Filter Tab------------------------*/
	@Override
	public void onFilterChange(ImageFilterBean filter) {
		// A null filter is stored but not sent to the player, so the last applied filter stays in
		// effect.
		mFilterParam = filter;
		if ( mFilterParam != null && (mVideoPlayerControlView != null) ) {
			mVideoPlayerControlView.setFilterID(mFilterParam.uuid);
		}
	}

	@Override
	public void onFilterStartTrackingTouch(SeekBar seekBar) {
		if ( mVideoPlayerControlView != null ) {
			mVideoPlayerControlView.setSeekLock(true);
		}		
	}

	@Override
	public void onFilterStopTrackingTouch(SeekBar seekBar) {
		if ( mVideoPlayerControlView != null ) {
			mVideoPlayerControlView.setSeekLock(false);
		}		
	}

	@Override
	public void onFilterProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Filter and music seek bars are relative to the clip: a progress of 1500 with a start of
		// 2000 seeks to 3500.
		if ( fromUser && (mVideoPlayerControlView != null) ) {
			VideoUtil.setTimeToTextView(mTimerTextView, progress);
			mVideoPlayerControlView.seekTo(mediaItem.ClipStartPos + progress);
		}
	}
	
	/*-----------------------Music Tab-------------------------*/
	@Override
	public void onOrgVolumeChange(int volume) {
		if(!mediaItemChange){
			mediaItemChange = true;
		}
		// Volumes are narrowed to short and applied to the player at once; both callbacks need
		// mMediaPlayer to have been set by onPrepared.
		mediaItem.Vol = (short) volume;
		mMediaPlayer.setCurMediaItemVol(mediaItem.Vol);
	}

	@Override
	public void onMusicVolumeChange(int volume) {
		if(!mediaItemChange){
			mediaItemChange = true;
		}
		mediaItem.MusicClipVol = (short) volume;
		mMediaPlayer.setCurMediaItemMusicClipVol(mediaItem.MusicClipVol);
	}

	@Override
	public void onMusicChangeClick() {
		// Opens music selection with the current name and path under request code 1010;
		// onActivityResult adds nothing, and onEvent applies SELECT_MUSIC_FOR_EDITOR.
		final Intent musicSelect = new Intent(this, MusicSelectActivity.class);
		musicSelect.putExtra("MUSIC_NAME_KEY", musicName);
		musicSelect.putExtra("MUSIC_PATH_KEY", mediaItem.MusicClipPath);
		startActivityForResult(musicSelect, 1010);		
	}

	@Override
	public void onMusicStartTrackingTouch(SeekBar seekBar) {
		if ( mVideoPlayerControlView != null ) {
			mVideoPlayerControlView.setSeekLock(true);
		}
	}

	@Override
	public void onMusicStopTrackingTouch(SeekBar seekBar) {
		if ( mVideoPlayerControlView != null ) {
			mVideoPlayerControlView.setSeekLock(false);
		}		
	}

	@Override
	public void onMusicProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if ( fromUser && (mVideoPlayerControlView != null) ) {
			VideoUtil.setTimeToTextView(mTimerTextView, progress);
			mVideoPlayerControlView.seekTo(mediaItem.ClipStartPos + progress);
		}
	}
	
	/**
	 * mHandler执行内容入口
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Dismisses the export progress dialog and opens the success dialog for the exported path;
		// every message is then also passed to the superclass.
		switch (msg.what) {
        case COMPLETE_MSG_ID: {
        	progressDialog.dismiss();
        	final String filePath = (String) msg.obj;
        	showExportSuccessDialog(filePath);
        	break;
        }
		default:
			break;
		}
		return super.handleMessage(msg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Finish closes the activity. Share closes it for an empty path or a video longer than 300999
	 * ms; without a network it stays open after a toast; otherwise it shares the file through the
	 * system. dismissOnOkClick(false) leaves the dialog open after share.
	 */
	private void showExportSuccessDialog(final String filePath) {
		BottomTextDialog.obtain(this)
		.title(R.string.media_edit_save_success)
		.showStatusImg(true)
		.showContent(false)
		.statusImg(R.drawable.save_success_icon)
		.negative(R.string.finish)
		.negative(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		})
		.positive(R.string.media_edit_complete_share)
		.dismissOnOkClick(false)
		.positive(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if  (TextUtils.isEmpty(filePath)) {
					finish();
					return;
				}
				//类型为视频，则查看时长是否符合
				if (VideoUtil.getVideoDuration(filePath) > 300999) {
					ToastUtil.toastShow(R.string.can_not_publish_video_more_than_5_min);
					finish();
					return ;
				}
				if ( !NetUtil.checkNet(MediaEditorActivity.this) ) {
					ToastUtil.toastShow(R.string.madv_connect_internet);
					return ;
				}
				Util.shareBySystem(MediaEditorActivity.this, filePath, 1);
			}
		})
		.show();
	}
	
	/**
	 * Runs on the Timer's thread, so all it does is post mTimeRunnable to mHandler; the view work
	 * happens on the main thread.
	 */
	private class MyTimerTask extends TimerTask {
			@Override
			public void run() {
				{
					mHandler.post(mTimeRunnable);
				}
			}
	}
	
}
