/*
 * Runs the gallery screen as a two-page pager: page 0 lists media stored on the phone and page 1
 * lists media on the connected camera, reached either directly or in U-disk mode. Camera,
 * media-manager, OTG and event-bus callbacks feed new lists into the two page views. The per-page
 * SelectStatus fields and the shared selection singletons (LocalVideoSelectedDataCenter and
 * CameraSelectedDataCenter) decide whether the header and footers show the browsing layout or the
 * selecting layout. Clicks start background downloads, deletions, stitching exports and imports,
 * and their results come back through events and callbacks. Listeners registered in initViews are
 * removed in onDestroy.
 */
package module.home.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;
import com.zenrinex.madv.media.MVMediaManagerImpl;
import com.zenrinex.madv.model.MVCameraDevice;

import foundation.activeandroid.util.Log;
import foundation.eventbus.EventBus;
import foundation.helper.SystemInfo;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import module.CustomMessageConstant;
import module.home.activity.ClusterExportVideoActivity;
import module.home.activity.ExportVideoActivity;
import module.home.activity.OTGActivity;
import module.home.udisk.OTGDevice;
import module.home.udisk.OTGHelper;
import module.home.udisk.OTGListener;
import module.imagepicker.ImagePickerConst;
import module.imagepicker.activity.LocalPhotoWallActivity;
import module.imagepicker.activity.LocalVideoWallActivity;
import module.imagepicker.model.MediaFile;
import module.imagepicker.utils.AutoImportHelper;
import module.imagepicker.utils.CameraSelectedDataCenter;
import module.imagepicker.utils.LocalVideoSelectedDataCenter;
import module.imagepicker.utils.ScreenUtils;
import module.imagepicker.view.CameraVideoView;
import module.imagepicker.view.LocalVideoView;
import module.protocol.AdAndSampleEntity;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import uikit.component.BaseFragment;
import uikit.component.EventHelper;
import uikit.component.MyDialog;
import uikit.component.MyProgressDialog;
import uikit.component.SPHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BasePagerAdapter;
import uikit.component.base.BottomTextDialog;

/**
 * 媒体列表
 */
