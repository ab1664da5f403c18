/*
 * Displays one MVMedia as a grid cell with its thumbnail, stitched and video markers, and a
 * duration label, and switches its tap and long-press behaviour between playback and
 * multi-selection according to the shared LocalVideoSelectedDataCenter mode. onFinishInflate must
 * run before binddata, because it looks up every child view that binddata and refreshMode touch.
 * While attached, the cell listens on EventBus for selection broadcasts and on MVMediaManager for
 * thumbnail results, and it drops both on detach. binddata stores the media and resolves a
 * thumbnail path, then calls refreshMode, which rebuilds the click listeners around the stored
 * media.
 */
package module.imagepicker.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.eventbus.EventBus;
import foundation.helper.TimeUtil;

import java.io.File;
import java.util.List;

import module.home.activity.ImagePlayerActivity;
import module.home.activity.RecordingScreenActivity;
import module.home.activity.VideoPlayerActivity;
import module.imagepicker.ImagePickerConst;
import module.imagepicker.utils.LocalVideoSelectedDataCenter;
import module.utils.ImageLoaderUtils;

import uikit.component.EventHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;

public class LocalVideoItemView extends SquareRelativeLayout implements MVMediaManager.MediaDataSourceListener {

    private TextView mDuration;

    private ImageView mCheckBox;

    private SimpleDraweeView mImageView;

    /**
     * Media currently bound. The click listeners read this at click time, so after a rebind they
     * act on the new media.
     */
    private MVMedia mMvMedia;

    private View mIvVideoIndicator;

    private View mIvStitched;


    private Context mContext;

    private View mSelectView;

    /**
     * When true, binddata does not ask MVMediaManager for a thumbnail path, leaving the image
     * empty.
     */
    private boolean mScrolling;

