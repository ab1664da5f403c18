/*
 * Shows one sample media item as a square grid cell with its thumbnail, download progress and
 * selection state, and routes taps to downloading, selecting or playing it. binddata stores the
 * media and calls refreshMode, which picks the visible views and the click handlers from the
 * download status and from the shared selecting-mode flag in LocalVideoSelectedDataCenter. While
 * the view is attached it listens to EventHelper messages and to MVMediaManager download
 * callbacks. Any update for the same remote media replaces the stored item and re-runs
 * refreshMode, so every grid cell redraws itself from these shared sources rather than being
 * redrawn by its adapter.
 */
package module.imagepicker.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.WiFiConnectManager;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;
import foundation.helper.NetUtil;
import foundation.helper.SystemInfo;
import foundation.helper.TimeUtil;

import module.CustomMessageConstant;
import module.download.activity.DownloadActivity;
import module.home.activity.ImagePlayerActivity;
import module.home.activity.VideoPlayerActivity;
import module.imagepicker.ImagePickerConst;
import module.imagepicker.utils.CameraSelectedDataCenter;
import module.imagepicker.utils.LocalVideoSelectedDataCenter;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.EventHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;
import uikit.component.base.BottomTextDialogWithSubText;
import uikit.component.progressWheel.ProgressWheel;

/**
 * Receives download status and progress callbacks only between onAttachedToWindow and
 * onDetachedFromWindow, where it adds and removes itself as a listener.
 */
public class SampleMediaItemView extends SquareRelativeLayout implements MVMediaManager.MediaDownloadStatusListener

{

    /**
     * The construction context, used to start activities and build dialogs. downloadMedia casts
     * getContext() to Activity, so a downloadable cell must be inflated with an Activity context.
     */
    private Context mContext;


    public SampleMediaItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public SampleMediaItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public SampleMediaItemView(Context context)
    {
        super(context);
        mContext = context;
    }

    /**
     * check mode
     */
    private ImageView mCheckBox;

