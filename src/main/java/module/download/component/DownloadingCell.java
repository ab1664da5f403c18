/*
 * Draws one row of the download list for an MVMedia and keeps it current from the shared
 * MVMediaManager. bindData fills the title, thumbnail, progress, size text, selection check and
 * status icon, and stores the media in mvMedia. refreshDownloadStatus and both click cases read
 * mvMedia, so bindData must run before the row is tapped or refreshed. While attached to a window,
 * the cell listens for download status, progress and thumbnail events from the manager and skips
 * events for other media. Status-icon taps stop or restart the download depending on its status,
 * and check taps toggle the media in the shared DownloadSelectedDataCenter.
 */
package module.download.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.helper.FilesUtils;

import java.io.File;
import java.util.List;

import module.download.DownloadConstant;
import module.download.activity.DownloadActivity;
import module.download.utils.DownloadSelectedDataCenter;
import module.utils.ImageLoaderUtils;

import uikit.component.EventHelper;
import uikit.component.Util;

public class DownloadingCell extends LinearLayout implements View.OnClickListener, MVMediaManager.MediaDownloadStatusListener, MVMediaManager.MediaDataSourceListener {

    private TextView mTitle;
    private SimpleDraweeView mImage;
    private ProgressBar mProgress;
    private ImageView mVideoIcon;
    private ImageView mCheck;
    private ImageView mStatusImg;
    private TextView mCurrent;
    /**
     * The media last bound, replaced by matching status or progress events so later taps act on
     * the newest copy.
     */
    private MVMedia mvMedia;

    public DownloadingCell(Context context) {
        super(context);
    }

