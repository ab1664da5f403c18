/*
 * Shows the photos and videos found on a USB storage device as list rows grouped under date
 * headers, each with an icon that downloads, retries or deletes a local copy. A tap goes through
 * download, which asks for storage read permission, then realDownload, which checks free space,
 * opens a percent dialog, marks the item Downloading and hands it to OTGDownloader with a
 * listener. That listener writes downloadedLength and curStatus on the shared OTGMedia and calls
 * refresh, which updates saved MVMedia records on completion and then updates the dialog or list
 * on the UI thread. stopDownload cancels the first Downloading item after confirmation.
 */
package module.home.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bootstrap.appContainer.AppConst;
import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.util.Date;
import java.util.List;

import module.CustomMessageConstant;
import module.home.udisk.OTGHelper;
import module.home.udisk.OTGMedia;
import module.home.udisk.dl.OTGDListener;
import module.home.udisk.dl.OTGDownloader;
import module.utils.DateUtil;
import module.utils.DialogUtil;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BaseListAdapter;
import uikit.component.base.BottomTextDialog;

public class OTGAdapter extends BaseListAdapter<OTGMedia> implements MVMediaManager.MediaDownloadStatusListener {

    private final String TAG = "Dev@OTGAdapter";
    /**
     * One dialog shared by realDownload, refresh and stopDownload; each new download replaces it,
     * so it refers to the most recent download.
     */
    private MyProgressDialog mDownloadingDialog;

