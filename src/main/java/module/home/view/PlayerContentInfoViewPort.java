/*
 * Fills a panel of name and value rows that describe a photo or video. The data comes either from
 * a local file or from a FEED, which also supplies a title, a description and tag chips. Both
 * paths build a list of Attr, hand it to setAttribute to inflate one row per entry, and then call
 * refreshAddress, which may later rewrite the position row in place through the views stored in
 * its Attr. initViews, run from onFinishInflate, must have set the inflater and the row container
 * before either setter is called.
 */
package module.home.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.zenrinex.exiv2.EXIFDataBundle;
import com.zenrinex.madv.R;

import foundation.activeandroid.util.Log;
import foundation.helper.ImageUtil;
import foundation.helper.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import module.home.location.LocationHelper;
import module.imagepicker.utils.ScreenUtils;
import module.mediaeditor.utils.VideoUtil;
import module.model.BackgroundTaskHelper;
import module.protocol.FEED;
import module.protocol.VideoInfo;

import uikit.component.Util;
import uikit.component.anim.AnimUtil;

public class PlayerContentInfoViewPort extends LinearLayout {

    /**
     * Set lazily by ensureDiscoveryViews; only the feed path uses these four views.
     */
    private View mLlDiscoverySectionContainer;
    private TextView mTvTitle;
    private TextView mTvDesc;
    private HotSearchFlowView mHsfTag;
    private FEED mFeed;
    // LocationHelper holds its listener weakly; the panel keeps the pending one alive.
    private LocationHelper.OnFetchLocationListener mFetchLocationListener;
    protected LayoutInflater mInflater;
    protected LinearLayout mLlItemContainer;
    protected View mRootView;
    /**
     * Package-visible, so the landscape subclass can replace it with its own animation type.
     */
    AnimUtil mAnimUtil;

    public PlayerContentInfoViewPort(Context context) {
        super(context);
    }