    /**
     * Every constructor keeps the context, which is later used to start the player activities.
     */
    public LocalVideoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public LocalVideoItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public LocalVideoItemView(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            mIvStitched = findViewById(R.id.iv_stitched);
            mImageView = (SimpleDraweeView) findViewById(R.id.photo_wall_item_photo);
            mCheckBox = (ImageView) findViewById(R.id.photo_wall_item_cb);
            mCheckBox.setVisibility(INVISIBLE);
            mDuration = (TextView) findViewById(R.id.duration);

            mIvVideoIndicator = findViewById(R.id.iv_video_indicator);
            mSelectView = findViewById(R.id.mask);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (EventBus.getDefault().isregister(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (!isInEditMode()) {
            MVMediaManager.sharedInstance().removeMediaDataSourceListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            if (!EventBus.getDefault().isregister(this)) {
                EventBus.getDefault().register(this);
            }
            // Registered while attached. didFetchThumbnailImage filters callbacks down to this
            // cell's media.
            MVMediaManager.sharedInstance().addMediaDataSourceListener(this);
        }
    }


    /**
     * Stores the scroll flag before binding, so that binddata can skip the thumbnail request
     * during scrolling.
     */
    public void bindDate(MVMedia mvMedia, boolean scroll) {
        mScrolling = scroll;
        binddata(mvMedia);
    }

    public void binddata(MVMedia mvMedia) {
        this.mMvMedia = mvMedia;
        // photos (type 0) always count as stitched
        boolean stitchd = mMvMedia.getMediaType() == 0 ? true : mMvMedia.getIsStitched();
        // Writes the computed flag back onto the media, so later readers of getIsStitched see true
        // for type 0.
        mMvMedia.setIsStitched(stitchd);
        mIvStitched.setVisibility(stitchd ? VISIBLE : GONE);
        // Runs after mMvMedia is assigned, because refreshMode checks whether this media is
        // selected.
        refreshMode();
        if (mvMedia.getMediaType() == 1) {
            mDuration.setVisibility(View.VISIBLE);
            mDuration.setText(TimeUtil.secToTime(mvMedia.getVideoDuration()));
            mIvVideoIndicator.setVisibility(VISIBLE);
        } else {
            mDuration.setVisibility(View.GONE);
            mIvVideoIndicator.setVisibility(View.GONE);
        }
        // Uses the cached thumbnail path when it names a valid file. Otherwise, unless scrolling,
        // it asks MVMediaManager for a path, which may be null or not yet a valid file.
        String path = mvMedia.getThumbnailImagePath();
        File file = null;
        // The assignment inside the condition leaves file null when path is null. A non-null file
        // here means the cached path pointed to an invalid file.
        if (path == null || Util.isNotValidFile(file = new File(path))) {
            if (file != null) {
                file = null;
            }
            if (!mScrolling) {
                path = MVMediaManager.sharedInstance().getThumbnailLocalPathAsync(mvMedia);
            }
            if (path != null) {
                file = new File(path);
            }
        }

        if (Util.isValidFile(file)) {
            mImageView.setImageURI(Uri.fromFile(file));
        } else {
            // Clearing the image keeps the cell from showing the thumbnail of the media it
            // displayed before. didFetchThumbnailImage can still set one later.
            mImageView.setImageURI((Uri) null);
        }
    }


    /**
     * In selecting mode, the checkbox and mask mirror this media's membership, and a tap toggles
     * it and posts LOCAL_VIDEO_SELECTED, which every attached cell's onEvent turns into another
     * refreshMode. Otherwise, a tap plays the media, and a long press turns selecting mode on,
     * selects this media and posts CHANGE_LOCAL_VIDEO_SELECT_MODE. New listeners are installed on
     * every call.
     */
    public void refreshMode() {
        if (LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
            mCheckBox.setVisibility(VISIBLE);
            mImageView.setOnLongClickListener(null);
            if (LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(mMvMedia)) {
                mSelectView.setVisibility(VISIBLE);
                mCheckBox.setImageResource(R.drawable.img_check_3_sel);
            } else {
                mCheckBox.setImageResource(R.drawable.img_check_3);
                mSelectView.setVisibility(GONE);
            }

            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LocalVideoSelectedDataCenter dataCenter = LocalVideoSelectedDataCenter.sharedInstance();
                    if (dataCenter.isMediaSelected(mMvMedia)) {
                        dataCenter.removeMedia(mMvMedia);
                    } else {
                        dataCenter.addMedia(mMvMedia);
                    }
                    // selection changed
                    EventHelper.post(ImagePickerConst.LOCAL_VIDEO_SELECTED);
                }
            });
        } else {
            mCheckBox.setVisibility(INVISIBLE);
            mSelectView.setVisibility(GONE);
            mImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playImageORVideo();
                }
            });

            mImageView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    LocalVideoSelectedDataCenter.sharedInstance().setIsSelectingMode(true);
                    LocalVideoSelectedDataCenter.sharedInstance().addMedia(mMvMedia);
                    // selecting mode changed
                    EventHelper.post(ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE);
                    return true;
                }
            });
        }
    }

    /**
     * Every EventBus post is cast to Message. SELECT_ALL and UNSELECT_ALL change only the visuals
     * and leave the data center untouched. REPLACE_LOCAL_MEDIA rebinds only when the posted media
     * equals the bound one.
     */
    public void onEvent(Object o) {
        Message m = (Message) o;
        if (m.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE) {
            refreshMode();
        } else if (m.what == ImagePickerConst.LOCAL_VIDEO_SELECTED) {
            refreshMode();
        } else if (m.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_ALL) {
            mCheckBox.setImageResource(R.drawable.img_check_3_sel);
            mSelectView.setVisibility(VISIBLE);
        } else if (m.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_UNSELECT_ALL) {
            mCheckBox.setImageResource(R.drawable.img_check_3);
            mSelectView.setVisibility(GONE);
        } else if (m.what == ImagePickerConst.REPLACE_LOCAL_MEDIA) {
            if (m.obj instanceof MVMedia) {
                if (m.obj.equals(this.mMvMedia))
                    binddata((MVMedia) (m.obj));
            }
        }
    }

    /**
     * Shows a toast and stops if the local file is invalid. Type 1 goes to VideoPlayerActivity or
     * RecordingScreenActivity, and type 0 goes to ImagePlayerActivity, each intent carrying the
     * media, its file-name title and its snapshot or thumbnail path.
     */
    private void playImageORVideo() {

        String filePath = mMvMedia.getLocalPath();
        if (Util.isNotValidFile(filePath)) {
            ToastUtil.toastShow(R.string.file_not_exist);
            return;
        }
        Intent intent;
        String titleDate = mMvMedia.getFileNameFromLocalPath();
        intent = new Intent();
        // The local-origin marker goes on the intent before branching, and both the video and
        // image intents carry it.
        intent.putExtra(VideoPlayerActivity.MEDIA_FROM, VideoPlayerActivity.MEDIA_FROM_LOCAL);
        if (mMvMedia.getMediaType() == 1) {
            // Capture resolutions 7, 8 and 9 launch RecordingScreenActivity directly and return,
            // so the shared intent is never started.
            switch (mMvMedia.getVideoCaptureResolution()) {
                case 7:
                case 8:
                case 9:
                    RecordingScreenActivity.startActivity(mContext, mMvMedia);
                    return;
                default:
                    intent.putExtra(VideoPlayerActivity.VIDEO_URI, mMvMedia.getLocalPath());
                    intent.putExtra(VideoPlayerActivity.VIDEO_TITLE, titleDate);
                    intent.putExtra(VideoPlayerActivity.MV_MEDIA, mMvMedia);
                    intent.putExtra(VideoPlayerActivity.TOP_BAR_MODEL, VideoPlayerActivity.MODE_LOCAL_PREVIEW);
                    intent.putExtra(VideoPlayerActivity.PLAYER_MODEL, 1);
                    intent.putExtra(VideoPlayerActivity.WATCH_MODEL, 1);
                    intent.putExtra(VideoPlayerActivity.THUMBNAIL_URI, mMvMedia.getSnapshotOrThumbnailPath());
                    intent.setClass(mContext, VideoPlayerActivity.class);
            }
        } else if (mMvMedia.getMediaType() == 0) {
            intent.putExtra(ImagePlayerActivity.IMAGE_URI, mMvMedia.getLocalPath());
            intent.putExtra(ImagePlayerActivity.IMAGE_TITLE, titleDate);
            intent.putExtra(ImagePlayerActivity.MV_MEDIA, mMvMedia);
            intent.putExtra(ImagePlayerActivity.TOP_BAR_MODEL, ImagePlayerActivity.MODE_LOCAL_PREVIEW);
            intent.putExtra(ImagePlayerActivity.RENDER_MODEL, 3);
            intent.putExtra(ImagePlayerActivity.WATCH_MODEL, 1);
            intent.putExtra(ImagePlayerActivity.THUMBNAIL_URI, mMvMedia.getSnapshotOrThumbnailPath());
            intent.setClass(mContext, ImagePlayerActivity.class);
        }

        mContext.startActivity(intent);
    }

    /**
     * This and the other empty callbacks are required by MediaDataSourceListener. Only the
     * thumbnail callback is acted on.
     */
    @Override
    public void didCameraMediasReloaded(List<MVMedia> medias, boolean merge) {

    }

    @Override
    public void didLocalMediasReloaded(List<MVMedia> medias, boolean merge) {

    }

    @Override
    public void didFetchThumbnailImage(MVMedia media, Bitmap bitmap) {
        if (media.isEqualRemoteMedia(this.mMvMedia)) {
            String imageLocalPath = media.getThumbnailImagePath();
            Log.e("#Snapshot&Thumbnail#", "LocalVideoItemView $ didFetchThumbnailImage : imageLocalPath='" + imageLocalPath + "'");
            ImageLoaderUtils.getInstance().setImage(mImageView, "file:" + imageLocalPath);
        }
    }

    @Override
    public void didFetchRecentMediaThumbnail(MVMedia media, Bitmap bitmap) {

    }

    @Override
    public void didFetchMediaInfo(MVMedia media, int errorCode) {

    }
}
