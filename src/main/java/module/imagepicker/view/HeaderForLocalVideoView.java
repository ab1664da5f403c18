/*
 * Builds the header above the local video list: an ad banner, sample videos laid out three per
 * row, a select-all-samples button and an import entry. Cached data from
 * AdAndSampleEntity.getHistoryData() is shown first. A background call to Api.getAdAndSample()
 * runs through RetryAssistant, and a successful result replaces the cached data on the UI thread
 * through setUpData. Sample selection uses the shared LocalVideoSelectedDataCenter: clicks change
 * it and post LOCAL_VIDEO_SELECTED. onEventMainThread refreshes the button on selection messages
 * and drops samples reported as deleted. The ILifeCycle methods start and stop banner auto-scroll,
 * and onDestroy unregisters from EventHelper.
 */
package module.imagepicker.view;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.api.Api;
import foundation.fds.HttpResult;
import foundation.fds.ObjWrapper;
import foundation.fds.RetryAssistant;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import module.CustomMessageConstant;
import module.imagepicker.ImagePickerConst;
import module.imagepicker.utils.LocalVideoSelectedDataCenter;
import module.imagepicker.utils.ScreenUtils;
import module.model.BackgroundTaskHelper;
import module.protocol.AdAndSampleEntity;
import module.protocol.TopAd;

import uikit.component.BannerView;
import uikit.component.EventHelper;
import uikit.component.SPHelper;
import uikit.component.Util;
import uikit.component.base.BaseDummyView;
import uikit.component.base.BasePagerAdapter;
import uikit.component.base.ILifeCycle;

/**
 * to load Ad and sample data
 */
public class HeaderForLocalVideoView extends BaseDummyView<LinearLayout> implements ILifeCycle{

    //views ::
    private BannerView mBannerView;
    private LinearLayout mLlSampleWrapper;
    private View mTvSampleTitle;
    private View mTvSelectAllSample;
    private View mRlSampleTitleWrapper;
    private View mTvNoContentHint;
    private View mTvImport;

    /**
     * Samples per row; used for the row count, the cell index and the list's starting capacity.
     */
    private final int SAMPLE_COLUMN = 3;

    /**
     * The last entity passed to setUpData; it stays null until cached or fetched data arrive.
     */
    private AdAndSampleEntity mHeaderData;
    /**
     * Created once in fetchAdData and then only refilled or trimmed, so getSampleMediaList hands
     * out the live list.
     */
    private List<MVMedia> mSampleMediaList;

    public HeaderForLocalVideoView(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        mBannerView     = (BannerView)  getViewById(R.id.ad_banner);
        mLlSampleWrapper = (LinearLayout) getViewById(R.id.ll_samples_wrapper);
        mTvSampleTitle = getViewById(R.id.tv_samples);
        // The select-all and import views are passed this as their click target, which routes
        // their taps to onClick.
        mTvSelectAllSample = getViewById(R.id.tv_select_all_sample,this);
        mRlSampleTitleWrapper = getViewById(R.id.rl_sample_title_wrapper);
        mTvNoContentHint = getViewById(R.id.tv_no_content_in_phone);
        mTvImport       = getViewById(R.id.tv_import_in_header,this);
        fetchAdData();
        EventHelper.register(this);
    }