    public PlayerContentInfoViewPort(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerContentInfoViewPort(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor no views are looked up, and the fields stay null.
        if (!isInEditMode()) {
            initViews();
        }
    }

    protected void initViews() {
        mInflater = LayoutInflater.from(getContext());

        mRootView = findViewById(R.id.ll_content_info_root);

        mLlItemContainer = (LinearLayout) findViewById(R.id.ll_content_info_item_container);

        // The root height is half of the screen height.
        int h = ScreenUtils.getScreenHScale(0.5f);
        Util.ensureViewH(mRootView, h);
        Log.e("Sam@PlayerContentInfoViewPort", "initViews finished");

        mAnimUtil = AnimUtil.obtain(this).type(0);

        // The close button hides the panel through whatever animation helper mAnimUtil holds at
        // click time, so a subclass that replaces it changes how the panel closes.
        findViewById(R.id.iv_close_content_info).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnimUtil.hide();
            }
        });
    }

    /**
     * The container field doubles as the marker that all four lookups are done.
     */
    private void ensureDiscoveryViews(){
        if(mLlDiscoverySectionContainer == null){
            mLlDiscoverySectionContainer = findViewById(R.id.ll_content_info_discovery_content);
            mTvTitle = (TextView)findViewById(R.id.tv_content_info_title);
            mTvDesc = (TextView)findViewById(R.id.tv_content_info_desc);
            mHsfTag = (HotSearchFlowView)findViewById(R.id.hsf_content_info_tag);
        }
    }

    /**
     * Any type other than 0 or 1 leaves the panel unchanged.
     */
    public void setLocalFilePath(final int type, final String localPath){

        // 0: photo, 1: video
        if(type == 0) {
            // EXIF is read on the calling thread, unlike in the video path below.
            EXIFDataBundle exif = new EXIFDataBundle(localPath);
            List<Attr> attrList = new ArrayList<>(8);
            attrList.add(new Attr(R.string.eq_model, exif.getDeviceModel()));
            String time = TimeUtil.formatExifDateTime(exif.getDateTime());
            attrList.add(new Attr(R.string.date, time));
            // The position row starts empty and hidden; refreshAddress fills it later when
            // coordinates exist.
            Attr attrLocation = new Attr(R.string.position, "");
            attrList.add(attrLocation);

            int[] wh = ImageUtil.getBitmapWH(localPath);
            // The resolution row is added only when both sizes are positive. For example, 4000 and
            // 2000 give "4000x2000", while any 0 skips the row.
            if (wh[0] > 0 && wh[1] > 0) {
                String resolution = String.format("%sx%s", wh[0], wh[1]);
                attrList.add(new Attr(R.string.resolution, resolution));
            }
            attrList.add(new Attr(R.string.file_size, Util.formatFileSize(localPath)));
            // Shutter speed is added only when present, with an "s" suffix. Exposure compensation
            // and ISO are always added, and setAttribute hides any row whose value ends up empty.
            if (Util.isNotEmpty(exif.getExposureTime())) {
                attrList.add(new Attr(R.string.shutter_speed, exif.getExposureTime() + "s"));
            }
            attrList.add(new Attr(R.string.exposure_compensation, exif.getExposureBiasValue()));
            attrList.add(new Attr(R.string.iso, "" + exif.getISOSpeed()));
            setAttribute(attrList);
            refreshAddress(attrLocation, exif.getLongitude(), exif.getLatitude());
        } else if (type == 1) {
            // Video metadata is read off the UI thread through BackgroundTaskHelper, and the rows
            // are built in the callback; a null result leaves the previous rows as they were.
            BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<VideoInfo>() {
                @Override
                public VideoInfo run() {
                    return VideoUtil.getVideoInfo(localPath);
                }
            }, new BackgroundTaskHelper.CallbackAdapter<VideoInfo>() {
                @Override
                public void onUICall(VideoInfo info) {
                    if (info != null) {
                        List<Attr> attrList = new ArrayList<>(5);
                        attrList.add(new Attr(R.string.eq_model, info.deviceModel));
                        attrList.add(new Attr(R.string.date, TimeUtil.formatVideoCreateTime(info.createTime)));
                        String location = "";
                        Attr attrLocation = new Attr(R.string.position, location);
                        attrList.add(attrLocation);
                        int[] wh = {info.w, info.h};
                        if (wh[0] > 0 && wh[1] > 0) {
                            String resolution = String.format("%sx%s", wh[0], wh[1]);
                            attrList.add(new Attr(R.string.resolution, resolution));
                        }
                        attrList.add(new Attr(R.string.file_size, Util.formatFileSize(localPath)));
                        setAttribute(attrList);
                        refreshAddress(attrLocation, info.longitude, info.latitude);
                    }
                }
            });
        }

    }

    private void refreshAddress(final Attr attrAddress, double longitude, double latitude){
        // NaN coordinates count as 0, and both at 0 means no location: nothing is fetched and the
        // position row keeps its value. For example, latitude 31.2 with longitude 121.5 passes the
        // check.
        if (Double.isNaN(longitude)) {
            longitude = 0;
        }
        if (Double.isNaN(latitude)) {
            latitude = 0;
        }
        boolean locationDataOK = longitude != 0 || latitude != 0;
        if (locationDataOK) {
            // Coordinates are written only into an empty value, so a position text from a feed is
            // kept. For the example above, the row first shows "31.200000,121.500000", latitude
            // first.
            if(Util.isEmpty(attrAddress.value)) {
                attrAddress.refreshValue(String.format("%.6f,%.6f", latitude, longitude));
            }
            // The listener is also stored in the field, replacing any earlier one. A non-empty
            // address later replaces the row's value, while an empty one keeps what is shown.
            LocationHelper.getInstance().fetchLocation(latitude, longitude, mFetchLocationListener = new LocationHelper.OnFetchLocationListener() {
                @Override
                public void onFetch(LatLonPoint point, String address) {
                    if (Util.isNotEmpty(address)) {
                        attrAddress.refreshValue(address);
                    }
                }
            });
        }
    }

    public void setFeed(FEED feed) {
        mFeed = feed;
        refreshViews();
    }

    private void refreshViews(){
        ensureDiscoveryViews();
        // Made visible here; the local-file path never touches this section.
        mLlDiscoverySectionContainer.setVisibility(View.VISIBLE);
        // mFeed must be non-null, because its fields are read directly.
        mTvTitle.setText(mFeed.title);
        mTvDesc.setText(mFeed.description);

        List<String> tagList = mFeed.keywords;
        int N = Util.getSize(tagList);
        // Attribute rows are rebuilt for every feed. Tags of the previous feed are removed from
        // mHsfTag before the new ones are added.
        mHsfTag.removeAllViews();
        if(N > 0){
            // One zero-margin LayoutParams object is shared by all tag views.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, 0);
            for(int i = 0; i < N; i++){
                View view = mInflater.inflate(R.layout.tag_child_in_player, null, false);
                TextView tag = (TextView)view.findViewById(R.id.tag_text);
                String tagStr = tagList.get(i);
                // Empty tags are skipped, so their inflated view is dropped.
                if(Util.isNotEmpty(tagStr)){
                    tag.setText(tagStr);
                    mHsfTag.addView(view, lp);
                }
            }
        }
            List<Attr> attrList = new ArrayList<>();
            attrList.add(new Attr(R.string.eq_model, mFeed.equipment));
            attrList.add(new Attr(R.string.date, mFeed.shootDate));
            Attr attrAddress = new Attr(R.string.position, mFeed.position);
            attrList.add(attrAddress);
            // Feed type 0 also gets the shutter, exposure and ISO rows; other types show only
            // model, date and position.
            if (mFeed.type == 0) {
                if (Util.isNotEmpty(mFeed.shutterSpeed)) {
                    attrList.add(new Attr(R.string.shutter_speed, mFeed.shutterSpeed + "s"));
                }
                attrList.add(new Attr(R.string.exposure_compensation, mFeed.exposureCompensate));
                attrList.add(new Attr(R.string.iso, mFeed.iso));
            }
            setAttribute(attrList);
            // The feed's own position text, if any, stays in the row. Coordinates fill the row
            // only when it is empty, and a resolved address can still replace it.
            refreshAddress(attrAddress, mFeed.longitude, mFeed.latitude);
    }

    /**
     * Subclasses supply another row layout here, and it must contain tv_media_attr_name and
     * tv_media_attr_value.
     */
    protected View inflateItemView() {
        return mInflater.inflate(R.layout.item_media_attr, null, false);
    }

    private void setAttribute(List<Attr> attrList){
        // Old rows are removed first, so each call shows exactly the given list.
        mLlItemContainer.removeAllViews();
        for(Attr pair : attrList){
            View itemView = inflateItemView();
            TextView tvName = (TextView)itemView.findViewById(R.id.tv_media_attr_name);
            TextView tvVal = (TextView)itemView.findViewById(R.id.tv_media_attr_value);
            // Binding the row views to the Attr is what lets refreshValue update the row after
            // this method returns; calling refreshValue before this binding would reach null
            // views.
            pair.tvValue = tvVal;
            pair.itemView = itemView;
            // Rows missing either the name or the value are hidden with GONE.
            itemView.setVisibility(Util.isAllNotEmpty(pair.name, pair.value) ? View.VISIBLE : View.GONE);
            tvName.setText(pair.name);
            tvVal.setText(pair.value);
            mLlItemContainer.addView(itemView);
        }
    }

    /**
     * Holds one row: the label resolved from a string resource at construction, its current value,
     * and the views it is bound to once shown.
     */
    private class Attr {
        String name;
        String value;
        TextView tvValue;
        View itemView;

        private void refreshValue(String value){
            this.value = value;
            tvValue.setText(value);
            itemView.setVisibility(Util.isAllNotEmpty(name, value) ? View.VISIBLE : View.GONE);
        }

        private Attr(int nameRes, String value) {
            this.name = Util.getString(nameRes);
            this.value = value;
        }
    }
}