    /**
     * normal mode
     */
    private SimpleDraweeView mImageView;
    private TextView mDuration;
    private ProgressWheel mPw;
    private ImageView mPause;
    private View mIvVideoIndicator;
    private View mMaskView;
    /**
     * The bound media, null until binddata runs. refreshMode, onEvent and the callbacks
     * dereference it, so binddata must be called before any of them can run.
     */
    private MVMedia mMvMedia;

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // In the layout editor the lookups are skipped and every view field stays null.
        if (!isInEditMode()) {
            mImageView = (SimpleDraweeView) findViewById(R.id.photo_wall_item_photo);
            mCheckBox = (ImageView) findViewById(R.id.photo_wall_item_cb);
            // The checkbox starts hidden, and refreshMode decides its final state once data is
            // bound.
            mCheckBox.setVisibility(View.INVISIBLE);
            mPw = (ProgressWheel) findViewById(R.id.pw_spinner);
            mIvVideoIndicator = findViewById(R.id.iv_video_indicator);
            mMaskView = findViewById(R.id.mask);
            mPause = (ImageView) findViewById(R.id.photo_wall_item_pause);
            mDuration = (TextView) findViewById(R.id.duration);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Unregisters from both sources that onAttachedToWindow registers with, so a detached cell
        // no longer reacts to bus messages or download callbacks.
        EventHelper.unRegister(this);
        MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventHelper.register(this);
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);
        // Events posted while the cell was detached were missed, so the stored media is rebound to
        // catch up.
        if (mMvMedia != null) {
            binddata(mMvMedia);
        }
    }

    /**
     * Stores the media first because refreshMode reads the field rather than the argument.
     */
    public void binddata(MVMedia mvMedia) {
        mMvMedia = mvMedia;
        refreshMode();
        // Media type 1 is handled as a video, showing the duration text and the video indicator.
        // Any other type hides both.
        if (mvMedia.getMediaType() == 1) {
            mDuration.setVisibility(View.VISIBLE);
            mDuration.setText(TimeUtil.secToTime(mvMedia.getVideoDuration()));
            mIvVideoIndicator.setVisibility(View.VISIBLE);
        } else {
            mDuration.setVisibility(View.GONE);
            mIvVideoIndicator.setVisibility(View.GONE);
        }
        String thumbNail = mMvMedia.getThumbnailImagePath();
        // With an empty thumbnail path the drawee keeps whatever image it already holds.
        if (Util.isNotEmpty(thumbNail)) {
            mImageView.setImageURI(Uri.parse(thumbNail));
        }
    }

    /**
     * Updates the views and click handlers according to the media's download status.
     */
    public void refreshMode() {
        // Status 5 gets the error icon and every other status the pause icon. Statuses 1 and 2,
        // statuses 3 and 5, and all remaining values each take their own branch below.
        int loadStatus = mMvMedia.getDownloadStatus();
        mPause.setImageResource(loadStatus == 5 ? R.drawable.img_download_error : R.drawable.across_broadcast_pause);
        // Statuses 1 and 2 show the mask and the wheel with percent text, and a tap opens
        // DownloadActivity. No long-click listener is cleared here. One left over from normal mode
        // still returns false, because the wheel is now visible.
        if (2 == loadStatus
                        || 1 == loadStatus) {
            mCheckBox.setVisibility(View.INVISIBLE);
            mMaskView.setVisibility(View.VISIBLE);
            mPw.setVisibility(View.VISIBLE);

            mPause.setVisibility(View.GONE);
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mContext, DownloadActivity.class);
                    mContext.startActivity(it);
                }
            });
            // Without the flag argument, the percent text is shown.
            refreshDownloadProgress(mMvMedia.getDownloadedSize(),mMvMedia.getSize());
        } else if (5 == loadStatus
                || 3 == loadStatus) {
            mCheckBox.setVisibility(View.GONE);
            mMaskView.setVisibility(View.VISIBLE);
            mPw.setVisibility(View.VISIBLE);
            refreshDownloadProgress(mMvMedia.getDownloadedSize(),mMvMedia.getSize(),false);
            mPause.setVisibility(View.VISIBLE);
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(mContext, DownloadActivity.class);
                    mContext.startActivity(it);
                }
            });
        } else {
            // Only statuses 0 and 4 hide the wheel. Any other unlisted status leaves the wheel in
            // whatever visibility it already had.
            if (0 == loadStatus || 4 == loadStatus) {
                mPw.setVisibility(View.GONE);
            }
            mPause.setVisibility(View.GONE);
            //check mode
            final boolean canPlay = (mMvMedia != null && Util.isValidFile(mMvMedia.getLocalPath()));
            // In selecting mode the long-click listener is cleared, so a long press cannot re-enter
            // selection. A tap toggles membership and posts LOCAL_VIDEO_SELECTED so every item
            // refreshes.
            if (LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
                mCheckBox.setVisibility(View.VISIBLE);
                mImageView.setOnLongClickListener(null);
                // A selected item keeps the mask on as its selected look.
                if (LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(mMvMedia)) {
                    mMaskView.setVisibility(View.VISIBLE);
                    mCheckBox.setImageResource(R.drawable.img_check_3_sel);
                } else {
                    mCheckBox.setImageResource(R.drawable.img_check_3);
                    mMaskView.setVisibility(View.GONE);
                }
                // Toggles this item in the shared selection and updates the checkbox and mask
                // right away, without waiting for the broadcast.
                OnClickListener checkBoxClick = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(mMvMedia)) {
                            LocalVideoSelectedDataCenter.sharedInstance().removeMedia(mMvMedia);
                            mCheckBox.setImageResource(R.drawable.img_check_3);
                            mMaskView.setVisibility(View.GONE);
                        } else {
                            mMaskView.setVisibility(View.VISIBLE);
                            LocalVideoSelectedDataCenter.sharedInstance().addMedia(mMvMedia);
                            mCheckBox.setImageResource(R.drawable.img_check_3_sel);
                        }
                        // Every attached cell receives this message and reruns refreshMode.
                        EventHelper.post(ImagePickerConst.LOCAL_VIDEO_SELECTED);
                    }
                };
                mImageView.setOnClickListener(checkBoxClick);
            }
            //normal mode
            else {
                // canPlay is fixed when the cell is bound, but the tap also checks the file again.
                // A file removed after binding therefore leads to a download rather than a player
                // launch.
                mImageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!canPlay  || !Util.isValidFile(mMvMedia.getLocalPath())) {
                            downloadMedia(mMvMedia);
                        } else {
                            playImageORVideo();
                        }
                    }
                });
                mImageView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning false leaves the long press unconsumed, so selection cannot
                        // start while the wheel shows progress.
                        if (mPw.getVisibility() == View.VISIBLE) {
                            return false;
                        }
                        // Turns on selecting mode with this item already chosen. The broadcast
                        // makes every cell rerun refreshMode and show its checkbox.
                        LocalVideoSelectedDataCenter.sharedInstance().setIsSelectingMode(true);
                        LocalVideoSelectedDataCenter.sharedInstance().addMedia(mMvMedia);
                        EventHelper.post(ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE);
                        return true;
                    }
                });
                // Normal mode hides the mask and checkbox that an earlier selecting pass may have
                // shown.
                mMaskView.setVisibility(View.GONE);
                mCheckBox.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Requests storage permission first. When it is granted and a network is present, a
     * confirmation dialog with the file size appears, and only its positive button starts the
     * download. A denial offers a shortcut to this app's system settings page.
     */
    public void downloadMedia(MVMedia mvMedia) {
        Context context = getContext();
        final Activity activity = (Activity) context;
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                if (!NetUtil.checkNet(getContext())) {
                    ToastUtil.toastShow(R.string.madv_network_error);
                } else {
                    // The confirmation text embeds the media size formatted by FilesUtils.
                    String content = getContext().getString(R.string.confirm_download_sample, FilesUtils.formatFileSize(mvMedia.getSize()));
                    // The mobile-data note is enabled only when the active network is not Wi-Fi.
                    new BottomTextDialogWithSubText(mContext).subContent(!WiFiConnectManager.getInstance().activeNetworkInfoIsWifi())
                            .subContent(R.string.current_net_is_mobile_download_will_cost_mobile_data)
                            .content(content)
                            .showTitle(false)
                            .positive(R.string.download).negative(R.string.system_cancel)
                            .positive(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Videos on a platform whose decoding is limited to 1080 get
                                    // one extra notice before downloading. The shown flag is saved
                                    // only when the user confirms, so cancelling brings the notice
                                    // back next time.
                                    if (mvMedia.getMediaType() == 1 && PlatformUtils.isVideoDecodeLimitedTo1080() &&
                                            !SystemInfo.getDownloadLowResolutionShown(mContext)) {
                                        BottomTextDialog.obtain(mContext)
                                                .content(R.string.limited_to_1080)
                                                .title(R.string.system_remider_text)
                                                .positive(R.string.system_confirm)
                                                .negative(R.string.system_cancel)
                                                .positive(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        SystemInfo.setDownloadLowResolutionShown(mContext, true);
                                                        MVMediaManager.sharedInstance().startDownloadSample(mvMedia);
                                                    }
                                                }).show();
                                    } else {
                                        // Images, unrestricted platforms and already-seen notices
                                        // go straight to the download.
                                        MVMediaManager.sharedInstance().startDownloadSample(mvMedia);
                                    }
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onDenied(String permission) {
                BottomTextDialog.obtain(activity)
                        .content(R.string.madv_helper_storage_message)
                        .title(R.string.system_remider_text)
                        .positive(R.string.madv_helper_setting)
                        .negative(R.string.madv_helper_cancel)
                        .positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the system details screen for this package, where the user
                                // can grant storage permission by hand.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                            }
                        })
                        .show();
            }
        });
    }


    /**
     * Casts every bus payload to Message, so only Message objects may be posted to registered
     * cells.
     */
    public void onEvent(Object data)
    {
        Message message = (Message) data;
        if (message.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE) {
            // Switching selection mode on or off rebuilds both the views and the click and
            // long-click handlers.
            refreshMode();
        } else if (message.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_ALL)
        {
            // Items in processing keep their current check state during select-all
            // (CHANGE_LOCAL_VIDEO_SELECT_ALL) and deselect-all (CHANGE_LOCAL_VIDEO_UNSELECT_ALL).
            if (!mMvMedia.isInProcessing())
            {
                mCheckBox.setImageResource(R.drawable.img_check_3_sel);
                mMaskView.setVisibility(View.VISIBLE);
            }
        } else if (message.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_UNSELECT_ALL)
        {
            if (!mMvMedia.isInProcessing())
            {
                mCheckBox.setImageResource(R.drawable.img_check_3);
                mMaskView.setVisibility(View.GONE);
            }
        } else if (message.what == ImagePickerConst.REPLACE_CAMERA_MEDIA) {
            // Only a message carrying the same remote media is handled here. Its object replaces
            // the bound one through binddata.
            if (message.obj instanceof MVMedia && ((MVMedia) message.obj).isEqualRemoteMedia(mMvMedia)) {
                MVMedia media = (MVMedia) message.obj;
                int status = media.getDownloadStatus();
                // Status 4 is the value this branch treats as downloaded. Only then, and only in
                // camera selecting mode, is CAMERA_VIDEO_SELECTED posted.
                boolean isDownloaded = status == 4;
                Log.e("Feng", String.format("CAMERA_VIDEO_SELECTED =-> %s, status =-> %s", isDownloaded, status));
                if (isDownloaded) {
                    if (CameraSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
                        EventHelper.post(ImagePickerConst.CAMERA_VIDEO_SELECTED);
                    }
                }
                // Rebinding also refreshes the mode and the thumbnail from the replacement object.
                binddata(media);
            }
        } else if (message.what == CustomMessageConstant.DELETE_DOWNLOADED_MEDIA_FROM_BG) {
            // Clearing the local path and the downloaded size makes the file check fail, so the
            // next tap offers a download again.
            if (message.obj instanceof MVMedia && ((MVMedia) message.obj).isEqualRemoteMedia(mMvMedia)) {
                mMvMedia.setLocalPath(null);
                mMvMedia.setDownloadedSize(0l);
                binddata(mMvMedia);
            }
        } else if (message.what == ImagePickerConst.LOCAL_VIDEO_SELECTED) {
            // Any selection toggle elsewhere re-runs refreshMode to resync this cell's checkbox
            // with the shared selection.
            refreshMode();
        }
    }

    @Override
    public void didDownloadStatusChange(MVMedia mediaItem, int downloadStatus, int errorCode) {
        // Callbacks for other media are ignored. A match replaces the stored object so later reads
        // see the manager's latest state.
        if (mediaItem.isEqualRemoteMedia(mMvMedia)) {
            mMvMedia = mediaItem;
            refreshMode();
        }
    }

    /**
     * Draws progress as an angle from 0 to 360 on the wheel. The optional flag falls back to true
     * and controls whether the percent text is written.
     */
    public void refreshDownloadProgress(long currentSize, long totalSize, Boolean...showPercent) {
        boolean showProgressText = Util.getFirstObject(showPercent, true);
        // A zero or negative total would make the ratio meaningless, so it is treated as no
        // progress.
        if (totalSize <= 0) {
            mPw.setText(showProgressText ? "0%" : "");
            mPw.setProgress(0);
        } else {
            // Float division keeps the fraction. The casts truncate, so 2 of 3 bytes gives 0.666,
            // an angle of 239 and the text "66%".
            float percent = currentSize/(float)totalSize;
            int angle = (int) (percent * 360);
            mPw.setText(showProgressText ? String.format("%s%%", (int)(percent * 100)) : "");
            mPw.setProgress(angle);
        }


    }

    @Override
    public void didDownloadProgressChange(MVMedia mediaItem, long currentSize, long totalSize) {
        if (mediaItem.isEqualRemoteMedia(mMvMedia)) {
            mMvMedia = mediaItem;
            // refreshMode first fills the wheel from the media's stored sizes. The next line
            // overwrites it with the callback's current size against the media's own size rather
            // than the reported total.
            refreshMode();
            refreshDownloadProgress(currentSize, mMvMedia.getSize());
        }
    }

    /**
     * Replaces the bound media with the object returned by obtainDownloadedOrThisMedia before
     * reading its path. Type 1 opens the video player, type 0 the image player, and any other type
     * starts nothing.
     */
    private void playImageORVideo() {
        mMvMedia = mMvMedia.obtainDownloadedOrThisMedia();
        String fileName = mMvMedia.getFileNameFromRemotePath();
        Intent playIntennt = new Intent();
        // Both players receive the sample origin marker, which is set before the type decides the
        // target activity.
        playIntennt.putExtra(VideoPlayerActivity.MEDIA_FROM, VideoPlayerActivity.MEDIA_FROM_SAMPLE);
        if (mMvMedia.getMediaType() == 1) {
            String path = mMvMedia.getLocalPath();
            playIntennt.putExtra(VideoPlayerActivity.PLAYER_MODEL, 1);
            playIntennt.putExtra(VideoPlayerActivity.VIDEO_URI, path);
            playIntennt.putExtra(VideoPlayerActivity.VIDEO_TITLE, fileName);
            playIntennt.putExtra(VideoPlayerActivity.MV_MEDIA, mMvMedia);
            playIntennt.putExtra(VideoPlayerActivity.WATCH_MODEL, 1);
            playIntennt.putExtra(VideoPlayerActivity.TOP_BAR_MODEL, VideoPlayerActivity.MODE_LOCAL_PREVIEW);
            // The video player gets the local path as its URI, the remote file name as its title
            // and the media object itself.
            playIntennt.setClass(mContext, VideoPlayerActivity.class);
            mContext.startActivity(playIntennt);
        } else if (mMvMedia.getMediaType() == 0) {
            String path = mMvMedia.getLocalPath();
            playIntennt.putExtra(ImagePlayerActivity.IMAGE_URI, path);
            playIntennt.putExtra(ImagePlayerActivity.IMAGE_TITLE, fileName);
            playIntennt.putExtra(ImagePlayerActivity.MV_MEDIA, mMvMedia);
            playIntennt.putExtra(ImagePlayerActivity.RENDER_MODEL, 3);
            playIntennt.putExtra(ImagePlayerActivity.WATCH_MODEL, 1);
            playIntennt.putExtra(ImagePlayerActivity.TOP_BAR_MODEL, ImagePlayerActivity.MODE_LOCAL_PREVIEW);
            // The image player gets the same kind of path, title and media extras, plus a fixed
            // render model value.
            playIntennt.setClass(mContext, ImagePlayerActivity.class);
            mContext.startActivity(playIntennt);
        }
    }
}