    private void fetchAdData() {

        // The list must exist before setUpData, because setUpSample and refreshSampleSection read
        // it; the capacity is only a starting size.
        mSampleMediaList = new ArrayList<>(SAMPLE_COLUMN);
        AdAndSampleEntity historyData = AdAndSampleEntity.getHistoryData();
        // Shows cached data at once so the header is filled while the request runs; a null cache
        // leaves the header as it is.
        setUpData(historyData);

        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<HttpResult>() {
            @Override
            public HttpResult run() {
                final ObjWrapper<HttpResult> objWrapper = new ObjWrapper<>();
                // Each attempt is stored in objWrapper because the Operation can only return a
                // boolean; the value returned is the last attempt's result, which may not be ok.
                RetryAssistant.dealWithRetry(new RetryAssistant.Operation() {
                    @Override
                    public boolean call() {
                        objWrapper.obj = Api.getInstance().getAdAndSample();
                        return objWrapper.obj.isOk();
                    }
                }, 3);
                return objWrapper.obj;
            }
        }, new BackgroundTaskHelper.CallbackAdapter<HttpResult>(){
            @Override
            public void onUICall(HttpResult httpResult) {
                // A result that is not ok leaves the cached data on screen.
                if(httpResult.isOk()){
                    setUpData((AdAndSampleEntity)httpResult.obj);
                }
            }
        });
    }

    public void onEventMainThread(final Object obj) {
        if (obj instanceof Message) {
            Message msg = (Message) obj;
            switch (msg.what) {
                case CustomMessageConstant.DELETE_SAMPLE_MEDIA:
                    MVMedia media = (MVMedia) msg.obj;
                    // Removes each sample matching the deleted media through the iterator, which
                    // avoids a ConcurrentModificationException, and adds its remote path to the
                    // "deleted_sample_url" set. The rows are rebuilt only if something was
                    // removed.
                    boolean needRefresh = false;
                    Iterator<MVMedia> iterator = mSampleMediaList.iterator();
                    while (iterator.hasNext()){
                        MVMedia sampleMedia = iterator.next();
                        if(sampleMedia != null && sampleMedia.isEqualRemoteMedia(media)){
                            iterator.remove();
                            needRefresh = true;
                            SPHelper.obtain(mContext, "deleted_sample_url").addToSet(media.getRemotePath());
                        }
                    }
                    if (needRefresh) {
                        refreshSampleSection();
                    }
                    break;
                // All four selection messages only re-evaluate the button's visibility and state.
                case ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE:
                case ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_ALL:
                case ImagePickerConst.LOCAL_VIDEO_SELECTED:
                case ImagePickerConst.CHANGE_LOCAL_VIDEO_UNSELECT_ALL:
                    refreshSelectAllSampleStatus();
                    break;
            }
        }
    }

    private void refreshSelectAllSampleStatus() {
        if (LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
            mTvSelectAllSample.setVisibility(View.VISIBLE);
            refreshSelectAllTextStatus(isAllSampleSelected());
        } else {
            mTvSelectAllSample.setVisibility(View.GONE);
        }
    }

    /**
     * Samples in processing count as selected, and an empty list returns true; e.g. [selected, in
     * processing, idle unselected] gives false at the third.
     */
    private boolean isAllSampleSelected() {
        boolean allSelected = true;
        for (MVMedia m : mSampleMediaList) {
            if (!LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(m)) {
                if(!m.isInProcessing()) {
                    allSelected = false;
                    break;
                }
            }
        }
        return allSelected;
    }

    protected void refreshSelectAllTextStatus(boolean isSelected) {
        mTvSelectAllSample.setSelected(isSelected);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_select_all_sample:
                if (LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
                    // The state is read once before the loop, so the loop does one thing for all
                    // samples. If all are selected, each selected sample is removed. Otherwise
                    // each unselected sample not in processing is added, and the selected ones are
                    // left alone.
                    boolean isSectionAllSelect = isAllSampleSelected();
                    Log.e("SampleSelect","isSectionAllSelect =-> " + isSectionAllSelect);
                    for (MVMedia m : mSampleMediaList) {
                        if (LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(m)) {
                            if (isSectionAllSelect) {
                                LocalVideoSelectedDataCenter.sharedInstance().removeMedia(m);
                            }
                        } else {
                            if(!m.isInProcessing()) {
                                if (!isSectionAllSelect) {
                                    LocalVideoSelectedDataCenter.sharedInstance().addMedia(m);
                                }
                            }
                        }
                    }
                    // Shows the opposite of the state before the click without checking again.
                    refreshSelectAllTextStatus(!isSectionAllSelect);
                    EventHelper.post(ImagePickerConst.LOCAL_VIDEO_SELECTED);
                }
                break;
            case R.id.tv_import_in_header:
                EventHelper.post(CustomMessageConstant.SHOW_IMPORT_DIALOG_FOR_PHONE);
                break;
        }
    }

    /**
     * The hint and the import button are shown or hidden together.
     */
    public void setImportEnabled(boolean importEnabled) {
        mTvNoContentHint.setVisibility(importEnabled ? View.VISIBLE : View.GONE);
        mTvImport.setVisibility(importEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * A null entity is ignored. Otherwise the header is shown, ads and samples are rebuilt, and
     * FETCH_AD_AND_SAMPLE_FINISHED is posted, which can happen twice: once for the cache and once
     * for the network.
     */
    private void setUpData(AdAndSampleEntity entity) {
        if (entity != null) {
            mRootView.setVisibility(View.VISIBLE);
            mHeaderData = entity;
            setUpAd(entity.adList);
            setUpSample(entity.sampleMediaList);
            EventHelper.post(CustomMessageConstant.FETCH_AD_AND_SAMPLE_FINISHED);
        }
    }

    public AdAndSampleEntity getHeaderData() {
        return mHeaderData;
    }

    public List<MVMedia> getSampleMediaList() {
        return mSampleMediaList;
    }

    /**
     * Builds one SimpleDraweeView per ad from its thumbUrl and a fresh pager adapter; with no ads
     * the banner is hidden and its adapter is left unchanged.
     */
    private void setUpAd(List<TopAd> adList) {
        int N = Util.getSize(adList);
        mBannerView.setVisibility(N > 0 ? View.VISIBLE : View.GONE);
        if(N > 0) {
            List<BasePagerAdapter.Entity> entityList = new ArrayList<>(N);
            for (int i = 0; i < N; i++) {
                TopAd ad = adList.get(i);
                SimpleDraweeView sdv = new SimpleDraweeView(mContext);
                sdv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                sdv.setImageURI(ad.thumbUrl);
                entityList.add(new BasePagerAdapter.Entity(sdv));
            }
            mBannerView.setAdapter(new BasePagerAdapter(entityList));
        }
    }

    /**
     * A null or empty list keeps the current samples; only a non-empty list replaces them and is
     * passed to MVMediaManager. The rows are rebuilt either way.
     */
    private void setUpSample(List<MVMedia> mediaList) {
        int N = Util.getSize(mediaList);
        if (N > 0) {
            mSampleMediaList.clear();
            mSampleMediaList.addAll(mediaList);
            MVMediaManager.sharedInstance().addSampleMedias(mediaList);
        }
        refreshSampleSection();
    }

    private void refreshSampleSection() {
        mLlSampleWrapper.removeAllViews();
        int totalSize = Util.getSize(mSampleMediaList);
        mLlSampleWrapper.setVisibility(totalSize > 0 ? View.VISIBLE : View.GONE);
        mRlSampleTitleWrapper.setVisibility(totalSize > 0 ? View.VISIBLE : View.GONE);
        // Ceiling of total over three: 7 samples give 2 + 1 = 3 rows, and the last row shows one
        // cell and hides two.
        int rows = totalSize / SAMPLE_COLUMN + (totalSize % SAMPLE_COLUMN == 0 ? 0 : 1);
        for (int r = 0; r < rows; r++) {
            // Inflated without a parent, so layout params are set here; rows after the first get a
            // 3dp top gap.
            ViewGroup viewRow = (ViewGroup) mInflater.inflate(R.layout.view_sample_row, null, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (r > 0) {
                lp.topMargin = ScreenUtils.dp2px(3.0F);
            }
            mLlSampleWrapper.addView(viewRow, lp);
            for (int c = 0; c < SAMPLE_COLUMN; c++) {
                int realPos = r * SAMPLE_COLUMN + c;
                // Expects each row layout to hold at least SAMPLE_COLUMN SampleMediaItemView
                // children in order.
                SampleMediaItemView sampleView = (SampleMediaItemView) viewRow.getChildAt(c);
                if (realPos < totalSize) {
                    sampleView.setVisibility(View.VISIBLE);
                    sampleView.binddata(mSampleMediaList.get(realPos));
                } else {
                    // INVISIBLE rather than GONE keeps the empty cells' space, so a short last row
                    // lines up with full rows.
                    sampleView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.header_local_video_view;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onResume() {
        // The null check covers lifecycle calls that arrive before initViews has found the banner.
        if(mBannerView != null){
            mBannerView.enableAutoScroll(true);
        }
    }

    @Override
    public void onPause() {
        if(mBannerView != null){
            mBannerView.enableAutoScroll(false);
        }
    }

    @Override
    public void onDestroy() {
        EventHelper.unRegister(this);
        mBannerView.onDestroy();
    }
}
