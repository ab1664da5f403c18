/*
 * Shows one camera media item as a square grid cell with a thumbnail, duration, stitched badge,
 * download progress wheel and selection checkbox. binddata stores the media and calls refreshMode.
 * refreshMode reads the download status and picks a layout, then wires the tap handlers: open the
 * download list, toggle selection, or play and start downloads. While attached, the cell listens
 * to the media manager's callbacks and to EventBus messages; each handler acts only when the
 * reported media matches the bound one by isEqualRemoteMedia, and then redraws. Selection state
 * lives in the shared CameraSelectedDataCenter singleton, so a long press in one cell broadcasts a
 * message that redraws every attached cell. Playback chooses between a local file, a U-disk path
 * or an HTTP stream.
 */
package module.imagepicker.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.activeandroid.util.Log;
import foundation.eventbus.EventBus;
import foundation.helper.SystemInfo;
import foundation.helper.TimeUtil;

import java.io.File;
import java.util.List;

import module.CustomMessageConstant;
import module.download.activity.DownloadActivity;
import module.home.activity.ImagePlayerActivity;
import module.home.activity.RecordingScreenActivity;
import module.home.activity.VideoPlayerActivity;
import module.imagepicker.ImagePickerConst;
import module.imagepicker.utils.CameraSelectedDataCenter;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.EventHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;
import uikit.component.progressWheel.ProgressWheel;

/**
 * Implements both manager listener interfaces, so the registration in onAttachedToWindow covers
 * download status, progress, thumbnail and media info callbacks. The reload and recent-thumbnail
 * callbacks have empty bodies.
 */
