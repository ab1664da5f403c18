/*
 * Lists the media on an attached USB OTG device and opens a selected file. initViews registers the
 * activity with the OTGHelper singleton and handles the device's current status: it shows a
 * loading dialog, the data, an error or a no-card hint. Later device callbacks take the same
 * paths. onDataPrepared rebuilds the adapter data on a background task: items marked Completed
 * whose local file is missing are reset, then the list is refreshed on the UI thread. Event bus
 * messages re-check local files after deletions, and after stitching they point matching items and
 * saved MVMedia records at the stitched file. A tap on a completed item asks for storage read
 * permission, then opens the image player, the video player or the recording screen.
 */
package module.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import foundation.activeandroid.util.Log;

import java.io.File;
import java.util.List;

import module.CustomMessageConstant;
import module.home.adapter.OTGAdapter;
import module.home.udisk.OTGDevice;
import module.home.udisk.OTGHelper;
import module.home.udisk.OTGListener;
import module.home.udisk.OTGMedia;
import module.model.BackgroundTaskHelper;
import module.utils.DialogUtil;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.Util;

public class OTGActivity extends BaseActivity implements OTGListener, AdapterView.OnItemClickListener {
    private final String TAG = "Kai@OTGActivity";

    private ListView mListView;
    private TextView mTvHint;
    private OTGAdapter mAdapter;
    private MyProgressDialog mLoadingDialog;
    private long mLastItemClickTime;
    /**
     * This is the click debounce window in milliseconds. mLastItemClickTime is set only when a
     * player opens, so a tap at elapsed 10300 after an open at 10000 (300 < 400) is ignored.
     */
    private static final int MIN_SLOT = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance closes at once without building its views or registering any
        // listeners.
        if (savedInstanceState != null) {
            finish();
        } else {
            initCustomStatusBar();
            setContentView(R.layout.activity_otg);

            initViews();
        }
    }

    /**
     * This is the item count above which onDataPrepared shows the loading dialog. With 150 items
     * the dialog appears, and with 100 it does not.
     */
    private final int STEP = 100;
    private void initViews() {
        long start = System.currentTimeMillis();
        mListView = getViewById(R.id.list_view);
        mAdapter = new OTGAdapter(mActivity);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mTvHint = getViewById(R.id.tv_hint);

        initBackBtn();

        // The listener is registered before the current status is read, so changes after this
        // point still reach the callbacks. onDestroy removes it.
        OTGHelper.getInstance().addListener(this);
        OTGDevice device = OTGHelper.getInstance().getDevice();
        if (device != null) {
            OTGDevice.Status status = device.curStatus;
            Log.e(TAG, "curStatus =-> " + status);
            // Docked, UpdateCapacity and Preparing mean data is not ready yet, so only the dialog
            // is shown. A later onDataPrepared, onError or onNoSDCard dismisses it through
            // updateEmptyHint.
            switch (status) {
                case Docked:
                case UpdateCapacity:
                case Preparing:
                    showLoadingDialog();
                break;

                case Prepared:
                    this.onDataPrepared(device);
                break;

                case Error:
                    // onError ignores its argument and always shows the generic unknown-error
                    // text.
                    this.onError("");
                break;

                case NoCard:
                    this.onNoSDCard();
                break;
            }
        }

        // This registration lets onEvent receive posted objects. onEvent acts only on Message
        // instances and ignores anything else.
        EventHelper.register(this);
    }

    public void onEvent(Object obj) {
        if (obj instanceof Message) {
            Message ev = (Message) obj;
            if (ev.what == CustomMessageConstant.UPDATE_OTG_LIST_DUE_TO_DELETE_LOCAL) {
                // Files removed elsewhere are reflected by resetting their items first, then
                // redrawing the rows.
                verifyData();
                mAdapter.notifyDataSetChanged();
            } else if (ev.what == CustomMessageConstant.STITCHING_COMPLETED) {
                ExportVideoActivity.StitchResult sr = (ExportVideoActivity.StitchResult) ev.obj;
                for (OTGMedia media : mAdapter.getData()) {
                    // Items are matched when their localPath equals the unstitched source path,
                    // and both values must be non-empty.
                    if (Util.isAllNotEmptyAndEquals(media.localPath, sr.oriPath)) {
                        long newSize = Util.getFileSize(sr.stitchedPath);
                        // Saved records are looked up by uuid and a remote path built from
                        // wholePath. For example, "DCIM/a.mp4" becomes "/tmp/SD0/DCIM/a.mp4".
                        String dummyRemotePath = "/tmp/SD0/" + media.wholePath;
                        List<MVMedia> medias = MVMedia.querySavedMedias(media.uuid, dummyRemotePath, null);
                        if (Util.isNotEmpty(medias)) {
                            // Each matching record is marked stitched and pointed at the stitched
                            // file. Both size and downloadedSize are set to that file's length so
                            // the download counts as complete.
                            for (MVMedia mv : medias) {
                                mv.setIsStitched(true);
                                mv.setLocalPath(sr.stitchedPath);
                                mv.setSize(newSize);
                                mv.setDownloadedSize(newSize);
                                mv.save();
                            }
                        }

                        // The in-memory item is updated even when no saved record matched. The
                        // adapter is not notified here.
                        media.localPath = sr.stitchedPath;
                    }
                }
            }
        }
    }

    /**
     * Resets every Completed item whose local file no longer exists to None with zero downloaded
     * length, so it no longer opens. The background task in onDataPrepared applies the same check.
     */
    private void verifyData() {
        for (OTGMedia media : mAdapter.getData()) {
            if (media.curStatus == OTGMedia.Status.Completed) {
                File file = new File(media.localPath);
                if (!file.exists()) {
                    media.downloadedLength = 0;
                    media.curStatus = OTGMedia.Status.None;
                }
            }
        }
    }

    private void showLoadingDialog() {
        // A new dialog is made only when none is showing, which avoids stacking dialogs. It cannot
        // be cancelled, so it stays until updateEmptyHint dismisses it.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = new MyProgressDialog(mActivity).setCancelable(false).show();
        }
    }

    private void showListView() {
        updateEmptyHint(false, null);
    }

    /**
     * The hint and the list are mutually exclusive. Every outcome also dismisses the loading
     * dialog.
     */
    private void updateEmptyHint(boolean showHint, String text) {
        mTvHint.setVisibility(showHint ? View.VISIBLE : View.GONE);
        mListView.setVisibility(!showHint ? View.VISIBLE : View.GONE);
        mTvHint.setText(text);
        MyProgressDialog.dismiss(mLoadingDialog);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (SystemClock.elapsedRealtime() - mLastItemClickTime < MIN_SLOT) {
            return;
        }

        // The item is looked up by the row id cast to int, not by position.
        final OTGMedia media = mAdapter.getItem((int) id);
        // Only a Completed item with a valid local file responds; any other tap does nothing.
        if(media != null && media.curStatus == OTGMedia.Status.Completed){
            if(Util.isValidFile(media.localPath)){
                // The permission result comes back through onRequestPermissionsResult, which
                // forwards it to PermissionsManager, and that then calls onGranted or onDenied.
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                }, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        toPlayer(media);
                    }

                    @Override
                    public void onDenied(String permission) {
                        DialogUtil.showStoragePermissionDenyDialog(OTGActivity.this);
                    }
                });
            }
        }
    }

    private void toPlayer(OTGMedia media) {
        // Taking the timestamp at open time starts the MIN_SLOT debounce window checked in
        // onItemClick.
        mLastItemClickTime = SystemClock.elapsedRealtime();
        EventHelper.post(CustomMessageConstant.ENTER_PLAYER_FROM_OTG);
        MVMedia mvMedia = OTGMedia.toMvMedia(media);
        String titleDate = mvMedia.getFileNameFromLocalPath();
        Intent intent = new Intent();
        intent.putExtra(VideoPlayerActivity.MEDIA_FROM, VideoPlayerActivity.MEDIA_FROM_OTG);
        intent.putExtra(VideoPlayerActivity.WATCH_MODEL, 1);
        intent.putExtra(VideoPlayerActivity.TOP_BAR_MODEL, VideoPlayerActivity.MODE_LOCAL_PREVIEW);
        intent.putExtra(VideoPlayerActivity.MV_MEDIA, mvMedia);

        // media type 1 is video, 0 is image
        if(mvMedia.getMediaType() == 1){

            switch (mvMedia.getVideoCaptureResolution()){

                // high frame rate captures open the recording screen instead of the player
                case 7:
                case 8:
                // This case returns before startActivity, so the intent built above goes unused.
                case 9: {
                    RecordingScreenActivity.startActivity(this, mvMedia);
                    return;
                }

                default:{

                    intent.putExtra(VideoPlayerActivity.WATCH_MODEL, 1);
                    intent.putExtra(VideoPlayerActivity.VIDEO_URI, media.localPath);

                    intent.putExtra(VideoPlayerActivity.VIDEO_TITLE, titleDate);
                    intent.putExtra(VideoPlayerActivity.MV_MEDIA, mvMedia);
                    intent.putExtra(VideoPlayerActivity.TOP_BAR_MODEL, VideoPlayerActivity.MODE_LOCAL_PREVIEW);
                    intent.putExtra(VideoPlayerActivity.PLAYER_MODEL, 1);

                    intent.setClass(this, VideoPlayerActivity.class);
                }
            }
        }else if(mvMedia.getMediaType() == 0){
            // The image path comes from the converted MVMedia rather than from media.localPath.
            intent.putExtra(ImagePlayerActivity.IMAGE_URI, mvMedia.getLocalPath());
            intent.putExtra(ImagePlayerActivity.IMAGE_TITLE, titleDate);
            intent.putExtra(ImagePlayerActivity.RENDER_MODEL, 3);

            intent.setClass(this, ImagePlayerActivity.class);
        }

        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        OTGHelper.getInstance().removeListener(this);
        super.onDestroy();
    }


    @Override
    public void onAttach() {

    }

    @Override
    public void onDocked(OTGDevice device) {

    }

    @Override
    public void onNoSDCard() {
        // The old rows are cleared before the hint replaces the list.
        mAdapter.clear();
        updateEmptyHint(true, getString(R.string.no_sdcard_pls_check));
    }

    @Override
    public void onFetchCapacity(OTGDevice device) {

    }

    @Override
    public void onDataPrepared(final OTGDevice device) {
        // The size is read once, and the background loop walks exactly that many items of
        // device.data.
        final int size = Util.getSize(device.data);
        if(size > STEP){
            showLoadingDialog();
        }

        final long start = System.currentTimeMillis();

        // The adapter is emptied on the UI thread before the background task fills getData(). The
        // rows are only redrawn in onUICall.
        mAdapter.clear();
        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<Boolean>() {
            @Override
            public Boolean run() {

                for(int i = 0; i < size; ++i){
                    OTGMedia media = device.data.get(i);
                    if(media.curStatus == OTGMedia.Status.Completed){
                        File file = new File(media.localPath);
                        if (!file.exists()) {
                            media.downloadedLength = 0;
                            media.curStatus = OTGMedia.Status.None;
                        }
                    }
                }

                // All items are added after the reset pass, including those just set back to None.
                mAdapter.getData().addAll(device.data);
                return true;
            }
        }, new BackgroundTaskHelper.CallbackAdapter<Boolean>() {
            @Override
            public void onUICall(Boolean aBoolean) {
                // The redraw happens first, then showListView hides the hint and dismisses any
                // loading dialog.
                mAdapter.notifyDataSetChanged();
                showListView();

                Log.e("Kai@OTGActivity", "clearAndAddData cost =-> " + (System.currentTimeMillis() - start));
            }
        });

    }

    @Override
    public void onError(String err) {
        mAdapter.clear();
        updateEmptyHint(true, getString(R.string.unknow_error_pls_check));
    }

    /**
     * When the device goes off, the screen closes.
     */
    @Override
    public void onOff() {
        finish();
    }

    @Override
    public void onDelete(MVMedia media, boolean success) {

    }
}