public class FragmentGallery extends BaseFragment implements MVMediaManager.MediaDataSourceListener,
        View.OnLayoutChangeListener, MVMediaManager.MediaDownloadStatusListener, MVCameraClient.StateListener,
        AutoImportHelper.AutoImportCallback, LocalVideoView.OnDataChangedListener, OTGListener, ViewPager.OnPageChangeListener {

    /**
     * Request codes passed to the photo and video wall activities. onActivityResult treats
     * REQUEST_VIDEO as a video import and any other code as a photo import.
     */
    private static final int REQUEST_PHOTO = 0;
    private static final int REQUEST_VIDEO = 1;

    private static final int STATUS_VISIBLE = 0;
    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_GONE = 2;

    public static final String SHOW_LOCAL = "show_local";
    /**
     * Set on the first local reload, so the automatic first-run import permission request is made
     * at most once per fragment instance.
     */
    private boolean mAutoImport = false;

    /**
     * The pager's page index drives most of the UI logic. Index 0 is the local page and index 1 is
     * the camera page, matching the entity order built in initPager.
     */
    private ViewPager mPager;
    private BasePagerAdapter mPagerAdapter;
    private LocalVideoView mLocalVideoView;
    private CameraVideoView mCameraVideoView;
    private MagicIndicator mPagerIncator;

    private TextView mTvTitle;
    private View mTvCancel;
    private View mTvSelectAll;
    private TextView mTvSelectStatus;
    private TextView mTvOtg;

    private View mIvImport;
    private View mIvSelect;

    /**
     * Footers hold the page-specific action icons. Each is shown only while its own page is in
     * selecting mode.
     */
    private LinearLayout mCameraSelectedFooter;
    private LinearLayout mLocalSelectFooter;

    /**
     * Dimmed to alpha 0.5 while nothing actionable is selected and raised to 1.0 otherwise, by
     * refreshCameraNumber for download/delete and by refreshNumber for the local delete and
     * cluster export.
     */
    private ImageView mDownloadImageView;
    private ImageView mDeleteImageView;
    private ImageView mIvClusterExport;
    private ImageView mLocalDelete;

    /**
     * Keeps a reference to the helper while the automatic import reports progress through the
     * AutoImportCallback methods.
     */
    private AutoImportHelper mAutoImportHelper;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_gallery;
    }

    @Override
    protected void initViews() {
        // The selection singletons are initialised before any view can query them. They are reset
        // again after the views exist so that each new fragment starts with no selection.
        CameraSelectedDataCenter.init();
        LocalVideoSelectedDataCenter.init();
        ScreenUtils.initScreen(mActivity);

        mTvTitle = (TextView) getViewById(R.id.tv_title);
        mTvCancel = getViewById(R.id.tv_cancel, this);
        mTvSelectAll = getViewById(R.id.tv_select_all, this);
        mTvSelectStatus = (TextView) getViewById(R.id.tv_select_status);
        mIvImport = getViewById(R.id.iv_import, this);
        mIvSelect = getViewById(R.id.iv_select, this);

        // Must run before the page views are used below, because initPager is what creates
        // mLocalVideoView and mCameraVideoView.
        initPager();

        mCameraSelectedFooter = (LinearLayout) getViewById(R.id.select_footer);
        mCameraSelectedFooter.setOnClickListener(this);

        mLocalSelectFooter = (LinearLayout) getViewById(R.id.local_video_footer);
        mLocalSelectFooter.setOnClickListener(this);

        mTvOtg = (TextView) getViewById(R.id.tv_otg, this);

        mLocalDelete = (ImageView) getViewById(R.id.local_delete, this);
        // Starts dimmed because no local media is selected yet. refreshNumber raises it once the
        // selection is non-empty.
        mLocalDelete.setAlpha(0.5f);

        CameraSelectedDataCenter.sharedInstance().reset();
        LocalVideoSelectedDataCenter.sharedInstance().reset();

        // These three registrations are removed again in onDestroy. Without that removal the
        // singletons would keep calling a destroyed fragment.
        MVCameraClient.getInstance().addStateListener(this);
        MVMediaManager.sharedInstance().addMediaDataSourceListener(this);
        MVMediaManager.sharedInstance().addMediaDownloadStatusListener(this);

        // The local page is filled right away from the media manager rather than waiting for the
        // first didLocalMediasReloaded callback.
        List<MVMedia> mMediaList = MVMediaManager.sharedInstance().getLocalMedias(true);
        mLocalVideoView.bindData(mMediaList);

        mDownloadImageView = (ImageView) getViewById(R.id.download, this);
        mDeleteImageView = (ImageView) getViewById(R.id.delete, this);
        mIvClusterExport = (ImageView) getViewById(R.id.img_cluster_export);

        // Cluster export checks two things before starting ClusterExportVideoActivity: at least
        // one selected media qualifies, and the device has room for the largest result.
        mIvClusterExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MVMedia> selectedList = LocalVideoSelectedDataCenter.sharedInstance().getSeletedMVMedias();
                if (Util.getSize(selectedList) <= 0) {
                    ToastUtil.toastShow(R.string.no_selected);
                } else {
                    Iterator<MVMedia> iterator = selectedList.iterator();
                    long maxSize = 0;
                    ArrayList<MVMedia> distList = new ArrayList<>();
                    while (iterator.hasNext()) {
                        MVMedia media = iterator.next();
                        // A media qualifies only if its type is 1, it is not 120 fps, it is not
                        // already stitched and it is not a sample. Everything else in the
                        // selection is skipped silently.
                        if (media.getMediaType() == 1 && !MVMedia.is120Fps(media) && !media.getIsStitched() && !MVMedia.isSample(media)) {
                            // Each output is estimated at twice its source file size, and maxSize
                            // keeps only the largest single estimate rather than a sum. For
                            // example, sources of 300 MB and 500 MB give maxSize 1000 MB, and the
                            // export starts if at least 1000 MB of external storage is usable.
                            long targetSize = Util.getFileSize(media.getLocalPath()) * 2;
                            maxSize = Math.max(maxSize, targetSize);
                            distList.add(media);
                        }
                    }

                    if (Util.getSize(distList) <= 0) {
                        ToastUtil.toastShow(R.string.no_export_needed);
                    } else {
                        long leftValidSpace = AppStorageManager.getExternalStorageUsableSpace();
                        if (leftValidSpace < maxSize) {
                            ToastUtil.toastShow(R.string.no_more_usable_space);
                        } else {
                            ClusterExportVideoActivity.startActivity(mActivity, distList);
                        }
                    }
                }
            }
        });

        // The camera page has three starting states: a camera connection, a U-disk-mode
        // connection, or neither. A null list from the manager means the camera media are not
        // loaded yet, so a wait dialog is shown. That dialog is dismissed by the full-reload
        // branch of didCameraMediasReloaded.
        if (MVCameraClient.getInstance().connectingCamera() != null) {
            List<MVMedia> mvMediaList = MVMediaManager.sharedInstance().getCameraMedias(false);
            if (mvMediaList != null) {
                mCameraVideoView.bindData(mvMediaList);
            } else {
                mProgressDialog = new MyProgressDialog(mActivity, getString(R.string.please_wait));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
        } else if (MVCameraClient.getInstance().connectingCameraOnUDiskMode()) {
            List<MVMedia> mvMediaList = MVMediaManager.sharedInstance().getCameraMediasOnUDiskMode(false);
            if (mvMediaList != null) {
                mCameraVideoView.bindData(mvMediaList);
            } else {
                mProgressDialog = new MyProgressDialog(mActivity, getString(R.string.please_wait));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
        } else {
            // With no camera of either kind, the camera page starts in its connection-failed
            // state.
            mCameraVideoView.cameraConnectFailed();
        }

        // Registering here routes posted Message events to onEventMainThread, which drives the
        // select-mode changes, deletion progress and stitching updates.
        EventBus.getDefault().register(this);
        OTGHelper.getInstance().addListener(this);
        // Sets the OTG button from the docking state at creation time. Later changes arrive
        // through onDocked and onOff.
        updateOtgBtnStatus();
    }

    private void initPager() {
        mPager = (ViewPager) getViewById(R.id.pager);
        mPagerIncator = (MagicIndicator) getViewById(R.id.magic_indicator);
        // Both page views are inflated without a parent and are then handed to BasePagerAdapter as
        // whole pages.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.camera_video_view, null);

        mCameraVideoView = (CameraVideoView) view;
        mCameraVideoView.setOnDataChangeListener(this);

        View llVideoView = LayoutInflater.from(mActivity).inflate(R.layout.local_video_view, null);

        mLocalVideoView = (LocalVideoView) llVideoView;
        mLocalVideoView.setOnDataChangeListener(this);

        // The order here fixes the page indexes: local is 0 and camera is 1. Every getCurrentItem
        // comparison in this class depends on that order.
        List<BasePagerAdapter.Entity> list = new ArrayList<>(2);
        list.add(new BasePagerAdapter.Entity(mLocalVideoView, getString(R.string.local)));
        list.add(new BasePagerAdapter.Entity(mCameraVideoView, getString(R.string.camera)));
        // A final alias, so the anonymous navigator adapter below can read the same entity list
        // for its count and titles.
        final List<BasePagerAdapter.Entity> adapterDatas = list;
        mPagerAdapter = new BasePagerAdapter(adapterDatas);
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(this);

        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return adapterDatas.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // The title colour moves between _999 and colorPrimary as the pager scrolls
                // between pages.
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setNormalColor(ContextCompat.getColor(context, R.color._999));
                simplePagerTitleView.setSelectedColor(ContextCompat.getColor(context, R.color.colorPrimary));
                simplePagerTitleView.setText(adapterDatas.get(index).title);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a title switches the pager, which then calls onPageSelected to
                        // rebuild the header for that page.
                        mPager.setCurrentItem(index);
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws the underline at the fixed 20 dp width set on the next line,
                // not at the title's width.
                linePagerIndicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                linePagerIndicator.setLineWidth(UIUtil.dip2px(context, 20));
                linePagerIndicator.setColors(ContextCompat.getColor(context, R.color.colorPrimary));
                return linePagerIndicator;
            }
        });
        mPagerIncator.setNavigator(commonNavigator);

        LinearLayout titleContainer = commonNavigator.getTitleContainer(); // must after setNavigator
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // A transparent divider between the titles, used only for spacing. Its width is taken from
        // ScreenUtils.getScreenWScale(0.22f) each time it is measured.
        titleContainer.setDividerDrawable(new ColorDrawable(Color.TRANSPARENT) {
            @Override
            public int getIntrinsicWidth() {
                return ScreenUtils.getScreenWScale(0.22f);
            }
        });
        // Links the indicator to the pager so its underline follows page scrolls and selections.
        ViewPagerHelper.bind(mPagerIncator, mPager);
    }


    /**
     * Reaches the private mTabStrip field of the TabLayout's class by reflection. It clears each
     * tab's padding and sets its left and right margins from the given dip values, converted by
     * ScreenUtils.dp2px.
     */
    public static void setIndicator(Context context, TabLayout tabs, int leftDip, int rightDip) {
        Class<?> tabLayout = tabs.getClass();
        Field tabStrip = null;
        try {
            tabStrip = tabLayout.getDeclaredField("mTabStrip");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        tabStrip.setAccessible(true);
        LinearLayout ll_tab = null;
        try {
            ll_tab = (LinearLayout) tabStrip.get(tabs);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        int left = ScreenUtils.dp2px(leftDip);
        int right = ScreenUtils.dp2px(rightDip);

        for (int i = 0; i < ll_tab.getChildCount(); i++) {
            View child = ll_tab.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            params.leftMargin = left;
            params.rightMargin = right;
            child.setLayoutParams(params);
            child.invalidate();
        }
    }

    /**
     * Both updates are called, but each returns at once unless its own page is current, so only
     * the header of the newly shown page is rebuilt.
     */
    private void refreshAfterPageSelected() {
        updateLocalSelectBtnStatus();
        updateCameraSelectBtnStatus();
    }

    private void updateOtgBtnStatus() {
        // The OTG entry is visible only while a U disk is docked and the camera page is shown.
        mTvOtg.setVisibility(OTGHelper.getInstance().isDocked() && mPager.getCurrentItem() == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on BackgroundExecutor because it wakes the camera and starts the HTTP downloads. The
     * loading dialog is dismissed on the UI thread once startDownloadingByHttp returns.
     */
    private void startDownloading(final List<MVMedia> mediaList, final MyProgressDialog.LoadingDialogProxy dialogProxy) {

        BackgroundExecutor.execute(new BackgroundExecutor.Task("startDownloadingByHttpList", 0L, "startDownloadingByHttpList") {
            @Override
            public void execute() {
                MVCameraClient.getInstance().wakeupCamera();
                MVMediaManager.sharedInstance().startDownloadingByHttp(mediaList);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyProgressDialog.dismiss(dialogProxy);
                    }
                });
            }
        });
    }

    /**
     * Only one deleting dialog is kept. deleteCameraMedias replaces it and
     * updateDeleteCameraMediaDialog dismisses it.
     */
    private MyProgressDialog mDeleteCameraMediaDialog;

    /**
     * Any earlier deleting dialog is closed first, so at most one is ever on screen. It cannot be
     * cancelled and stays up until updateDeleteCameraMediaDialog sees the last result, which
     * arrives as a DELETE_CAMERA_MEDIA message.
     */
    private void deleteCameraMedias(final List<MVMedia> list) {
        MyProgressDialog.dismiss(mDeleteCameraMediaDialog);
        mDeleteCameraMediaDialog = new MyProgressDialog(mActivity, getString(R.string.deleting));
        mDeleteCameraMediaDialog.mDialog.setCancelable(false);
        mDeleteCameraMediaDialog.show();

        // The manager deletes the camera media off the UI thread and reports each item as a
        // DeleteResult inside a DELETE_CAMERA_MEDIA event.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                MVMediaManager.sharedInstance().deleteCameraMedias(list);
            }
        });
    }

    /**
     * Handles one DeleteResult per item. A successful item is removed from the camera selection
     * and the selection count is refreshed. The dialog closes when index + 1 equals total or when
     * breakThis is set: with total 3, results at index 0 and 1 keep it open and index 2 closes it.
     */
    private void updateDeleteCameraMediaDialog(final MVMediaManagerImpl.DeleteResult dr) {
        final Activity activity = getActivity();

        // If the fragment is no longer attached the result is ignored, including its removal from
        // the selection.
        if (activity != null) {
            if (dr.success) {
                CameraSelectedDataCenter.sharedInstance().removeMedia(dr.media);
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dr.success) {
                        refreshCameraNumber();
                    }

                    if (dr.index + 1 == dr.total || dr.breakThis) {
                        MyProgressDialog.dismiss(mDeleteCameraMediaDialog);
                    }
                }
            });
        }
    }

    /**
     * Each page keeps its own status. Normal means browsing. SelectAll and SelectAllNot both mean
     * selecting mode and record the state of the select-all toggle.
     */
    private SelectStatus mLocalSelectStatus = SelectStatus.LocalNormal;
    private SelectStatus mCameraSelectStatus = SelectStatus.CameraNormal;

    /**
     * The select-all button is shared by both pages, so its state is changed only while the camera
     * page is shown. The view selection and the stored status change in either case.
     */
    public void cameraSelectedAll() {
        mCameraSelectStatus = SelectStatus.CameraSelectAll;
        if (mPager.getCurrentItem() == 1) {
            mTvSelectAll.setSelected(true);
        }
        mCameraVideoView.selectAll();
        refreshCameraNumber();
    }

    public void cameraUnSelectedAll() {
        mCameraSelectStatus = SelectStatus.CameraSelectAllNot;
        if (mPager.getCurrentItem() == 1) {
            mTvSelectAll.setSelected(false);
        }
        mCameraVideoView.unSelectAll();
        refreshCameraNumber();
    }

    /**
     * Local counterpart of cameraSelectedAll. The shared select-all button is touched only while
     * page 0 is current.
     */
    public void localSelectAll() {
        mLocalSelectStatus = SelectStatus.LocalSelectAll;
        if (mPager.getCurrentItem() == 0) {
            mTvSelectAll.setSelected(true);
        }
        mLocalVideoView.selectAll();
        refreshNumber();
    }

    public void localUnSelectAll() {
        mLocalSelectStatus = SelectStatus.LocalSelectAllNot;
        if (mPager.getCurrentItem() == 0) {
            mTvSelectAll.setSelected(false);
        }
        mLocalVideoView.unSelectAll();
        refreshNumber();
    }

    private enum SelectStatus {
        LocalNormal,
        LocalSelectAll,
        LocalSelectAllNot,

        CameraNormal,
        CameraSelectAll,
        CameraSelectAllNot
    }

    /**
     * Rebuilds the header and footers for the camera page and does nothing on the local page. The
     * browsing layout is used when no camera of either kind is connected or when the status is
     * CameraNormal. Otherwise the selecting layout is used and the main tab bar is hidden.
     */
    private void updateCameraSelectBtnStatus() {
        if (mPager.getCurrentItem() == 1) {
            updateOtgBtnStatus();
            mIvImport.setVisibility(View.GONE);
            mLocalSelectFooter.setVisibility(View.GONE);
            List<MVMedia> list = mCameraVideoView.getAllMediaList();
            int countInCamera = Util.getSize(list);
            if ((MVCameraClient.getInstance().connectingCamera() == null &&
                    !MVCameraClient.getInstance().connectingCameraOnUDiskMode()) || mCameraSelectStatus == SelectStatus.CameraNormal) {

                EventHelper.post(CustomMessageConstant.MAIN_TAB_BAR_SHOW);
                mTvTitle.setText(R.string.madventure);
                // In browsing mode the select entry only appears when the camera has at least one
                // media.
                mIvSelect.setVisibility(countInCamera > 0 ? View.VISIBLE : View.GONE);
                mTvCancel.setVisibility(View.GONE);
                mTvSelectAll.setVisibility(View.GONE);
                mPagerIncator.setVisibility(View.VISIBLE);
                mTvSelectStatus.setVisibility(View.GONE);
                mCameraSelectedFooter.setVisibility(View.GONE);
            } else {
                mIvSelect.setVisibility(View.GONE);

                EventHelper.post(CustomMessageConstant.MAIN_TAB_BAR_HIDE);
                mCameraSelectedFooter.setVisibility(View.VISIBLE);
                mTvSelectAll.setVisibility(View.VISIBLE);
                // In selecting mode select-all stays visible but is disabled when the camera list
                // is empty.
                mTvSelectAll.setEnabled(countInCamera > 0);
                mTvCancel.setVisibility(View.VISIBLE);
                mTvSelectAll.setSelected(mCameraSelectStatus == SelectStatus.CameraSelectAll);
                mTvSelectStatus.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the indicator's space, so the header does not
                // shift while the title text replaces it.
                mPagerIncator.setVisibility(View.INVISIBLE);
                mTvTitle.setText(R.string.camera);
            }

            refreshCameraNumber();
        }
    }

    /**
     * Local counterpart of updateCameraSelectBtnStatus. The local page always hides the OTG button
     * and the camera footer, whichever mode it is in.
     */
    private void updateLocalSelectBtnStatus() {
        if (mPager.getCurrentItem() == 0) {
            mTvOtg.setVisibility(View.GONE);
            mCameraSelectedFooter.setVisibility(View.GONE);
            if (mLocalSelectStatus == SelectStatus.LocalNormal) {

                EventHelper.post(CustomMessageConstant.MAIN_TAB_BAR_SHOW);
                mIvImport.setVisibility(View.VISIBLE);
                mIvSelect.setVisibility(View.VISIBLE);
                mPagerIncator.setVisibility(View.VISIBLE);
                mTvSelectStatus.setVisibility(View.GONE);
                mTvCancel.setVisibility(View.GONE);
                mTvSelectAll.setVisibility(View.GONE);
                mLocalSelectFooter.setVisibility(View.GONE);
                mTvTitle.setText(R.string.madventure);
            } else {

                EventHelper.post(CustomMessageConstant.MAIN_TAB_BAR_HIDE);
                mTvTitle.setText(R.string.local);
                mIvImport.setVisibility(View.GONE);
                mIvSelect.setVisibility(View.GONE);
                mTvSelectAll.setVisibility(View.VISIBLE);
                // Select-all is disabled when the local page has no media.
                mTvSelectAll.setEnabled(mLocalVideoView.getMediaCount() > 0);
                mTvSelectAll.setSelected(mLocalSelectStatus == SelectStatus.LocalSelectAll);
                mPagerIncator.setVisibility(View.INVISIBLE);
                mTvCancel.setVisibility(View.VISIBLE);
                mTvSelectStatus.setVisibility(View.VISIBLE);
                mLocalSelectFooter.setVisibility(View.VISIBLE);
            }
            refreshNumber();
        }
    }

    /**
     * Views registered through getViewById(id, this) land here and are dispatched by id. The
     * cluster-export icon has its own listener set in initViews.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                // The local cancel refreshes the count itself. The camera cancel relies on the
                // CHANGE_CAMERA_SELECT_MODE handler to refresh.
                if (mPager.getCurrentItem() == 0) {
                    LocalVideoSelectedDataCenter.sharedInstance().reset();
                    refreshNumber();
                    EventHelper.post(ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE);
                } else {
                    CameraSelectedDataCenter.sharedInstance().reset();
                    EventHelper.post(ImagePickerConst.CHANGE_CAMERA_SELECT_MODE);
                }
                break;

            // The camera download button splits the selection into media already on the phone,
            // media busy in another operation, and media still to download.
            case R.id.download:
                final List<MVMedia> downloadList = CameraSelectedDataCenter.sharedInstance().getSelectedMVMedias();
                final int selectedCount = Util.getSize(downloadList);
                if (selectedCount <= 0) {
                    ToastUtil.toastShow(R.string.no_selected);
                    break;
                }

                // Counts selected media whose download status is 4 and whose local file is valid.
                int downloadSize = 0;

                final List<MVMedia> pendingDownloadList = new ArrayList<>();
                for (int i = 0; i < selectedCount; i++) {
                    final MVMedia media = downloadList.get(i);
                    int status = media.getDownloadStatus();

                    boolean valid = Util.isValidFile(media.getLocalPath());

                    // Media in neither of these two groups but still in processing are skipped.
                    // For example, 5 selected with 2 counted, 1 processing and 2 others gives
                    // downloadSize 2 and 2 pending.
                    if (status == 4 && valid) {
                        downloadSize++;
                        Log.e("Kestrel", String.format("status =-> %s, isValidFile =-> %s", status, valid));
                    } else if (!media.isInProcessing()) {
                        pendingDownloadList.add(media);
                    }
                }

                final int finalDownloadSize = downloadSize;

                // Only when every selected media was counted does this branch clear the selection
                // and toast. If the rest are all in processing, the pending list is empty and the
                // click ends without any action.
                if (downloadSize == selectedCount) {
                    ToastUtil.toastShow(R.string.all_selected_had_been_downloaded);

                    CameraSelectedDataCenter.sharedInstance().clearData();
                    mCameraVideoView.refresh();
                    refreshCameraNumber();
                    break;
                }

                if (Util.getSize(pendingDownloadList) > 0) {
                    PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(mActivity
                            , new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                                @Override
                                public void onGranted() {
                                    MVCameraClient.getInstance().wakeupCamera();
                                    // Reports how many of the selected media were skipped because
                                    // they were already counted, using the plural resource for
                                    // that number.
                                    if (finalDownloadSize != 0) {
                                        String quantityStr = getResources().getQuantityString(R.plurals.file_already_downloaded, finalDownloadSize, finalDownloadSize);
                                        ToastUtil.toastShow(quantityStr);
                                    }

                                    // The 1080 notice is needed on devices whose video decoding is
                                    // limited to 1080 and where the notice has not been shown yet.
                                    // In that case no proxy is made here; the notice's confirm
                                    // button creates its own.
                                    final boolean needNotice = PlatformUtils.isVideoDecodeLimitedTo1080() && !SystemInfo.getDownloadABDialogShown(mActivity);
                                    // The boolean argument evaluates to true on this path, because
                                    // it is only reached with a non-empty pending list.
                                    final MyProgressDialog.LoadingDialogProxy dialogProxy = needNotice ? null : new MyProgressDialog.LoadingDialogProxy(mActivity, Util.getSize(pendingDownloadList) <= 0 ? false : true);

                                    // The selection is cleared before the notice is answered.
                                    // Cancelling the notice therefore leaves the selection empty
                                    // and nothing downloaded.
                                    CameraSelectedDataCenter.sharedInstance().clearData();
                                    refreshCameraNumber();
                                    mCameraVideoView.refresh();

                                    if (needNotice) {
                                        BottomTextDialog.obtain(mActivity)
                                                .content(R.string.limited_to_1080)
                                                .title(R.string.system_remider_text)
                                                .positive(R.string.system_confirm)
                                                .negative(R.string.system_cancel)
                                                .positive(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Recording the flag before the download starts
                                                        // means the notice appears at most once per
                                                        // installation flag, for both batch and single
                                                        // downloads.
                                                        SystemInfo.setDownloadABDialogShown(mActivity, true);
                                                        startDownloading(pendingDownloadList, new MyProgressDialog.LoadingDialogProxy(mActivity, Util.getSize(pendingDownloadList) <= 0 ? false : true));
                                                    }
                                                })
                                                .show();
                                    } else {
                                        startDownloading(pendingDownloadList, dialogProxy);
                                    }
                                }

                                @Override
                                public void onDenied(String permission) {
                                    // A denied storage permission leads to the dialog that links
                                    // to the app's system settings.
                                    showHelpDialog();
                                }
                            });
                }

                break;

            // Media still in processing are dropped from the delete list first. A selection made
            // up only of such media then gets the no-selected toast.
            case R.id.delete:
                final List<MVMedia> deleteList = CameraSelectedDataCenter.sharedInstance().getSelectedMVMedias();

                for (Iterator<MVMedia> iterator = deleteList.iterator(); iterator.hasNext(); ) {
                    MVMedia media = iterator.next();
                    if (media.isInProcessing()) {
                        iterator.remove();
                    }
                }

                if (Util.getSize(deleteList) <= 0) {
                    ToastUtil.toastShow(R.string.no_selected);
                    break;
                }

                BottomTextDialog.obtain(mActivity)
                        .content(R.string.delete_confirm_title)
                        .title(R.string.system_remider_text)
                        .positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Deletion starts only after the confirmation dialog's positive
                                // button is pressed.
                                deleteCameraMedias(deleteList);
                            }
                        })
                        .show();
                break;

            case R.id.iv_import:
                checkPermissionBeforeImport();
                break;

            // Entering selecting mode only sets the flag and posts an event. onEventMainThread
            // then sets the status and rebuilds the header. An empty page ignores the click.
            case R.id.iv_select:
                if (mPager.getCurrentItem() == 1) {
                    if (Util.isNotEmpty(mCameraVideoView.getAllMediaList())) {
                        CameraSelectedDataCenter.sharedInstance().setIsSelectingMode(true);
                        EventHelper.post(ImagePickerConst.CHANGE_CAMERA_SELECT_MODE);
                    }
                } else if (mPager.getCurrentItem() == 0) {
                    if (mLocalVideoView.getMediaCount() > 0) {
                        LocalVideoSelectedDataCenter.sharedInstance().setIsSelectingMode(true);
                        EventHelper.post(ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE);
                    }
                }
                break;
            // Toggles between the two selecting states. In a Normal status neither branch matches,
            // so the click does nothing.
            case R.id.tv_select_all:
                if (mPager.getCurrentItem() == 0) {
                    if (mLocalSelectStatus == SelectStatus.LocalSelectAll) {
                        localUnSelectAll();
                    } else if (mLocalSelectStatus == SelectStatus.LocalSelectAllNot) {
                        localSelectAll();
                    }
                } else {
                    if (mCameraSelectStatus == SelectStatus.CameraSelectAll) {
                        cameraUnSelectedAll();
                    } else if (mCameraSelectStatus == SelectStatus.CameraSelectAllNot) {
                        cameraSelectedAll();
                    }
                }
                break;
            case R.id.tv_otg:
                startActivity(new Intent(mActivity, OTGActivity.class));
                break;

            case R.id.local_delete:
                // Raw ArrayList of the selected local media, captured when the button is pressed
                // and used later by the background delete.
                final ArrayList localDeleteList = LocalVideoSelectedDataCenter.sharedInstance().getSeletedMVMedias();
                final int localSelectedCount = Util.getSize(localDeleteList);
                if (localSelectedCount <= 0) {
                    ToastUtil.toastShow(R.string.no_selected);
                } else {
                    BottomTextDialog.obtain(getActivity())
                            .content(R.string.delete_confirm_title)
                            .title(R.string.system_remider_text)
                            .positive(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The boolean argument is true here, because this path is only
                                    // reached with at least one selected item.
                                    final MyProgressDialog.LoadingDialogProxy dialogProxy = new MyProgressDialog.LoadingDialogProxy(mActivity, localSelectedCount >= 1 ? true : false);
                                    BackgroundExecutor.execute(new BackgroundExecutor.Task("deleteLocalMedias", 0L, "deleteLocalMedias") {
                                        @Override
                                        public void execute() {
                                            // Deletes on a background task. The selection is
                                            // cleared and the count redrawn back on the UI thread
                                            // before the loading dialog is dismissed.
                                            MVMediaManager.sharedInstance().deleteLocalMedias(localDeleteList);
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LocalVideoSelectedDataCenter.sharedInstance().clearData();
                                                    refreshNumber();
                                                    MyProgressDialog.dismiss(dialogProxy);
                                                }
                                            });
                                        }
                                    });
                                }
                            })
                            .show();
                }
                break;

            default:
                break;
        }
    }

    private int mCurLocalMoreDialogStatus = STATUS_GONE;

    @Override
    public void didFetchThumbnailImage(MVMedia media, Bitmap image) {
    }

    @Override
    public void didFetchRecentMediaThumbnail(MVMedia media, Bitmap image) {
    }

    /**
     * A replacingOnly reload swaps entries inside the current camera list. A full reload also
     * closes the wait dialog, rebinds, and leaves selecting mode when the camera turns out to be
     * empty.
     */
    @Override
    public void didCameraMediasReloaded(List<MVMedia> medias, boolean replacingOnly) {
        Log.e("Kestrel", "didCameraMediasReloaded and replacingOnly =->" + replacingOnly);
        if (replacingOnly) {
            mCameraVideoView.replace(medias);
        } else {
            MyProgressDialog.dismiss(mProgressDialog);
            mCameraVideoView.bindData(medias);
            if (Util.isEmpty(medias)) {
                mCameraVideoView.cameraEmpty();
                if (CameraSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
                    CameraSelectedDataCenter.sharedInstance().reset();
                    EventHelper.post(ImagePickerConst.CHANGE_CAMERA_SELECT_MODE);
                }
            }
            refreshCameraNumber();
        }
    }

    /**
     * Local counterpart of didCameraMediasReloaded. It also starts the first-run automatic import
     * on the first reload of this fragment, unless the stored import flag is already set.
     */
    @Override
    public void didLocalMediasReloaded(List<MVMedia> medias, boolean replacingOnly) {
        if (replacingOnly) {
            mLocalVideoView.replace(medias);
        } else {
            mLocalVideoView.bindData(medias);
            if (Util.isEmpty(medias) && LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
                LocalVideoSelectedDataCenter.sharedInstance().reset();
                EventHelper.post(ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE);
            }
            refreshNumber();
        }

        // SystemInfo.getImportLocalMedias becomes true once onImportEnd has run, so the automatic
        // import is asked for only until one import has finished.
        if (!mAutoImport && !SystemInfo.getImportLocalMedias(mActivity)) {
            mAutoImport = true;
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(mActivity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, mImportLocalMediaAction);
        }
    }

    /**
     * On a granted read permission, AutoImportHelper starts and reports back through
     * onImportBegin, onImportProgress and onImportEnd on this fragment.
     */
    private PermissionsResultAction mImportLocalMediaAction = new PermissionsResultAction() {
        @Override
        public void onGranted() {
            mAutoImportHelper = AutoImportHelper.obtain(mActivity)
                    .setImportCallback(FragmentGallery.this)
                    .startImport();
        }

        @Override
        public void onDenied(String permission) {
            showHelpDialog();
        }
    };

    /**
     * Public single-media download. It follows the batch path's permission and 1080-notice rules
     * but starts the download directly, without a loading dialog.
     */
    public void downloadMedia(final MVMedia media) {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(mActivity
                , new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        MVCameraClient.getInstance().wakeupCamera();
                        if (PlatformUtils.isVideoDecodeLimitedTo1080() && !SystemInfo.getDownloadABDialogShown(mActivity)) {
                            BottomTextDialog.obtain(mActivity)
                                    .content(R.string.limited_to_1080)
                                    .title(R.string.system_remider_text)
                                    .positive(R.string.system_confirm)
                                    .negative(R.string.system_cancel)
                                    .positive(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            SystemInfo.setDownloadABDialogShown(mActivity, true);
                                            MVMediaManager.sharedInstance().startDownloadingByHttp(media);
                                        }
                                    })
                                    .show();
                        } else {
                            MVMediaManager.sharedInstance().startDownloadingByHttp(media);
                        }
                    }

                    @Override
                    public void onDenied(String permission) {
                        showHelpDialog();
                    }
                }
        );

    }

    @Override
    public void didFetchMediaInfo(MVMedia media, int errorCode) {
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

    }

    private MyDialog mFirstDownloadGuideDialog;

    /**
     * The dialog is built only while the field is null and the field is never cleared. It can
     * therefore appear at most once per fragment instance, and its OK button also turns off the
     * stored guide flag.
     */
    private void showFirstDownloadGuideDialog() {
        if (mFirstDownloadGuideDialog == null) {
            mFirstDownloadGuideDialog = new MyDialog(mActivity, null, getString(R.string.click_download_content_to_manage_page));
            mFirstDownloadGuideDialog.hideTitle(true).hideCancel(true).ok(getString(R.string.i_know));
            mFirstDownloadGuideDialog.positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SPHelper.obtain(mActivity, "guide").setBoolean("isFirstGuideWall", false);
                    MyDialog.dismiss(mFirstDownloadGuideDialog);
                }
            });
            mFirstDownloadGuideDialog.show();
        }
    }

    @Override
    public void didDownloadStatusChange(MVMedia media, int downloadStatus, int errorCode) {
        // The guide is shown when a download enters STATUS_DOWNLOADING, while the guide flag is
        // still at its default of true.
        if (media.getDownloadStatus() == MVMedia.STATUS_DOWNLOADING) {
            if (SPHelper.obtain(mActivity, "guide").getBoolean("isFirstGuideWall", true)) {
                showFirstDownloadGuideDialog();
            }
        }

        // On STATUS_DONE the local page is rebuilt from getLocalMedias(true). A null list leaves
        // the page as it is.
        if (media.getDownloadStatus() == MVMedia.STATUS_DONE) {
            List<MVMedia> allMedia = MVMediaManager.sharedInstance().getLocalMedias(true);
            if (allMedia != null) {
                mLocalVideoView.bindData(allMedia);
            }
        }

        // Only error codes 2 and 8 produce a toast. All other codes, including 0, are silent here.
        switch (errorCode) {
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

    @Override
    public void didDownloadProgressChange(MVMedia media, long downloadedBytes, long totalBytes) {
    }

    /**
     * Opens the same wait dialog as initViews unless one is already showing.
     * didCameraMediasReloaded closes it after the full camera list arrives. isAdded prevents using
     * mActivity and resources while detached.
     */
    @Override
    public void didConnectSuccess(MVCameraDevice device) {
        Log.e("Kestrel", "didConnectSuccess");
        if (isAdded()) {
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = new MyProgressDialog(mActivity, getString(R.string.please_wait));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
        }
    }

    /**
     * Wait dialog shared by initViews and didConnectSuccess and dismissed in
     * didCameraMediasReloaded.
     */
    private MyProgressDialog mProgressDialog;

    @Override
    public void didConnectFail(String errorMessage) {
    }

    @Override
    public void didSetWifi(boolean success, String errMsg) {
    }

    @Override
    public void didRestartWifi(boolean success, String errMsg) {
    }

    /**
     * On disconnect, camera selecting mode is left through the usual event, the download guide is
     * closed, a toast is chosen by exception code (1, 2 and 3 have their own messages, anything
     * else gets the generic one), and the pager returns to the local page.
     */
    @Override
    public void didDisconnect(int cameraException) {

        if (CameraSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
            CameraSelectedDataCenter.sharedInstance().reset();
            EventHelper.post(ImagePickerConst.CHANGE_CAMERA_SELECT_MODE);
        }

        MyDialog.dismiss(mFirstDownloadGuideDialog);

        Log.e("Kestrel", "didDisconnect =-> " + cameraException);
        switch (cameraException) {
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
        }
        // Switching to page 0 fires onPageSelected when the page actually changes, which rebuilds
        // the header for the local page.
        mPager.setCurrentItem(0);
        mCameraVideoView.cameraConnectFailed();
        CameraSelectedDataCenter.sharedInstance().reset();
    }

    @Override
    public void didWorkStateChange(int workState) {
        // Only work state 2 is reported. Other states are ignored here.
        if (workState == 2) {
            ToastUtil.toastShow(R.string.camera_on_storage_state);
        }
    }

    @Override
    public void didUpdateStateChange(int updateState) {
    }

    @Override
    public void didVoltagePercentChanged(int percent, boolean isCharging) {
    }

    @Override
    public void didCameraModeChange(int mode, int subMode, int param) {
    }

    @Override
    public void didSwitchCameraModeFail(String errMsg) {
    }

    @Override
    public void didBeginShooting(int intervalCount) {
    }

    @Override
    public void didBeginShootingError(int error) {
    }

    @Override
    public void didShootingTimerTick(int shootTime, int videoTime) {
    }

    @Override
    public void didCountDownTimerTick(int timingStart) {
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
    public void didClippingTimerTick(int secondsLeft) {
    }

    @Override
    public void didClippingEnd(int totalClips) {
    }

    @Override
    public void didReceiveAllSettingItems(int errorCode) {
    }

    @Override
    public void didSettingItemChanged(int optionUID, int paramUID, String errMsg) {
    }

    @Override
    public void didStorageMountedStateChanged(int mountState) {
        // Mount states 0 and -1 both post SD_CARD_UNMOUNTED but show different toasts. Other
        // values are ignored.
        if (mountState == 0) {
            EventHelper.post(CustomMessageConstant.SD_CARD_UNMOUNTED);
            ToastUtil.toastShow(R.string.sd_card_not_found);
        } else if (mountState == -1) {
            EventHelper.post(CustomMessageConstant.SD_CARD_UNMOUNTED);
            ToastUtil.toastShow(R.string.sd_card_error);
        }
    }

    @Override
    public void didStorageStateChanged(int oldState, int newState) {
    }

    @Override
    public void didStorageTotalFreeChanged(int total, int free) {
    }

    @Override
    public void didReceiveCameraNotification(String notification) {
        String readable = readableNotificationString(notification);
        ToastUtil.toastShow(readable);
    }

    /**
     * Every event delivered to this subscriber is cast to Message, so only Message objects may be
     * posted on this bus. Dispatch is by msg.what, and most branches just redraw one page's
     * selection count.
     */
    public void onEventMainThread(Object event) {
        Message msg = (Message) event;
        if (msg.what == ImagePickerConst.DELETE_LOCAL_MEDIA) {
            refreshNumber();
        } else if (msg.what == ImagePickerConst.CAMERA_VIDEO_SELECTED) {
            refreshCameraNumber();
        } else if (msg.what == ImagePickerConst.LOCAL_VIDEO_SELECTED) {
            refreshNumber();
        } else if (msg.what == ImagePickerConst.SELECT_GROUP_ALL_STATUS) {
            refreshCameraNumber();
        } else if (msg.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE) {

            // Entering selecting mode always starts in SelectAllNot, and leaving it returns to
            // Normal. updateLocalSelectBtnStatus then rebuilds the header from that status.
            if (LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
                mLocalSelectStatus = SelectStatus.LocalSelectAllNot;
                EventHelper.post(CustomMessageConstant.MAIN_TAB_BAR_HIDE);
            } else {
                mLocalSelectStatus = SelectStatus.LocalNormal;
                EventHelper.post(CustomMessageConstant.MAIN_TAB_BAR_SHOW);
            }
            updateLocalSelectBtnStatus();
            refreshNumber();
        } else if (msg.what == ImagePickerConst.CHANGE_CAMERA_SELECT_MODE) {

            // Camera counterpart: the status is set from the selecting flag before the header and
            // count are rebuilt, because both read mCameraSelectStatus.
            if (CameraSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
                mCameraSelectStatus = SelectStatus.CameraSelectAllNot;
                EventHelper.post(CustomMessageConstant.MAIN_TAB_BAR_HIDE);
            } else {
                mCameraSelectStatus = SelectStatus.CameraNormal;
                EventHelper.post(CustomMessageConstant.MAIN_TAB_BAR_SHOW);
            }
            updateCameraSelectBtnStatus();
            refreshCameraNumber();

        } else if (msg.what == CustomMessageConstant.DELETE_CAMERA_MEDIA) {
            // The type is checked so that a DELETE_CAMERA_MEDIA message with another payload is
            // ignored.
            if (msg.obj instanceof MVMediaManagerImpl.DeleteResult) {
                MVMediaManagerImpl.DeleteResult dr = (MVMediaManagerImpl.DeleteResult) msg.obj;
                updateDeleteCameraMediaDialog(dr);
            }
        } else if (msg.what == CustomMessageConstant.OPEN_ALBUM_FROM_CAMERA_PREVIEW) {
            Log.e("Kestrel", "OPEN_ALBUM_FROM_CAMERA_PREVIEW");
            // Opening the album from the camera preview jumps straight to the camera page.
            mPager.setCurrentItem(1);
        } else if (msg.what == CustomMessageConstant.UPDATE_LOCAL_LIST_DUE_OTG_OP) {
            // An OTG operation changed the phone's files, so the local page is rebuilt from the
            // manager. A null list leaves it unchanged.
            List<MVMedia> allMedia = MVMediaManager.sharedInstance().getLocalMedias(true);
            if (allMedia != null) {
                mLocalVideoView.bindData(allMedia);
                refreshNumber();
            }
        } else if (msg.what == CustomMessageConstant.SHOW_IMPORT_DIALOG_FOR_PHONE) {
            checkPermissionBeforeImport();
        } else if (msg.what == CustomMessageConstant.FETCH_AD_AND_SAMPLE_FINISHED) {
            refreshNumber();
        } else if (msg.what == CustomMessageConstant.CLUSTER_STITCHING_COMPLETED) {
            // After a cluster stitch the local selection is cleared and the local page refreshes
            // with a null result.
            LocalVideoSelectedDataCenter.sharedInstance().clearData();
            refreshNumber();
            mLocalVideoView.refreshAfterStitch(null);
        } else if (msg.what == CustomMessageConstant.STITCHING_COMPLETED) {
            // A single stitch result is applied to every selected media on both pages whose local
            // path equals the original path, and then both views refresh.
            ExportVideoActivity.StitchResult sr = (ExportVideoActivity.StitchResult) msg.obj;

            for (MVMedia lMv : LocalVideoSelectedDataCenter.sharedInstance().getSeletedMVMedias()) {
                refreshMedia(lMv, sr);
            }

            for (MVMedia cMv : CameraSelectedDataCenter.sharedInstance().getSelectedMVMedias()) {
                refreshMedia(cMv, sr);
            }

            mLocalVideoView.refreshAfterStitch(sr);
            mCameraVideoView.refreshAfterStitch(sr);
        }
    }

    /**
     * Matches on the stored local path equalling the stitch's original path, with both non-empty.
     * It then points the media at the stitched file, sets size and downloaded size to that file's
     * length, marks it stitched and saves it.
     */
    private void refreshMedia(MVMedia media, ExportVideoActivity.StitchResult sr) {
        if (Util.isAllNotEmptyAndEquals(media.getLocalPath(), sr.oriPath)) {
            // File.length returns 0 when the stitched file does not exist, so size and downloaded
            // size would both become 0.
            long newLength = new File(sr.stitchedPath).length();
            media.setLocalPath(sr.stitchedPath);
            media.setSize(newLength);
            media.setIsStitched(true);
            media.setDownloadedSize(newLength);
            long saveResult = media.save();
            Log.e("Kestrel", String.format("refreshAfterStitch oriPath =-> %s, newPath =-> %s, saveResult =-> %s", sr.oriPath, sr.stitchedPath, saveResult));
        }
    }

    /**
     * Only active in selecting mode. Selected media still in processing are left out of the shown
     * count, and the toggle counts as select-all when the selected non-processing items plus all
     * processing items reach the list size. For example, 10 media with 2 processing and 8 others
     * selected gives 10 ≥ 10, so SelectAll. With 7 selected it gives 9, so SelectAllNot.
     */
    private void refreshCameraNumber() {
        if (mCameraSelectStatus != SelectStatus.CameraNormal) {

            List<MVMedia> allList = mCameraVideoView.getAllMediaList();
            final int totalSize = Util.getSize(allList);

            int countInProcessing = 0;
            for (MVMedia media : allList) {
                if (media.isInProcessing()) {
                    countInProcessing++;
                }
            }

            int countWithOutInProcessing = 0;
            List<MVMedia> selectList = CameraSelectedDataCenter.sharedInstance().getSelectedMVMedias();
            for (MVMedia media : selectList) {
                if (!media.isInProcessing()) {
                    countWithOutInProcessing++;
                }
            }

            if (countWithOutInProcessing == 0) {
                mTvSelectStatus.setText(R.string.click_to_select);
                mDownloadImageView.animate().alpha(0.5f).setDuration(300).start();
                mDeleteImageView.animate().alpha(0.5f).setDuration(300).start();
            } else {
                String quantityStr = getResources().getQuantityString(R.plurals.file_already_select, countWithOutInProcessing, countWithOutInProcessing);
                mTvSelectStatus.setText(quantityStr);
                mDownloadImageView.animate().alpha(1.0f).setDuration(300).start();
                mDeleteImageView.animate().alpha(1.0f).setDuration(300).start();
            }

            // With an empty camera list, totalSize is 0, so 0 ≥ 0 marks the status as
            // CameraSelectAll.
            if ((countWithOutInProcessing + countInProcessing) >= totalSize) {
                mCameraSelectStatus = SelectStatus.CameraSelectAll;
                mTvSelectAll.setSelected(true);
            } else {
                mCameraSelectStatus = SelectStatus.CameraSelectAllNot;
                mTvSelectAll.setSelected(false);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The header is rebuilt only when a page becomes selected, not during scrolling.
        refreshAfterPageSelected();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Runs only on the local page in selecting mode. Sample media still in processing are
     * subtracted from the page count before comparing. For example, 12 media with 2 processing
     * samples and 10 selected gives 10 ≥ 10, so LocalSelectAll.
     */
    public void refreshNumber() {
        if (mPager.getCurrentItem() == 0 && mLocalSelectStatus != SelectStatus.LocalNormal) {
            final int selectNum = LocalVideoSelectedDataCenter.sharedInstance().getSeletedMVMedias().size();
            if (selectNum > 0) {
                String quantityStr = getResources().getQuantityString(R.plurals.file_already_select, selectNum, selectNum);
                mTvSelectStatus.setText(quantityStr);
                mLocalDelete.animate().alpha(1.0f).setDuration(300).start();
                mIvClusterExport.animate().alpha(1.0f).setDuration(300).start();
            } else {
                mTvSelectStatus.setText(R.string.click_to_select);
                mLocalDelete.animate().alpha(0.5f).setDuration(300).start();
                mIvClusterExport.animate().alpha(0.5f).setDuration(300).start();
            }

            // Sample media come from the stored ad-and-sample history. Null entries are skipped
            // when counting those in processing.
            AdAndSampleEntity sampleData = AdAndSampleEntity.getHistoryData();
            int sampleInProcessCount = 0;
            for (MVMedia mv : sampleData.sampleMediaList) {
                if (mv != null && mv.isInProcessing()) {
                    sampleInProcessCount++;
                }
            }

            if (selectNum >= (mLocalVideoView.getMediaCount() - sampleInProcessCount)) {
                mLocalSelectStatus = SelectStatus.LocalSelectAll;
                mTvSelectAll.setSelected(true);
            } else {
                mLocalSelectStatus = SelectStatus.LocalSelectAllNot;
                mTvSelectAll.setSelected(false);
            }
        }
    }

    private boolean mIsFirst = true;

    @Override
    public void onResume() {
        super.onResume();
        // With no camera of either kind and the OTG helper off, the fragment returns to the local
        // page and marks the camera page as failed on every resume.
        if (MVCameraClient.getInstance().connectingCamera() == null && !MVCameraClient.getInstance().connectingCameraOnUDiskMode() && OTGHelper.getInstance().isOff()) {
            mPager.setCurrentItem(0);
            mIsFirst = false;
            mCameraVideoView.cameraConnectFailed();
        }

        if (!OTGHelper.getInstance().isOff()) {
            mIsFirst = false;
        }

        // Passes the resume on to the local page view so it can refresh its own content.
        mLocalVideoView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Mirrors the registrations made in initViews. The isregister check avoids unregistering a
        // subscriber the bus does not hold.
        if (EventBus.getDefault().isregister(this)) {
            EventBus.getDefault().unregister(this);
        }
        MVCameraClient.getInstance().removeStateListener(this);
        MVMediaManager.sharedInstance().removeMediaDataSourceListener(this);
        MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(this);
        OTGHelper.getInstance().removeListener(this);
        super.onDestroy();
    }


    @Override
    protected void initData() {

    }

    /**
     * Manual import first needs write access to storage. If it is granted, the user chooses
     * between a photo import and a video import.
     */
    private void checkPermissionBeforeImport() {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(mActivity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        showDialogForChoose();
                    }

                    @Override
                    public void onDenied(String permission) {
                        showHelpDialog();
                    }
                });
    }

    /**
     * Offers a button that opens this app's system details page through
     * ACTION_APPLICATION_DETAILS_SETTINGS, where storage access can be granted.
     */
    private void showHelpDialog() {
        BottomTextDialog.obtain(mActivity)
                .content(R.string.madv_helper_storage_message)
                .title(R.string.system_remider_text)
                .positive(R.string.madv_helper_setting)
                .negative(R.string.madv_helper_cancel)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Bottom chooser for a photo or video import. Either choice starts a wall activity with the
     * local page's current paths, and the picked files return to onActivityResult under
     * REQUEST_PHOTO or REQUEST_VIDEO.
     */
    private void showDialogForChoose() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.photo_video_dialog, null);
        dialog.setContentView(contentView);
        ViewGroup.LayoutParams cursorParams = contentView.getLayoutParams();
        // The content view is stretched to the full display width in pixels.
        cursorParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(cursorParams);
        dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        dialog.show();
        TextView photo = (TextView) dialog.findViewById(R.id.choice_photo);
        TextView video = (TextView) dialog.findViewById(R.id.choice_video);
        TextView cancel = (TextView) dialog.findViewById(R.id.choice_cancel);
        View bg = dialog.findViewById(R.id.choice_bg);
        //背景点击监听
        bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //照片点击监听
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LocalPhotoWallActivity.startActivity(FragmentGallery.this, REQUEST_PHOTO,
                        mLocalVideoView.getAllMediaLocalPathList());
            }
        });
        //视频点击监听
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LocalVideoWallActivity.startActivity(FragmentGallery.this, REQUEST_VIDEO,
                        mLocalVideoView.getAllMediaLocalPathList());
            }
        });
        //取消点击监听
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards results to PermissionsManager, which calls the pending PermissionsResultAction
        // callbacks. Without this forwarding those callbacks would not fire.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a non-null "data" extra starts an import. The extra is treated as an
        // ArrayList of MediaFile.
        if (resultCode == Activity.RESULT_OK) {
            final boolean isVideo = requestCode == REQUEST_VIDEO;
            Serializable extra = data.getSerializableExtra("data");
            if (extra != null) {
                final ArrayList<MediaFile> mediaFiles = (ArrayList<MediaFile>) extra;
                // An already visible import dialog is reused instead of stacking a second one.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new MyProgressDialog(mActivity, getString(R.string.please_wait));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                    @Override
                    public void execute() {
                        // Creates the app files directory if it is missing. mkdir makes only that
                        // last directory level.
                        String path = AppStorageManager.getFilesDirectory();
                        File file = new File(path);
                        if (!file.exists()) {
                            file.mkdir();
                        }

                        for (int i = 0; i < mediaFiles.size(); i++) {
                            MediaFile mediaFile = mediaFiles.get(i);
                            String filePath = mediaFile.mediaPath;
                            File srcFile = new File(filePath);
                            if (srcFile.exists()) {
                                // The source path itself is passed to importMedia as the
                                // destination path, together with the media date and the
                                // photo-or-video flag.
                                String destFilePath = filePath;
                                MVMediaManager.sharedInstance().importMedia(destFilePath, mediaFile.mediaDate, isVideo, true, false);
                            } else {
                                // Each missing source file posts message 1, so N missing files
                                // give N toasts, and the loop continues with the rest.
                                handler.sendEmptyMessage(1);
                            }
                        }

                        // Message 0 is posted once after the whole loop and closes the import
                        // dialog.
                        handler.sendEmptyMessage(0);
                    }
                });
            }
        }
    }

    MyProgressDialog progressDialog;

    /**
     * Bound to the main looper so the background import can show toasts and dismiss the dialog on
     * the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressDialog.dismiss();
                    break;
                case 1:
                    ToastUtil.toastShow(R.string.file_not_exist);
                    break;
            }
        }
    };

    /**
     * Returns true only when back left selecting mode on the current page, and false otherwise.
     * Local cancel redraws the count itself, while camera cancel relies on the
     * CHANGE_CAMERA_SELECT_MODE handler.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (mPager.getCurrentItem() == 1 && CameraSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
            CameraSelectedDataCenter.sharedInstance().reset();
            EventHelper.post(ImagePickerConst.CHANGE_CAMERA_SELECT_MODE);
            handled = true;
        } else if (mPager.getCurrentItem() == 0 && LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
            LocalVideoSelectedDataCenter.sharedInstance().reset();
            refreshNumber();
            EventHelper.post(ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE);
            handled = true;
        }
        return handled;
    }

    private MyProgressDialog mImportProgressDialog;

    @Override
    public void onImportBegin() {
        // Opens the progress dialog at 0% unless one already exists, so repeated begin calls do
        // not stack dialogs.
        if (mImportProgressDialog == null) {
            String message = getString(R.string.import_wait_message) + "0%";
            mImportProgressDialog = new MyProgressDialog(mActivity, message);
            mImportProgressDialog.setCancelable(false);
            mImportProgressDialog.show();
        }
    }

    @Override
    public void onImportProgress(int progress) {
        if (mImportProgressDialog != null && mImportProgressDialog.isShowing()) {
            // The percentage is appended to the wait message. For example, progress 45 shows the
            // message followed by "45%".
            String message = getString(R.string.import_wait_message) + progress + "%";
            mImportProgressDialog.setDialogText(message);
        }
    }

    @Override
    public void onImportEnd() {
        if (mImportProgressDialog != null && mImportProgressDialog.isShowing()) {
            mImportProgressDialog.dismiss();
            mImportProgressDialog = null;
        }

        // The import flag is stored even if the dialog was not showing, which stops
        // didLocalMediasReloaded from requesting the automatic import again.
        SystemInfo.setImportLocalMedias(mActivity, true);
    }

    @Override
    public void onChanged(View view) {
        // Both page views report data changes here through setOnDataChangeListener. Only the
        // header of the view that changed is rebuilt.
        if (view == mCameraVideoView) {
            updateCameraSelectBtnStatus();
        } else if (view == mLocalVideoView) {
            updateLocalSelectBtnStatus();
        }
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onError(String dirRetrieveError) {

    }

    @Override
    public void onDocked(OTGDevice device) {
        // Docking a U disk is handled like a camera disconnect for this page: selecting mode is
        // left, the download guide closes, the OTG button updates and the camera page shows its
        // failed state.
        if (CameraSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
            CameraSelectedDataCenter.sharedInstance().reset();
            EventHelper.post(ImagePickerConst.CHANGE_CAMERA_SELECT_MODE);
        }

        MyDialog.dismiss(mFirstDownloadGuideDialog);

        updateOtgBtnStatus();
        mCameraVideoView.cameraConnectFailed();
        CameraSelectedDataCenter.sharedInstance().reset();
    }

    @Override
    public void onNoSDCard() {

    }

    @Override
    public void onFetchCapacity(OTGDevice device) {

    }

    @Override
    public void onDataPrepared(OTGDevice device) {

    }

    @Override
    public void onOff() {
        // Undocking only changes the OTG button's visibility. The camera page state is left as it
        // is.
        updateOtgBtnStatus();
    }

    @Override
    public void onDelete(MVMedia media, boolean success) {

    }
}