    public OTGAdapter(Context context){
        super(context);
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);
    }

    private boolean mIsSorting = false;
    /**
     * While mIsSorting is true the list reports zero rows, so no row is bound.
     */
    @Override
    public int getCount(){
        return mIsSorting ? 0 : super.getCount();
    }

    /**
     * Shows the date header only when this item's formatted creation date differs from the
     * previous row's; for example, three consecutive items created on the same day show the header
     * only on the first.
     */
    @Override
    protected void fillUp(View convertView, final int position) {

        final OTGMedia media = getItem(position);
        final String title = DateUtil.formatDate(new Date(media.usbFile.createdAt()));
        boolean isNeedShowTitle;
        if(position == 0){
            isNeedShowTitle = true;
        }else{
            final OTGMedia lastMedia = getItem(position - 1);
            final String lastTitle = DateUtil.formatDate(new Date(lastMedia.usbFile.createdAt()));
            isNeedShowTitle = !Util.isAllNotEmptyAndEquals(title, lastTitle);
        }
        getViewById(convertView, R.id.rl_title).setVisibility(isNeedShowTitle ? View.VISIBLE : View.GONE);
        if(isNeedShowTitle){
            getTextViewById(convertView, R.id.tv_title, title);
        }

        final OTGMedia.Status status = media.curStatus;

        ImageView ivAlbum = getViewById(convertView, R.id.iv_album);
        ImageView ivStatus = getViewById(convertView, R.id.iv_status);
        ProgressBar pb      = getViewById(convertView, R.id.pb_download);
        TextView tvStatus = getViewById(convertView, R.id.tv_status);

        ivAlbum.setImageResource(media.type == 0 ? R.drawable.img_otg_photo : R.drawable.img_otg_video);
        getTextViewById(convertView, R.id.tv_name, media.usbFile.getName());


        ivStatus.setOnClickListener(null);
        if(status == OTGMedia.Status.None) {
            ivStatus.setImageResource(R.drawable.down_black);
        } else if(status == OTGMedia.Status.Downloading) {
            ivStatus.setImageResource(R.drawable.paused_black);
        } else if(status == OTGMedia.Status.Completed) {
            ivStatus.setImageResource(R.drawable.delete_black);
        } else if(status == OTGMedia.Status.Error){
            ivStatus.setImageResource(R.drawable.again_black);
        }

        // The handler uses the status captured when the row was bound, not the media's current
        // status. None and Error start a download, Completed asks before deleting, and Downloading
        // has no case, so tapping it does nothing here.
        ivStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (status) {
                    case None:{
                        download(media);
                        break;
                    }
                    case Completed:{
                        BottomTextDialog.obtain(mContext)
                                .content(R.string.madv_confirm_on_delete)
                                .title(R.string.system_remider_text)
                                .positive(R.string.delete)
                                .positive(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Only when OTGHelper reports success is the row removed
                                        // and an event posted so other local media lists reload;
                                        // otherwise the row stays and a toast asks the user to
                                        // retry.
                                        if(OTGHelper.getInstance().delete(media)){
                                            delete(media);
                                            EventHelper.post(CustomMessageConstant.UPDATE_LOCAL_LIST_DUE_OTG_OP);
                                        }else{
                                            ToastUtil.toastShow(R.string.delete_fail_pls_retry);
                                        }
                                    }
                                })
                                .show();
                        break;
                    }
                    case Error:{
                        download(media);
                        break;
                    }
                }
            }
        });


        long t = media.length;
        long size = media.downloadedLength;

        boolean isDownloading = status == OTGMedia.Status.Downloading;
        pb.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        // Multiplying by 100L keeps the math in long so large byte counts cannot overflow before
        // dividing; 500 of 2000 bytes gives 500*100/2000 = 25. A zero length gives 0 instead of
        // dividing by zero.
        int currentPro = t > 0 ? (int) (size * 100L / t) : 0;
        pb.setProgress(currentPro);
        tvStatus.setText(isDownloading ? FilesUtils.formatFileSize(size) + "/" + FilesUtils.formatFileSize(t) : FilesUtils.formatFileSize(t));

    }

    @Override
    protected int getItemLayoutResId(int position) {
        return R.layout.item_media_otg;
    }

    /**
     * The copy starts only once read access is granted; a denial shows an explanatory dialog.
     * mContext must be an Activity for the cast.
     */
    private void download(final OTGMedia media) {

        PermissionsManager
                .getInstance()
                .requestPermissionsIfNecessaryForResult(
                        (Activity)mContext,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        new PermissionsResultAction() {
                            @Override
                            public void onGranted() {
                                realDownload(media);
                            }

                            @Override
                            public void onDenied(String permission) {
                                DialogUtil.showStoragePermissionDenyDialog(mContext);
                            }
                        });
    }
    private void realDownload(final OTGMedia media){
        long leftSpace = AppStorageManager.getExternalStorageUsableSpace();
        // There must be room for the file plus the AppConst.sMinLeftSpaceForDownload margin;
        // otherwise a dialog explains the lack of space and nothing starts.
        if(leftSpace < media.length + AppConst.sMinLeftSpaceForDownload) {
            BottomTextDialog.obtain(mContext)
                    .content(R.string.no_more_usable_space)
                    .title(R.string.system_remider_text).show();
            return;
        }

        mDownloadingDialog = new MyProgressDialog(mContext);
        // Releasing back while this item is Downloading goes to stopDownload, which consumes the
        // key when it finds a download to cancel; any other key or state returns false so the
        // dialog handles it normally.
        mDownloadingDialog.mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && media.curStatus == OTGMedia.Status.Downloading ? stopDownload() : false;
            }
        });
        mDownloadingDialog.show();
        mDownloadingDialog.setDialogText(String.format("%s%%", 0));

        // Set before the downloader starts, so the back-key handler and stopDownload already see
        // this item as Downloading.
        media.curStatus = OTGMedia.Status.Downloading;
        media.listener = new OTGDListener(){
            // lastPercent throttles updates: refresh runs only when the whole percent changes, so
            // many small chunks trigger at most one refresh per percent step.
            int lastPercent = 0;
            @Override
            public void onDownloadSizeChanged(long total, long current) {
                media.downloadedLength = current;
                int percent = media.length > 0 ? (int)(media.downloadedLength * 100L / media.length) : 0;
                // Current equal to total marks the item Completed before the percent check, so if
                // this call changes the percent, refresh sees the finished state.
                if(total == current)
                    media.curStatus = OTGMedia.Status.Completed;
                if(lastPercent != percent) {
                    OTGAdapter.this.refresh(media);
                    lastPercent = percent;
                }
            }

            @Override
            public void onError(String err) {
                // Marking Error makes the row show the retry icon, and refresh closes the dialog
                // and shows a failure message.
                media.curStatus = OTGMedia.Status.Error;
                OTGAdapter.this.refresh(media);
            }
        };
        OTGDownloader.getInstance().start(media);
    }


    /**
     * The database step runs on whatever thread calls refresh; the view updates are posted to the
     * UI thread and skipped if the activity is finishing.
     */
    private void refresh(final OTGMedia media) {

        if(media.curStatus == OTGMedia.Status.Completed){
            //刷新数据库
            final String dummyRemotePath = "/tmp/SD0/" + media.wholePath;
            long newSize = Util.getFileSize(media.localPath);

            List<MVMedia> medias = MVMedia.querySavedMedias(media.uuid, dummyRemotePath, null);
            if(Util.isNotEmpty(medias)) {
                for (MVMedia mv : medias) {
                    // Only records whose local file is not valid are repointed at the new copy,
                    // with size and downloaded size both set to the file's real size; records with
                    // a usable local copy stay unchanged.
                    if (Util.isNotValidFile(mv.getLocalPath())) {
                        mv.setLocalPath(media.localPath);
                        mv.setSize(newSize);
                        mv.setDownloadedSize(newSize);
                        // media type 0 is a photo
                        boolean isStitched = mv.getMediaType() == 0;
                        Log.e(TAG, "otg download finish =-> " + isStitched);
                        mv.setIsStitched(isStitched);
                        mv.save();
                    }
                }
            }

        }

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!((Activity)mContext).isFinishing()) {
                    // Downloading updates the dialog percent with the same formula as fillUp;
                    // Completed and Error both close the dialog, then redraw the list or show a
                    // retry message.
                    if (media.curStatus == OTGMedia.Status.Completed) {
                        MyProgressDialog.dismiss(mDownloadingDialog);
                        notifyDataSetChanged();
                    } else if (media.curStatus == OTGMedia.Status.Downloading) {
                        int percent = media.length > 0 ? (int) (media.downloadedLength * 100L / media.length) : 0;
                        mDownloadingDialog.setDialogText(String.format("%s%%", percent));
                    } else if (media.curStatus == OTGMedia.Status.Error) {
                        MyProgressDialog.dismiss(mDownloadingDialog);
                        BottomTextDialog.obtain(mContext)
                                .content(R.string.download_fail_pls_retry)
                                .title(R.string.system_remider_text).show();
                    }
                }
            }
        });
    }

    /**
     * Returns whether a Downloading item was found, not whether it was cancelled, since the user
     * answers the dialog later.
     */
    public boolean stopDownload(){
        OTGMedia dMedia = null;
        for(OTGMedia media : mData){
            if(media.curStatus == OTGMedia.Status.Downloading){
                dMedia = media;
                break;
            }
        }
        if(dMedia != null) {
            final OTGMedia finalDMedia = dMedia;
            BottomTextDialog.obtain(mContext)
                    .content(R.string.are_u_sure_cancel_download)
                    .title(R.string.system_remider_text)
                    .positive(R.string.ok)
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Status is checked again because the download may have finished while
                            // the dialog was open; a Completed item is left alone. Cancelling
                            // deletes the partial download and resets the item to None with zero
                            // bytes so it can start over.
                            if (finalDMedia.curStatus == OTGMedia.Status.Downloading || finalDMedia.curStatus == OTGMedia.Status.Error) {
                                OTGDownloader.getInstance().delete(finalDMedia);
                                finalDMedia.curStatus = OTGMedia.Status.None;
                                finalDMedia.downloadedLength = 0L;
                                MyProgressDialog.dismiss(mDownloadingDialog);
                            }
                        }
                    })
                    .show();
        }
        return dMedia != null;
    }

    @Override
    public void didDownloadStatusChange(MVMedia mvMedia, final int status, final int errorCode) {

    }

    @Override
    public void didDownloadProgressChange(MVMedia mvMedia, long currentSize, final long totalSize) {

    }
}