    public DownloadingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadingCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up only after inflation; in the layout editor init is skipped, so the
        // fields stay null there.
        if (!isInEditMode()) {
            init();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are added on attach and removed on detach, so only attached rows receive
        // manager events.
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);
        MVMediaManager.sharedInstance().addMediaDataSourceListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(this);
        MVMediaManager.sharedInstance().removeMediaDataSourceListener(this);
    }

    private void init() {
        mTitle = (TextView) findViewById(R.id.title);
        mImage = (SimpleDraweeView) findViewById(R.id.img);
        mVideoIcon = (ImageView) findViewById(R.id.play_small);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mStatusImg = (ImageView) findViewById(R.id.status_img);
        mCurrent = (TextView) findViewById(R.id.current);
        mCheck = (ImageView) findViewById(R.id.download_check);
        // Both views send their taps to onClick, which tells them apart by id.
        mCheck.setOnClickListener(this);
        mStatusImg.setOnClickListener(this);
    }


    public void bindData(MVMedia mvMedia) {

        // The title is the text after the last slash, so /a/b/clip.mp4 gives clip.mp4; a path with
        // no slash stays whole, since lastIndexOf returns -1 and s becomes 0; an empty path leaves
        // the title null.
        String title = null;
        String curPath = mvMedia.getLocalPath();
        if (Util.isNotEmpty(curPath)) {
            int s = curPath.lastIndexOf('/') + 1;
            int e = curPath.length();
            title = curPath.substring(s, e);
        }
        mTitle.setText(title);

        String path = mvMedia.getThumbnailImagePath();
        // Sample media use the thumbnail path as a URI string; other media need a valid local
        // file, ask the manager for its local thumbnail path when the stored one is not valid, and
        // clear the image otherwise.
        if (MVMedia.isSample(mvMedia)) {
            Uri uri = Util.isEmpty(path) ? null : Uri.parse(path);
            mImage.setImageURI(uri);
        } else {
            if (Util.isNotValidFile(path)) {
                path = MVMediaManager.sharedInstance().getThumbnailLocalPathAsync(mvMedia);
            }
            if (Util.isValidFile(path)) {
                ImageLoaderUtils.getInstance().setImage(mImage, Uri.fromFile(new File(path)));
            } else {
                // With no image yet, didFetchThumbnailImage rebinds the row once a thumbnail for
                // the same remote path arrives.
                mImage.setImageURI((Uri) null);
            }
        }

        this.mvMedia = mvMedia;

        // Media type 1 shows the play_small icon; any other type hides it.
        if (mvMedia.getMediaType() == 1) {
            mVideoIcon.setVisibility(VISIBLE);
        } else {
            mVideoIcon.setVisibility(GONE);
        }

        // Zero size is guarded against division by zero; otherwise the percentage is float maths
        // truncated, so 512 of 2048 bytes gives 25.
        if (mvMedia.getSize() == 0) {
            mProgress.setProgress(0);
        } else {
            mProgress.setProgress((int) (100.0F * mvMedia.getDownloadedSize() / mvMedia.getSize()));
        }

        mCurrent.setText(FilesUtils.formatFileSize(mvMedia.getDownloadedSize()) + "/" + FilesUtils.formatFileSize(mvMedia.getSize()));

        // In edit mode the check replaces the status icon, so the row shows only one of the two
        // tappable views.
        if (DownloadSelectedDataCenter.sharedInstance().getEditMode()) {
            mCheck.setVisibility(View.VISIBLE);
            mStatusImg.setVisibility(View.GONE);
        } else {
            mCheck.setVisibility(View.GONE);
            mStatusImg.setVisibility(View.VISIBLE);
        }

        if (DownloadSelectedDataCenter.sharedInstance().isMediaSelected(mvMedia)) {
            mCheck.setImageResource(R.drawable.img_check_2_sel);
        } else {
            mCheck.setImageResource(R.drawable.img_check_2);
        }

        refreshDownloadStatus();
    }

    public void refreshDownloadStatus() {
        // Statuses QUEUED and DOWNLOADING show paused_black, STOPPED and DONE show down_black, and
        // FAILED shows again_black with grey text. Any other value leaves the icon and colours as
        // they were.
        int downloadStatus = mvMedia.getDownloadStatus();
        if (downloadStatus == MVMedia.STATUS_DOWNLOADING || downloadStatus == MVMedia.STATUS_QUEUED) {
            mStatusImg.setImageResource(R.drawable.paused_black);
            mTitle.setTextColor(Color.parseColor("#212121"));
            mCurrent.setTextColor(Color.parseColor("#7F7F7F"));
        } else if (downloadStatus == MVMedia.STATUS_STOPPED) {
            mStatusImg.setImageResource(R.drawable.down_black);
            mTitle.setTextColor(Color.parseColor("#212121"));
            mCurrent.setTextColor(Color.parseColor("#7F7F7F"));
        } else if (downloadStatus == MVMedia.STATUS_DONE) {
            mStatusImg.setImageResource(R.drawable.down_black);
            mTitle.setTextColor(Color.parseColor("#212121"));
            mCurrent.setTextColor(Color.parseColor("#7F7F7F"));
        } else if (downloadStatus == MVMedia.STATUS_FAILED) {
            mStatusImg.setImageResource(R.drawable.again_black);
            mTitle.setTextColor(Color.parseColor("#E0E0E0"));
            mCurrent.setTextColor(Color.parseColor("#E0E0E0"));
        }

    }

    /**
     * Uses the sizes passed in rather than those on mvMedia; a total of zero or less shows 0
     * percent, and 300 of 1200 bytes gives 25.
     */
    public void refreshDownloadProgress(long downloadedBytes, long totalBytes) {
        int progress = 0;
        if (totalBytes > 0) {
            progress = (int) (100.0F * downloadedBytes / totalBytes);
        }
        mProgress.setProgress(progress);

        mCurrent.setText(FilesUtils.formatFileSize(downloadedBytes) + "/" + FilesUtils.formatFileSize(totalBytes));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.status_img:
                // In statuses QUEUED and DOWNLOADING a tap stops the HTTP download. In STOPPED and
                // FAILED it restarts through the hosting DownloadActivity, so the context must be
                // one. Other statuses ignore the tap.
                int downlodStatus = mvMedia.getDownloadStatus();
                if (downlodStatus == MVMedia.STATUS_DOWNLOADING || downlodStatus == MVMedia.STATUS_QUEUED) {
                    MVMediaManager.sharedInstance().stopDownloadingByHttp(mvMedia);
                    refreshDownloadStatus();
                } else if (downlodStatus == MVMedia.STATUS_STOPPED || downlodStatus == MVMedia.STATUS_FAILED) {
                    ((DownloadActivity) getContext()).downloadMedia(mvMedia);
                    refreshDownloadStatus();
                }
                break;
            case R.id.download_check:
                // Selection is keyed by remote path in the data center, and the icon is set here
                // directly rather than through bindData; DOWNLOAD_SELECTED is posted through
                // EventHelper after every toggle.
                if (DownloadSelectedDataCenter.sharedInstance().isMediaSelected(mvMedia)) {
                    DownloadSelectedDataCenter.sharedInstance().removeMedia(mvMedia);
                    mCheck.setImageResource(R.drawable.img_check_2);
                } else {
                    DownloadSelectedDataCenter.sharedInstance().addMedia(mvMedia);
                    mCheck.setImageResource(R.drawable.img_check_2_sel);
                }
                EventHelper.post(DownloadConstant.DOWNLOAD_SELECTED);
                break;
        }
    }

    @Override
    public void didDownloadStatusChange(MVMedia media, int downloadStatus, int errorCode) {
        // Every attached cell gets every event, so only events for this cell's remote media pass.
        if (!media.isEqualRemoteMedia(mvMedia)) {
            return;
        }
        mvMedia = media;
        // Statuses DONE and NONE update the stored media but leave the status icon untouched.
        if (downloadStatus != MVMedia.STATUS_DONE && downloadStatus != MVMedia.STATUS_NONE) {
            refreshDownloadStatus();
        }
    }

    @Override
    public void didDownloadProgressChange(MVMedia media, long downloadedSize, long totalSize) {
        if (!media.isEqualRemoteMedia(mvMedia)) {
            return;
        }
        // The media from the event replaces mvMedia before the status icon and progress bar are
        // redrawn.
        mvMedia = media;
        refreshDownloadStatus();
        refreshDownloadProgress(downloadedSize, totalSize);
    }

    /**
     * These listener methods are required by MediaDataSourceListener; bulk reloads, media info and
     * recent thumbnails do not change this row.
     */
    @Override
    public void didCameraMediasReloaded(List<MVMedia> medias, boolean replacingOnly) {
    }

    @Override
    public void didLocalMediasReloaded(List<MVMedia> medias, boolean replacingOnly) {
    }

    @Override
    public void didFetchThumbnailImage(MVMedia media, Bitmap image) {
        // A thumbnail fetched for the same remote path reruns bindData, which looks the thumbnail
        // path up again.
        if (media == null) return;
        if (Util.isAllNotEmptyAndEquals(media.getRemotePath(), mvMedia.getRemotePath())) {
            bindData(mvMedia);
        }
    }

    @Override
    public void didFetchMediaInfo(MVMedia media, int errorCode) {
    }

    @Override
    public void didFetchRecentMediaThumbnail(MVMedia media, Bitmap image) {

    }
}
