/*
 * Shows the camera's download queue as a list and lets the user cancel, pause or resume selected
 * downloads. Selection and edit-mode state live in the shared DownloadSelectedDataCenter
 * singleton, which both this screen and its list adapter read. MVMediaManager supplies the queued
 * media and reports status changes through didDownloadStatusChange, which refreshes the list and
 * footer. Bus events are handled in onEvent, and camera state comes through the client's state
 * listener. Long-running removal, stop and restart calls run on BackgroundExecutor and hop back to
 * the UI thread before touching views.
 */
package module.download.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.connection.DATAConnectManager;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;
import com.zenrinex.madv.model.MVCameraDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import module.download.DownloadConstant;
import module.download.adapter.DownloadingAdapter;
import module.download.utils.DownloadSelectedDataCenter;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;
import module.utils.WifiChecker;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

public class DownloadActivity extends BaseActivity implements View.OnClickListener,
        MVCameraClient.StateListener,DATAConnectManager.DataConnectionObserver,
        MVMediaManager.MediaDownloadStatusListener{
    /**
     * Hidden in onCreate, yet onSpeedLogUpdated still writes speed text into it.
     */
    private TextView mLogTextView;
    private ImageView mUserTopViewBack;
    private TextView mUserTopViewTitle;
    private View mSelectAll;
    private View mCancel;
    private ListView mCathingListView;
    private LinearLayout mLlFooter;
    private View mEdit;
    /**
     * Fed from the media manager's downloader list on create and after each finished download.
     */
    private DownloadingAdapter mDownloadingAdapter;
    private LinearLayout mLlCancelDownload;
    /**
     * Its click listener is swapped by refreshFooter between the pause and resume listeners, so
     * one row serves both actions.
     */
    private LinearLayout mLlGoonOrPauseDownload;
    /**
     * Label and icon show which action the row will perform, and are kept in step with the
     * listener choice.
     */
    private TextView mTvGoonDownload;
    private ImageView mIvGoonDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.video_cathe);
        mLogTextView = (TextView) findViewById(R.id.logTextview);
        // The speed log view starts hidden; updates still set its text.
        mLogTextView.setVisibility(View.GONE);
        mUserTopViewBack = (ImageView) findViewById(R.id.back_button);
        mUserTopViewTitle = (TextView) findViewById(R.id.download_title);
        mEdit = findViewById(R.id.download_edit);
        mCancel = findViewById(R.id.download_cancel);
        mSelectAll = findViewById(R.id.download_select_all);
        mLlFooter = (LinearLayout) findViewById(R.id.ll_footer);
        mLlCancelDownload = (LinearLayout) getViewById(R.id.ll_cancel_download,this);
        mLlGoonOrPauseDownload = (LinearLayout) getViewById(R.id.ll_go_on_or_pause_download);
        mCathingListView = (ListView) findViewById(R.id.cathing);
        mTvGoonDownload = (TextView) getViewById(R.id.tv_go_on_download);
        mIvGoonDownload = (ImageView) getViewById(R.id.iv_go_on_download);
        mUserTopViewTitle.setText(R.string.camera_file_download_manager);
        // Keeping the screen awake stops the device from sleeping while downloads are watched.
        mUserTopViewTitle.setKeepScreenOn(true);
        // Clears any selection left from an earlier visit before the list is built.
        DownloadSelectedDataCenter.sharedInstance().reset();
        List<MVMedia> dataList = MVMediaManager.sharedInstance().getMediasInDownloader();
        mDownloadingAdapter = new DownloadingAdapter(this);
        mCathingListView.setAdapter(mDownloadingAdapter);
        // The adapter gets the current queue; the list is hidden entirely when the queue is empty.
        mDownloadingAdapter.addData(dataList);
        if(dataList.size() > 0){
            mCathingListView.setVisibility(View.VISIBLE);
        }else{
            mCathingListView.setVisibility(View.GONE);
        }
        mUserTopViewBack.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mSelectAll.setOnClickListener(this);
        // The footer appears only in edit mode, via showDelete.
        mLlFooter.setVisibility(View.GONE);
        // These three registrations are undone in onDestroy; without them the screen gets no bus
        // events, download status or camera disconnects.
        EventHelper.register(this);
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);
        MVCameraClient.getInstance().addStateListener(this);
    }

    /**
     * Enters edit mode by setting the shared flag and swapping the header buttons. onBackPressed
     * reads the same flag to decide whether back leaves edit mode or the screen.
     */
    public void  showDelete() {
        DownloadSelectedDataCenter.sharedInstance().setEditMode(true);
        mEdit.setVisibility(View.GONE);
        mUserTopViewBack.setVisibility(View.GONE);
        mCancel.setVisibility(View.VISIBLE);
        mSelectAll.setVisibility(View.VISIBLE);
        mLlFooter.setVisibility(View.VISIBLE);
        // Redraws rows so they reflect the new edit-mode flag.
        mDownloadingAdapter.notifyDataSetChanged();
        // Sets footer enablement and the pause/resume choice from whatever is already selected.
        refreshFooter();
    }

    /**
     * Leaves edit mode. The selection is cleared first so the footer and rows do not show stale
     * picks.
     */
    public void hideDelete() {
        DownloadSelectedDataCenter.sharedInstance().clearData();
        DownloadSelectedDataCenter.sharedInstance().setEditMode(false);
        // Edit is offered only when the adapter has rows to select.
        mEdit.setVisibility(mDownloadingAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        mUserTopViewBack.setVisibility(View.VISIBLE);
        mCancel.setVisibility(View.GONE);
        mSelectAll.setVisibility(View.GONE);
        // Resets the select-all toggle so re-entering edit mode starts unselected.
        mSelectAll.setSelected(false);
        mLlFooter.setVisibility(View.GONE);
        // The footer is disabled as well as hidden, since the selection is now empty.
        setFooterEnabled(false);
        mDownloadingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_button:
                finish();
                break;
            case R.id.download_edit:
                showDelete();
                break;
            case R.id.download_cancel:
                hideDelete();
                break;
            // This row's listener is set through getViewById(..., this) in onCreate. The
            // goon/pause row is handled by its own listeners instead.
            case R.id.ll_cancel_download:
                cancelDownloadSelectList();
                break;
            case R.id.download_select_all:
                List<MVMedia> selectList = DownloadSelectedDataCenter.sharedInstance().getSeletedMVMedias();
                List<MVMedia> dataList = MVMediaManager.sharedInstance().getMediasInDownloader();
                int selectCount = Util.getSize(selectList);
                int downloaderCount = Util.getSize(dataList);
                // Acts as a toggle. With 3 queued and 3 selected, everything is cleared. With 3
                // queued and 2 selected, only the missing item is added, so no media is added
                // twice.
                if (selectCount >= downloaderCount) {
                    mSelectAll.setSelected(false);
                    DownloadSelectedDataCenter.sharedInstance().clearData();
                } else {
                    mSelectAll.setSelected(true);
                    for (int i = 0;i < downloaderCount;i++) {
                        MVMedia mvMedia = dataList.get(i);
                        if (!DownloadSelectedDataCenter.sharedInstance().isMediaSelected(mvMedia)) {
                            DownloadSelectedDataCenter.sharedInstance().addMedia(mvMedia);
                        }
                    }
                }
                refreshFooter();
                mDownloadingAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back only exits edit mode instead of closing the screen.
        if(DownloadSelectedDataCenter.sharedInstance().getEditMode()){
            hideDelete();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Asks for confirmation, then removes the selected downloads on a background task. The loading
     * dialog's flag is set when more than four items are selected.
     */
    public void   cancelDownloadSelectList(){
        BottomTextDialog.obtain(this).content(R.string.are_u_sure_cancel_download).title(R.string.system_remider_text)
                .positive(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<MVMedia> list = DownloadSelectedDataCenter.sharedInstance().getSeletedMVMedias();
                // A copy is taken so that clearing the selection in hideDelete and in the task
                // cannot change which items get removed.
                final List<MVMedia> selectList = new ArrayList<>(list);
                final MyProgressDialog.LoadingDialogProxy dialogProxy = new MyProgressDialog.
                        LoadingDialogProxy(DownloadActivity.this, Util.getSize(selectList) > 4);
                // The UI leaves edit mode at once, while removal continues in the background.
                hideDelete();
                BackgroundExecutor.execute(new BackgroundExecutor.Task("RemoveHttpDownloadList",
                        0L, "RemoveHttpDownloadList") {
                    @Override
                    public void execute() {
                        MVMediaManager.sharedInstance().removeDownloadingByHttp(selectList);
                        // Clears the selection again after removal, in case new picks were made
                        // meanwhile.
                        DownloadSelectedDataCenter.sharedInstance().clearData();
                        // The dialog is dismissed on the UI thread, because execute runs on the
                        // background executor.
                        DownloadActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogProxy.dismiss();

                            }
                        });
                    }
                });
            }
        }).show();
    }

    /**
     * Shown when the storage permission is denied. The positive button opens this app's system
     * details page so the user can grant it there.
     */
    private void showHelpDialog() {
        BottomTextDialog.obtain(this).content(R.string.madv_helper_storage_message).
                title(R.string.system_remider_text).
                positive(R.string.madv_helper_setting).
                negative(R.string.madv_helper_cancel).
                positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Starts one download after the storage read permission is granted. Sample media go through a
     * Wi-Fi check before startDownloadSample. Other media wake the camera first, then download
     * over HTTP.
     */
    public void downloadMedia(final MVMedia media){
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        if(MVMedia.isSample(media)) {
                            WifiChecker.obtain(DownloadActivity.this).
                                    message(R.string.current_net_is_not_wifi).okOptions(
                                    new WifiChecker.Options() {
                                        @Override
                                        public void call() {
                                            MVMediaManager.sharedInstance().startDownloadSample(media);
                                        }
                                    }).check();
                        }else{
                            //唤醒相机
                            MVCameraClient.getInstance().wakeupCamera();
                            MVMediaManager.sharedInstance().startDownloadingByHttp(media);
                        }
                    }

                    @Override
                    public void onDenied(String permission) {
                        showHelpDialog();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards results to PermissionsManager, which runs the pending onGranted or onDenied
        // callback.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }



    /**
     * Enables the footer only when something is selected. It then picks pause or resume by
     * counting the selected items' statuses; null entries are skipped and do not count toward
     * either group.
     */
    private void refreshFooter() {
        List<MVMedia> selectedList = DownloadSelectedDataCenter.sharedInstance().getSeletedMVMedias();
        int selectCount = Util.getSize(selectedList);
        setFooterEnabled(selectCount > 0);
        if (selectCount > 0) {
            int downloadingCount = 0;
            int errorCount = 0;
            for (MVMedia mvMedia : selectedList) {
                if (mvMedia != null) {
                    int downloadStatus = mvMedia.getDownloadStatus();
                    // QUEUED and DOWNLOADING count as in progress, FAILED as failed
                    if (downloadStatus == MVMedia.STATUS_DOWNLOADING
                            || downloadStatus == MVMedia.STATUS_QUEUED) {
                        downloadingCount++;
                    } else if (downloadStatus == MVMedia.STATUS_FAILED) {
                        errorCount++;
                    }
                }
            }
            View.OnClickListener listener;
            // Pause is offered when every selected item is in progress, or when all of them are in
            // progress or failed with at least one failure. Four selected with two downloading and
            // two failed gives pause. Two downloading and one in another status gives resume. All
            // failed also gives pause.
            if ((downloadingCount == selectCount) || ((errorCount > 0) && ((downloadingCount + errorCount) == selectCount))) {
                mTvGoonDownload.setText(R.string.pause_download);
                mIvGoonDownload.setImageResource(R.drawable.img_download_pause);
                listener = mPauseDownloadListener;
            } else {
                mTvGoonDownload.setText(R.string.goon_download);
                mIvGoonDownload.setImageResource(R.drawable.img_download_start);
                listener = mGoonDownloadListener;
            }
            // Listener and label are set together, so the row always does what it shows.
            mLlGoonOrPauseDownload.setOnClickListener(listener);
        }
    }

    /**
     * Half alpha makes disabled rows look inactive. setEnabled also blocks their clicks.
     */
    private void setFooterEnabled(boolean b){
        if (b){
            mLlCancelDownload.setAlpha(1.0f);
            mLlCancelDownload.setEnabled(true);
            mLlGoonOrPauseDownload.setAlpha(1.0f);
            mLlGoonOrPauseDownload.setEnabled(true);
        } else {
            mLlCancelDownload.setAlpha(0.5f);
            mLlCancelDownload.setEnabled(false);
            mLlGoonOrPauseDownload.setAlpha(0.5f);
            mLlGoonOrPauseDownload.setEnabled(false);
        }
    }

    /**
     * Reloads the list from the downloader. When the queue is empty, it leaves edit mode and
     * closes the screen, since nothing is left to manage.
     */
    private void refreshAfterDownloadFinish() {
        List<MVMedia> dataList = MVMediaManager.sharedInstance().getMediasInDownloader();
        if (dataList.size() > 0) {
            mCathingListView.setVisibility(View.VISIBLE);
            // Replaces rather than appends, so finished items disappear from the list.
            mDownloadingAdapter.clearAndAddData(dataList);
            refreshFooter();
        } else {
            mCathingListView.setVisibility(View.GONE);
            hideDelete();
            finish();
        }

    }


    /**
     * Bus callback. The cast assumes each event is an android.os.Message; other message codes are
     * ignored.
     */
    public void onEvent(Object event) {
        Message msg = (Message) event;
        // DOWNLOAD_FINISHED: downloader data changed, DOWNLOAD_SELECTED: selection changed
        if(msg.what == DownloadConstant.DOWNLOAD_FINISHED){
           refreshAfterDownloadFinish();
        }else if(msg.what == DownloadConstant.DOWNLOAD_SELECTED){
            List<MVMedia> selectedList = DownloadSelectedDataCenter.sharedInstance().getSeletedMVMedias();
            int selectCount = Util.getSize(selectedList);
            List<MVMedia> downloaderList = MVMediaManager.sharedInstance().getMediasInDownloader();
            int downloaderCount = Util.getSize(downloaderList);
            // Select-all shows as checked once the selection covers the whole queue. For example,
            // 3 of 3 selected checks it and 2 of 3 unchecks it.
            mSelectAll.setSelected(selectCount >= downloaderCount);
            refreshFooter();
        }
    }

    /**
     * Stops the selected HTTP downloads in the background, then on the UI thread leaves edit mode
     * and switches the row to its resume look.
     */
    private final View.OnClickListener mPauseDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final List<MVMedia> selectList = DownloadSelectedDataCenter.sharedInstance().getSeletedMVMedias();
            final MyProgressDialog.LoadingDialogProxy dialogProxy = new MyProgressDialog.
                    LoadingDialogProxy(DownloadActivity.this,
                    Util.getSize(selectList) > 4);
            BackgroundExecutor.execute(new BackgroundExecutor.Task("goonDownloadByHttpList", 0L,
                    "goonDownloadByHttpList") {
                @Override
                public void execute() {
                    // The list passed here is the one returned by the data center, used without a
                    // copy.
                    MVMediaManager.sharedInstance().stopDownloadingByHttp(selectList);
                    // View changes and dialog dismissal must run on the UI thread after the stop
                    // call returns.
                    DownloadActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideDelete();
                            mTvGoonDownload.setText(R.string.goon_download);
                            mIvGoonDownload.setImageResource(R.drawable.img_download_start);
                            dialogProxy.dismiss();
                        }
                    });
                }
            });
        }
    };

    /**
     * After confirmation and the storage permission, restarts the selected downloads. Sample media
     * are split out and go through startDownloadSample. The rest are restarted over HTTP after the
     * camera is woken.
     */
    private final View.OnClickListener mGoonDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BottomTextDialog.obtain(DownloadActivity.this).content(R.string.are_u_sure_re_download).
                    title(R.string.system_remider_text).
                    positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(DownloadActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    new PermissionsResultAction() {
                                        @Override
                                        public void onGranted() {
                                            //唤醒相机
                                            MVCameraClient.getInstance().wakeupCamera();
                                            final List<MVMedia> list = DownloadSelectedDataCenter.
                                                    sharedInstance().getSeletedMVMedias();
                                            // Collects samples, which need the sample download
                                            // path rather than HTTP.
                                            final List<MVMedia> sampleList = new ArrayList<MVMedia>(3);
                                            // Removes each sample from the list through the
                                            // iterator, so list is left holding only non-sample
                                            // media.
                                            for(Iterator<MVMedia> iterator = list.iterator(); iterator.hasNext(); ){
                                                MVMedia m = iterator.next();
                                                if(MVMedia.isSample(m)) {
                                                    sampleList.add(m);
                                                    iterator.remove();
                                                }
                                            }
                                            // When every selected item was a sample, the restart
                                            // waits for the Wi-Fi check and then starts only the
                                            // samples.
                                            if(list.isEmpty()){
                                                WifiChecker.obtain(DownloadActivity.this).
                                                        message(R.string.current_net_is_not_wifi).okOptions(
                                                        new WifiChecker.Options(){
                                                            @Override
                                                            public void call() {
                                                                final MyProgressDialog.LoadingDialogProxy dialogProxy =
                                                                        new MyProgressDialog.LoadingDialogProxy(DownloadActivity.this,
                                                                                Util.getSize(list) > 4);
                                                                hideDelete();
                                                                mTvGoonDownload.setText(R.string.pause_download);
                                                                mIvGoonDownload.setImageResource(R.drawable.img_download_pause);
                                                                BackgroundExecutor.execute(new BackgroundExecutor.Task(
                                                                        "goonDownloadByHttpList", 0L,
                                                                        "goonDownloadByHttpList") {
                                                                    @Override
                                                                    public void execute() {
                                                                        // Runs on the background executor; each sample is
                                                                        // started one after another.
                                                                        for(MVMedia media : sampleList){
                                                                            MVMediaManager.sharedInstance().startDownloadSample(media);
                                                                        }
                                                                        dialogProxy.dismiss();
                                                                    }
                                                                });

                                                            }
                                                        }
                                                ).check();
                                            }else{
                                                // When non-sample items remain, no Wi-Fi check is
                                                // made and both groups are started in one background
                                                // task.
                                                final MyProgressDialog.LoadingDialogProxy dialogProxy =
                                                        new MyProgressDialog.LoadingDialogProxy(DownloadActivity.this,
                                                                Util.getSize(list) > 4);
                                                mTvGoonDownload.setText(R.string.pause_download);
                                                mIvGoonDownload.setImageResource(R.drawable.img_download_pause);
                                                // Copied before hideDelete clears the selection, so
                                                // the HTTP restart still gets every non-sample item.
                                                final List<MVMedia> selectedList = new ArrayList<MVMedia>(list);
                                                hideDelete();
                                                BackgroundExecutor.execute(new BackgroundExecutor.Task("goonDownloadByHttpList",
                                                        0L, "goonDownloadByHttpList") {
                                                    @Override
                                                    public void execute() {
                                                        // Samples are started first, then the HTTP batch.
                                                        // Empty groups are skipped.
                                                        if(sampleList.size() > 0) {
                                                            for (MVMedia media : sampleList) {
                                                                MVMediaManager.sharedInstance().startDownloadSample(media);
                                                            }
                                                        }

                                                        if(selectedList.size() > 0) {
                                                            MVMediaManager.sharedInstance().startDownloadingByHttp(selectedList);
                                                        }

                                                        dialogProxy.dismiss();
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onDenied(String permission) {
                                            showHelpDialog();
                                        }
                                    });
                        }
                    }).show();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed only when the activity is destroyed, so a paused screen
        // still gets download and camera updates. They pair with the registrations made in
        // onCreate.
        MVCameraClient.getInstance().removeStateListener(this);
        EventHelper.unRegister(this);
        MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(this);
    }

    /**
     * Connection, shooting, settings and storage callbacks from the camera client do nothing on
     * this screen. Only disconnects and notifications act.
     */
    @Override
    public void didConnectSuccess(MVCameraDevice device) {

    }

    @Override
    public void didConnectFail(String errorMessage) {

    }

    @Override
    public void didSetWifi(boolean success, String errMsg) {

    }

    @Override
    public void didRestartWifi(boolean success, String errMsg) {

    }

    @Override
    public void didDisconnect(int cameraException) {

        // Codes 1 to 3 each show their own message, and any other value shows the generic
        // disconnect text.
        switch (cameraException){

            case 1:
                ToastUtil.toastShow(R.string.camera_on_connect_other);
                break;
            case 2:
                ToastUtil.toastShow(R.string.camera_on_storage_state);
                break;
            case 3:
                ToastUtil.toastShow(R.string.camera_on_standby_state);
                break;
            default:
                ToastUtil.toastShow(R.string.camera_disconnect);
                break;
        }
        // The screen closes on every disconnect, since queued downloads depend on the camera link.
        finish();
    }

    @Override
    public void didVoltagePercentChanged(int newVoltage, boolean isInCharge) {

    }

    @Override
    public void didCameraModeChange(int newCameraMode, int newCameraSubMode, int modeTabIndex) {

    }

    @Override
    public void didSwitchCameraModeFail(String errMsg) {

    }

    @Override
    public void didBeginShooting(int totalIntervalCount) {

    }

    @Override
    public void didBeginShootingError(int error) {

    }

    @Override
    public void didShootingTimerTick(int shootCount, int videoLength) {

    }

    @Override
    public void didCountDownTimerTick(int countDownLeft) {

    }

    @Override
    public void didEndShooting(String remoteFilePath, int error, String errMsg) {

    }

    @Override
    public void didEndShootingError(int error) {

    }

    @Override
    public void didSDCardSlowlyWrite() {

    }

    @Override
    public void didWaitSaveVideoDone() {

    }

    @Override
    public void didClippingBegin() {

    }

    @Override
    public void didClippingTimerTick(int clipsNeedLeft) {

    }

    @Override
    public void didClippingEnd(int totalClips) {

    }

    @Override
    public void didReceiveAllSettingItems(int totalCount) {

    }

    @Override
    public void didSettingItemChanged(int optUID, int newItemIndex, String errMsg) {

    }

    @Override
    public void didWorkStateChange(int newWorkState) {

    }

    @Override
    public void didUpdateStateChange(int updateState) {

    }

    @Override
    public void didStorageMountedStateChanged(int stateValue) {

    }

    @Override
    public void didStorageStateChanged(int oldState, int newState) {

    }

    @Override
    public void didStorageTotalFreeChanged(int totalSpace, int freeSpace) {

    }

    @Override
    public void didReceiveCameraNotification(String encodedNoti) {
        // Turns the encoded notification into text through readableNotificationString, then shows
        // it as a toast.
        String readable = readableNotificationString(encodedNoti);
        ToastUtil.toastShow(readable);
    }

    /**
     * Data connection state changes and receiver-emptied events cause no UI change here.
     */
    @Override
    public void onDataConnectionStateChanged(int newState, int oldState, Object o) {

    }

    @Override
    public void onReceiverEmptied() {

    }

    @Override
    public void onSpeedLogUpdated(String log) {
        // Null check covers a callback arriving before onCreate has bound the view.
        if(mLogTextView != null){
            mLogTextView.setText(log);
        }
    }

    @Override
    public void didDownloadStatusChange(MVMedia media, int newStatus, int errorCode) {
        // Statuses DONE and NONE end a download. The item is removed from the selection before the
        // refresh, so the footer no longer counts it.
        if(newStatus == MVMedia.STATUS_DONE
                || newStatus == MVMedia.STATUS_NONE){
            DownloadSelectedDataCenter.sharedInstance().removeMedia(media);
            refreshAfterDownloadFinish();
            // Error codes 2 and 8 get specific toasts; others end silently. The toast is shown
            // after the list refresh, which may already have called finish.
            switch (errorCode){
                case 2:
                    ToastUtil.toastShow(R.string.no_such_remote_file);
                    break;
                case 8:
                    ToastUtil.toastShow(R.string.camera_is_busy);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Per-item progress is not handled here.
     */
    @Override
    public void didDownloadProgressChange(MVMedia media, long currentSize, long totalSize) {

    }
}