public class CameraVideoItemView extends SquareRelativeLayout implements MVMediaManager.MediaDownloadStatusListener,
        MVMediaManager.MediaDataSourceListener {
    /**
     * Stitched badge, shown only when refreshMode finds the media downloaded and either of type 0
     * or already flagged as stitched.
     */
    private View mIvStitched;
    private SimpleDraweeView mImageView;
    private ImageView mCheckBox;
    /**
     * Circular progress wheel. Its visibility also gates the long-press handler, which ignores
     * presses while the wheel is shown.
     */
    private ProgressWheel mPw;
    private View mIvVideoIndicator;
    /**
     * Dim overlay used for the download states and also to mark a selected cell.
     */
    private View mMaskView;
    private ImageView mPause;
    private TextView mDuration;
    /**
     * Download button, shown only in the idle branch for media not yet downloaded. In selecting
     * mode it toggles selection instead of downloading.
     */
    private ImageView mIvDownload;
    /**
     * The bound media. It is replaced by the manager's instance on status and progress callbacks,
     * by the posted instance on REPLACE_CAMERA_MEDIA, and by obtainDownloadedOrThisMedia before
     * playback. Its identity can therefore change while the cell stays bound to the same remote
     * item.
     */
    private MVMedia mMvMedia;
    /**
     * Context kept from construction; it is used to start activities and to build dialogs.
     */
    private Context mContext;

    public CameraVideoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public CameraVideoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CameraVideoItemView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Looks up the child views once after inflation. Every other method uses these references, so
     * binddata must not run before inflation finishes. In the layout editor the method returns
     * before any lookup.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) return;
        mIvStitched = findViewById(R.id.iv_stitched);
        mImageView = (SimpleDraweeView) findViewById(R.id.photo_wall_item_photo);
        mCheckBox = (ImageView) findViewById(R.id.photo_wall_item_cb);
        // INVISIBLE keeps the checkbox's layout space until refreshMode decides whether to show
        // it.
        mCheckBox.setVisibility(INVISIBLE);
        mPw = (ProgressWheel) findViewById(R.id.pw_spinner);
        mIvVideoIndicator = findViewById(R.id.iv_video_indicator);
        mMaskView = findViewById(R.id.mask);
        mPause = (ImageView) findViewById(R.id.photo_wall_item_pause);
        mDuration = (TextView) findViewById(R.id.duration);
        mIvDownload = (ImageView) findViewById(R.id.iv_download);
    }

    /**
     * Removes the cell from EventBus and from both manager listener lists, so a detached cell no
     * longer reacts to messages about its media.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (EventBus.getDefault().isregister(this)) {
            EventBus.getDefault().unregister(this);
        }
        MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(this);
        MVMediaManager.sharedInstance().removeMediaDataSourceListener(this);
    }

    /**
     * Pairs with onDetachedFromWindow. The isregister check prevents a second EventBus
     * registration when the view is attached again. Handlers read mMvMedia, so binddata must have
     * run before events reach the cell.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isregister(this)) {
            EventBus.getDefault().register(this);
        }
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);
        MVMediaManager.sharedInstance().addMediaDataSourceListener(this);
    }

    /**
     * refreshMode sets the download and selection UI first. The duration label and video indicator
     * follow, then the thumbnail. refreshMode reads status and sizes from the bound media itself.
     */
    public void binddata(MVMedia mvMedia) {
        mMvMedia = mvMedia;
        refreshMode((int) mMvMedia.getDownloadedSize(), (int) mMvMedia.getSize());
        // Type 1 is handled as a video here, matching the VideoPlayerActivity branch in
        // playImageORVideo.
        if (mvMedia.getMediaType() == 1) {
            mDuration.setVisibility(VISIBLE);
            mDuration.setText(TimeUtil.secToTime(mvMedia.getVideoDuration()));
            mIvVideoIndicator.setVisibility(VISIBLE);
        } else {
            mDuration.setVisibility(GONE);
            mIvVideoIndicator.setVisibility(GONE);
        }
        // Passing false lets setThumbnail skip the reload when the view tag already names the same
        // path.
        setThumbnail(false);
    }

    /**
     * 设置缩略图，如果缩略图尚未下载则，先下载之
     * @param forceRefresh 无论现在tag和路径是否相同，都强制更新imageView的内容
     */
    private void setThumbnail(boolean forceRefresh) {
        // The view tag caches the path that is currently displayed, so rebinding with an unchanged
        // thumbnail does not reload the image.
        String thumbnailPathInTag = mMvMedia.getThumbnailImagePath();
        File file = null;
        // Falls back to the manager's lookup when the media has no thumbnail path or that path is
        // not a valid file. The assignment inside the condition runs only for a non-null path.
        if (thumbnailPathInTag == null || Util.isNotValidFile(file = new File(thumbnailPathInTag))) {
            // Drops the invalid file, so a null result from the lookup leaves file null and the
            // image is cleared below.
            if (file != null) file = null;
            // If no usable path comes back now, a later didFetchThumbnailImage for this media
            // calls setThumbnail(true) to show it.
            thumbnailPathInTag = MVMediaManager.sharedInstance().getThumbnailLocalPathAsync(mMvMedia);
            if (thumbnailPathInTag != null) {
                file = new File(thumbnailPathInTag);
            }
        }

        if (Util.isValidFile(file)) {
            // Example: with the tag "a.jpg" and the path "a.jpg", a normal bind skips setImageURI.
            // A different path or forceRefresh reloads the image.
            if (forceRefresh || !thumbnailPathInTag.equals(getTag())) {
                mImageView.setImageURI(Uri.fromFile(file));
            }
            setTag(thumbnailPathInTag);
        } else {
            // No usable file: clearing both the image and the tag means the next valid path always
            // counts as new.
            mImageView.setImageURI((Uri) null);
            setTag(null);
        }
    }

    /**
     * Picks one of three layouts from the download status: queued or downloading; stopped or
     * failed; or any other status, where selecting mode chooses between toggling selection and
     * play-or-download. The download button is always reset first, so only the last branch can
     * show it or give it a handler.
     */
    public void refreshMode(long downloadedSize, long totalSize) {
        mIvDownload.setOnClickListener(null);
        mIvDownload.setVisibility(GONE);
        final int downloadStatus = mMvMedia.getDownloadStatus();
        boolean hasDownload = MVMedia.isDownloaded(mMvMedia);
        // Type 0 counts as stitched as soon as it is downloaded; other types only if already
        // flagged. The result is written back, so a media that is not downloaded is left flagged
        // as not stitched.
        boolean isStitched = hasDownload && (mMvMedia.getMediaType() == 0 || mMvMedia.getIsStitched());
        mMvMedia.setIsStitched(isStitched);
        Log.e("Feng@refreshMode", String.format("type =-> %s, hasDownload =-> %s, isStitched =-> %s",
                mMvMedia.getMediaType(), hasDownload, mMvMedia.getIsStitched()));
        if (isStitched) {
            mIvStitched.setVisibility(VISIBLE);
        } else {
            mIvStitched.setVisibility(GONE);
        }
        // STATUS_FAILED shows the error drawable in place of the pause icon.
        mPause.setImageResource(downloadStatus == MVMedia.STATUS_FAILED ? R.drawable.img_download_error : R.drawable.across_broadcast_pause);

        // Statuses QUEUED and DOWNLOADING show the spinner with a percent, and tapping opens the
        // download list.
        if (downloadStatus == MVMedia.STATUS_DOWNLOADING || downloadStatus == MVMedia.STATUS_QUEUED) {
            mCheckBox.setVisibility(INVISIBLE);
            mMaskView.setVisibility(VISIBLE);
            mPw.setVisibility(VISIBLE);
            mPause.setVisibility(GONE);

            // 下载过程中仍然可以进行查看
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mContext, DownloadActivity.class);
                    mContext.startActivity(it);
                }
            });
            // Called without the flag, unlike the stopped and failed branch, which passes false to
            // blank the percent text.
            refreshDownloadProgress(mMvMedia.getDownloadedSize(), mMvMedia.getSize());
        } else if (downloadStatus == MVMedia.STATUS_STOPPED || downloadStatus == MVMedia.STATUS_FAILED) {
            mCheckBox.setVisibility(GONE);
            mMaskView.setVisibility(VISIBLE);
            mPw.setVisibility(VISIBLE);
            // The false flag keeps the wheel's sweep at the progress reached before the stop or
            // failure but shows no text.
            refreshDownloadProgress(mMvMedia.getDownloadedSize(), mMvMedia.getSize(), false);
            mPause.setVisibility(VISIBLE);
            mPw.setText("");
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mContext, DownloadActivity.class);
                    mContext.startActivity(it);
                }
            });
        } else {
            // Only statuses NONE and DONE hide the spinner; any other status leaves its visibility
            // as it was.
            if (downloadStatus == MVMedia.STATUS_NONE || downloadStatus == MVMedia.STATUS_DONE) {
                mPw.setVisibility(GONE);
            }
            mPause.setVisibility(GONE);
            mIvDownload.setVisibility(hasDownload ? GONE : VISIBLE);
            // Selecting mode is global state in CameraSelectedDataCenter, so every cell reads the
            // same flag.
            if (CameraSelectedDataCenter.sharedInstance().getIsSelectingMode() == true) {

                mCheckBox.setVisibility(VISIBLE);
                // Long press is cleared here; selecting mode can only be entered from the normal
                // layout.
                mImageView.setOnLongClickListener(null);
                // 主动更新一次UI
                if (CameraSelectedDataCenter.sharedInstance().isMediaSelected(mMvMedia)) {
                    mMaskView.setVisibility(VISIBLE);
                    mCheckBox.setImageResource(R.drawable.img_check_3_sel);
                } else {
                    mCheckBox.setImageResource(R.drawable.img_check_3);
                    mMaskView.setVisibility(GONE);
                }

                // One listener serves both the image and the download button, so a tap on either
                // toggles selection instead of playing or downloading.
                OnClickListener checkboxListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (CameraSelectedDataCenter.sharedInstance().isMediaSelected(mMvMedia)) {
                            CameraSelectedDataCenter.sharedInstance().removeMedia(mMvMedia);
                            mCheckBox.setImageResource(R.drawable.img_check_3);
                            mMaskView.setVisibility(GONE);
                        } else {
                            mMaskView.setVisibility(VISIBLE);
                            CameraSelectedDataCenter.sharedInstance().addMedia(mMvMedia);
                            mCheckBox.setImageResource(R.drawable.img_check_3_sel);
                        }
                        // CAMERA_VIDEO_SELECTED is posted after every toggle, whether the media was
                        // added or removed.
                        EventHelper.post(ImagePickerConst.CAMERA_VIDEO_SELECTED);
                    }
                };

                mImageView.setOnClickListener(checkboxListener);
                mIvDownload.setOnClickListener(checkboxListener);
            } else {
                // Normal mode: a tap opens the viewer or player, and a long press enters selecting
                // mode.
                mImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playImageORVideo();
                    }
                });
                mImageView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning false reports the long press as not handled.
                        if (mPw.getVisibility() == VISIBLE) {
                            // 下载中,不做响应
                            return false;
                        }

                        // 1. 进入选择模式
                        CameraSelectedDataCenter.sharedInstance().setIsSelectingMode(true);
                        // 2. 把自己添加进去
                        CameraSelectedDataCenter.sharedInstance().addMedia(mMvMedia);
                        // onEvent handles CHANGE_CAMERA_SELECT_MODE by calling refreshMode, so
                        // every attached cell redraws in selecting mode, including this one with
                        // itself already added.
                        EventHelper.post(ImagePickerConst.CHANGE_CAMERA_SELECT_MODE);
                        return true;
                    }
                });

                // In normal mode the mask is hidden, and the checkbox is made invisible while
                // keeping its space.
                mMaskView.setVisibility(GONE);

                mCheckBox.setVisibility(INVISIBLE);

                // The download handler is attached only for media not yet downloaded; otherwise
                // the button stays hidden and has no listener.
                if (!hasDownload) {
                    mIvDownload.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // downloadStatus was captured when this listener was set, so the tap
                            // starts a download only if the status was NONE at that time.
                            if (mMvMedia != null && downloadStatus == MVMedia.STATUS_NONE)
                                downloadMedia(mMvMedia);
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks for read-storage permission, then wakes the camera and starts an HTTP download through
     * the manager. For type 1 media, when isVideoDecodeLimitedTo1080 holds and the dialog has not
     * been confirmed before, a dialog appears first. That download starts only from its positive
     * button, and the same press records the dialog as shown. If permission is denied, a dialog
     * offers a jump to the app's settings page.
     */
    public void downloadMedia(MVMedia media) {
        // getContext() must be an Activity, or this cast throws ClassCastException.
        final Activity context = (Activity) getContext();
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(
                context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        MVCameraClient.getInstance().wakeupCamera();
                        if (media.getMediaType() == 1) {
                            if (PlatformUtils.isVideoDecodeLimitedTo1080()) {
                                if (!SystemInfo.getDownloadABDialogShown(mContext)) {
                                    BottomTextDialog.obtain(mContext)
                                            .content(R.string.limited_to_1080)
                                            .title(R.string.system_remider_text)
                                            .positive(R.string.system_confirm)
                                            .negative(R.string.system_cancel)
                                            .positive(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    SystemInfo.setDownloadABDialogShown(mContext, true);
                                                    // Only the positive button sets the flag, so
                                                    // cancelling leaves it unset and the dialog returns
                                                    // on the next such download.
                                                    MVMediaManager.sharedInstance().startDownloadingByHttp(media);
                                                }
                                            })
                                            .show();

                                } else {
                                    MVMediaManager.sharedInstance().startDownloadingByHttp(media);
                                }
                            } else {
                                MVMediaManager.sharedInstance().startDownloadingByHttp(media);
                            }
                        } else {
                            MVMediaManager.sharedInstance().startDownloadingByHttp(media);
                        }
                    }

                    @Override
                    public void onDenied(String permission) {
                        BottomTextDialog.obtain(context)
                                .content(R.string.madv_helper_storage_message)
                                .title(R.string.system_remider_text)
                                .positive(R.string.madv_helper_setting)
                                .negative(R.string.madv_helper_cancel)
                                .positive(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The package: URI opens this app's details page in system
                                        // settings.
                                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                                        context.startActivity(intent);
                                    }
                                })
                                .show();

                    }
                });
    }

    /**
     * Casts every event to Message without checking, so only Message objects may be posted to the
     * default bus while this cell is registered. Events are told apart by their what field.
     */
    public void onEvent(Object event) {
        Message msg = (Message) event;
        if (msg.what == ImagePickerConst.CHANGE_CAMERA_SELECT_MODE) {
            // 在此这里刷新UI选中状态以及checkbox显示状态
            refreshMode((int) mMvMedia.getDownloadedSize(), (int) mMvMedia.getSize());
        } else if (msg.what == ImagePickerConst.CHANGE_CAMERA_SELECT_ALL) {
            // Events CHANGE_CAMERA_SELECT_ALL and CHANGE_CAMERA_UNSELECT_ALL leave the check state
            // unchanged for media that is being processed.
            if (!mMvMedia.isInProcessing()) {
                mCheckBox.setImageResource(R.drawable.img_check_3_sel);
                mMaskView.setVisibility(VISIBLE);
            }
        } else if (msg.what == ImagePickerConst.CHANGE_CAMERA_UNSELECT_ALL) {
            if (!mMvMedia.isInProcessing()) {
                mCheckBox.setImageResource(R.drawable.img_check_3);
                mMaskView.setVisibility(GONE);
            }
        } else if (msg.what == ImagePickerConst.REPLACE_CAMERA_MEDIA) {
            // Only the cell whose media matches the posted one by remote identity reacts; all
            // others ignore the message.
            if (msg.obj instanceof MVMedia && ((MVMedia) msg.obj).isEqualRemoteMedia(mMvMedia)) {
                MVMedia mvMedia = (MVMedia) msg.obj;
                final int status = mvMedia.getDownloadStatus();
                // This check treats status 4 as downloaded.
                boolean isDownloaded = status == 4;
                Log.e("Feng", String.format("CAMERA_VIDEO_SELECTED =-> %s, status =-> %s", isDownloaded, status));
                // A download that completes during selecting mode also posts CAMERA_VIDEO_SELECTED.
                if (isDownloaded && CameraSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
                    EventHelper.post(ImagePickerConst.CAMERA_VIDEO_SELECTED);
                }

                // Rebinding swaps in the posted instance and redraws status, duration and
                // thumbnail.
                binddata(mvMedia);
            }
        } else if (msg.what == CustomMessageConstant.DELETE_DOWNLOADED_MEDIA_FROM_BG) {
            if (msg.obj instanceof MVMedia && ((MVMedia) msg.obj).isEqualRemoteMedia(mMvMedia)) {
                // Clears the local copy on the bound object itself, then rebinds, so the cell
                // redraws from the cleared path and the zero downloaded size.
                mMvMedia.setLocalPath(null);
                mMvMedia.setDownloadedSize(0L);
                binddata(mMvMedia);
            }
        }
    }

    /**
     * Adopts the manager's instance for the matching item, so later reads see the new status, then
     * redraws.
     */
    @Override
    public void didDownloadStatusChange(MVMedia media, int status, int errorCode) {
        if (media.isEqualRemoteMedia(mMvMedia)) {
            mMvMedia = media;
            refreshMode((int) mMvMedia.getDownloadedSize(), (int) mMvMedia.getSize());
        }
    }

    /**
     * Converts bytes into the wheel's 0 to 360 sweep and a percent label. The first parameter
     * holds the downloaded byte count, because every caller passes getDownloadedSize or
     * downloadedSize. _is_downloading comes from the optional varargs, with true given as the
     * fallback. Example: 250 of 1000 bytes gives progress 0.25, a sweep of 90 and the text "25%".
     * A size of zero or less skips the division and shows a sweep of 0.
     */
    public void refreshDownloadProgress(long downloadStatus, long size, Boolean... isDownloading) {
        boolean _is_downloading = Util.getFirstObject(isDownloading, true);
        if (size <= 0) {
            mPw.setText(_is_downloading ? "0%" : "");
            mPw.setProgress(0);
        } else {
            float progress = downloadStatus / (float) size;
            // Both casts truncate: 999 of 1000 gives a sweep of 359 and the text "99%", so the
            // full circle appears only when the bytes equal the size.
            int realProgress = (int) (360 * progress);
            mPw.setText(_is_downloading ? String.format("%s%%", (int) (progress * 100)) : "");
            mPw.setProgress(realProgress);
        }
    }

    /**
     * refreshMode redraws the layout for the new status. The wheel is then set from the reported
     * byte count against the media's own size.
     */
    @Override
    public void didDownloadProgressChange(MVMedia media, long downloadedSize, long totalSize) {
        if (media.isEqualRemoteMedia(mMvMedia)) {
            mMvMedia = media;
            refreshMode(downloadedSize, totalSize);
            refreshDownloadProgress(downloadedSize, mMvMedia.getSize());
        }
    }

    /**
     * Replaces the bound media with the result of obtainDownloadedOrThisMedia, then builds an
     * intent for the image viewer or the video player. Complete videos play from the local file.
     * Otherwise they use the U-disk path or an HTTP stream, except captures 7, 8 and 9, which open
     * RecordingScreenActivity when complete and otherwise are never streamed.
     */
    private void playImageORVideo() {
        mMvMedia = mMvMedia.obtainDownloadedOrThisMedia();
        String title = mMvMedia.getFileNameFromRemotePath();
        Intent intent = new Intent();
        intent.putExtra(VideoPlayerActivity.MEDIA_FROM,VideoPlayerActivity.MEDIA_FROM_CAMERA);
        String uri;
        if (mMvMedia.getMediaType() == 1) {
            // The video plays from its local path when it is fully downloaded to a valid file.
            // Captures 7, 8 and 9 open RecordingScreenActivity instead of the
            // player.
            if ((mMvMedia.getDownloadedSize() == mMvMedia.getSize() && mMvMedia.getSize() > 0 && Util.isValidFile(mMvMedia.getLocalPath()))) {
                uri = mMvMedia.getLocalPath();
                switch (mMvMedia.getVideoCaptureResolution()) {
                    case 7:
                    case 8:
                    case 9:
                        RecordingScreenActivity.startActivity(mContext, mMvMedia);
                        return;
                    default:
                        intent.putExtra(VideoPlayerActivity.PLAYER_MODEL, 1);
                        break;
                }
            } else {
                // Incomplete captures 7, 8 and 9: outside U-disk mode a toast is shown once and a
                // download starts. In U-disk mode the method returns and does nothing.
                switch (mMvMedia.getVideoCaptureResolution()) {
                    case 7:
                    case 8:
                    case 9:
                        if (!MVCameraClient.getInstance().connectingCameraOnUDiskMode()) {
                            if (!SystemInfo.getDownloadFPS120DialogShown(mContext)) {
                                ToastUtil.toastShow(R.string.fps120video_livestream_not_supported);
                                SystemInfo.setDownloadFPS120DialogShown(mContext, true);
                            }
                            downloadMedia(mMvMedia);
                        }
                        return;
                    default:
                        // In U-disk mode the video is read from the disk path mapped from its
                        // remote path, and the camera is not woken.
                        if (MVCameraClient.getInstance().connectingCameraOnUDiskMode()) {
                            String videoHttpUrl = mMvMedia.getRemotePath();
                            uri = MVMedia.getUDiskPathFromRemotePath(videoHttpUrl);
                        } else {
                            MVCameraClient.getInstance().wakeupCamera();
                            String videoHttpUrl = mMvMedia.getRemotePath();
                            // Only the comparison uses the upper-cased path. The substring keeps
                            // the original case, swaps the AAFileType suffix for ABFileType, and
                            // the result is converted to an HTTP URL.
                            if (videoHttpUrl.toUpperCase().endsWith(MVMedia.AAFileType)) {
                                videoHttpUrl = videoHttpUrl.substring(0, videoHttpUrl.length() - MVMedia.AAFileType.length()) + MVMedia.ABFileType;
                            }
                            uri = MVMedia.getHttpPathFromRemotePath(videoHttpUrl);
                        }
                        intent.putExtra(VideoPlayerActivity.PLAYER_MODEL, 1);
                        break;
                }
            }
            // Shared extras for every video route that reaches this point; the 7, 8 and 9 routes
            // have already returned.
            intent.putExtra(VideoPlayerActivity.THUMBNAIL_URI, mMvMedia.getSnapshotOrThumbnailPath());
            intent.putExtra(VideoPlayerActivity.VIDEO_URI, uri);
            intent.putExtra(VideoPlayerActivity.VIDEO_TITLE, title);
            intent.putExtra(VideoPlayerActivity.MV_MEDIA, mMvMedia);
            intent.putExtra(VideoPlayerActivity.WATCH_MODEL, 1);
            intent.putExtra(VideoPlayerActivity.TOP_BAR_MODEL, VideoPlayerActivity.MODE_CAMERA_PREVIEW);

            intent.setClass(mContext, VideoPlayerActivity.class);
        } else if (mMvMedia.getMediaType() == 0) {
            // Images: a complete download uses the local path and U-disk mode uses the disk path.
            // Otherwise the local path is still tried.
            if (mMvMedia.getDownloadedSize() >= mMvMedia.getSize() && mMvMedia.getSize() > 0) {
                uri = mMvMedia.getLocalPath();
            } else if (MVCameraClient.getInstance().connectingCameraOnUDiskMode()) {
                String videoHttpUrl = mMvMedia.getRemotePath();
                uri = MVMedia.getUDiskPathFromRemotePath(videoHttpUrl);
            } else {
                uri = mMvMedia.getLocalPath();
            }

            // A null or empty uri falls back to the thumbnail path.
            if (TextUtils.isEmpty(uri)) uri = mMvMedia.getThumbnailImagePath();

            intent.putExtra(ImagePlayerActivity.IMAGE_URI, uri);
            intent.putExtra(ImagePlayerActivity.IMAGE_TITLE, title);
            intent.putExtra(ImagePlayerActivity.MV_MEDIA, mMvMedia);
            intent.putExtra(ImagePlayerActivity.RENDER_MODEL, 3);
            intent.putExtra(ImagePlayerActivity.WATCH_MODEL, 1);
            intent.putExtra(ImagePlayerActivity.TOP_BAR_MODEL, ImagePlayerActivity.MODE_CAMERA_PREVIEW);
            intent.putExtra(ImagePlayerActivity.THUMBNAIL_URI, mMvMedia.getSnapshotOrThumbnailPath());
            intent.setClass(mContext, ImagePlayerActivity.class);
        }
        mContext.startActivity(intent);
    }


    /**
     * Reload notices are ignored; each cell reacts only to callbacks about its own media.
     */
    @Override
    public void didCameraMediasReloaded(List<MVMedia> media, boolean isslice) {

    }

    @Override
    public void didLocalMediasReloaded(List<MVMedia> medias, boolean isslice) {

    }

    /**
     * The forced refresh bypasses the tag check, so the fetched image is shown even when the tag
     * already names the same path.
     */
    @Override
    public void didFetchThumbnailImage(MVMedia media, Bitmap image) {
        if (media.isEqualRemoteMedia(mMvMedia)) {
            setThumbnail(true);
        }
    }

    @Override
    public void didFetchRecentMediaThumbnail(MVMedia media, Bitmap image) {

    }

    /**
     * Only a successful fetch (errorCode 0) updates the duration text; its visibility stays as
     * binddata set it.
     */
    @Override
    public void didFetchMediaInfo(MVMedia mvMedia, int errorCode) {
        if (mvMedia.isEqualRemoteMedia(mMvMedia)) {
            if (errorCode == 0) {
                mDuration.setText(TimeUtil.secToTime(mvMedia.getVideoDuration()));
            }
        }
    }
}
