/*
 * Shows local videos in a ListView grouped into one section per calendar day, newest day first,
 * below a header view that carries ads and sample media. bindData copies the given list into
 * mAllMediaList, rebuilds mAllMediaPathList and the sections through resortMediaList, hands the
 * sections to the adapter, then picks either the list or the no-data view. Selection lives in the
 * shared LocalVideoSelectedDataCenter singleton: selectAll and unSelectAll change it and post
 * events, which onEvent receives while the view is attached and uses to redraw rows. onResume
 * drops media whose files are no longer valid and rebinds on a later pass of the message loop.
 * initViews runs from onFinishInflate, so the layout must supply camera_video and no_local before
 * anything else is called.
 */
package module.imagepicker.view;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import module.CustomMessageConstant;
import module.home.activity.ExportVideoActivity;
import module.imagepicker.ImagePickerConst;
import module.imagepicker.adapter.LocalVideoViewAdapter;
import module.imagepicker.model.MediaSection;
import module.imagepicker.utils.LocalVideoSelectedDataCenter;
import module.imagepicker.utils.ScreenUtils;
import module.protocol.AdAndSampleEntity;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.Util;
import uikit.component.scroll.ScrollMonitor;

/**
 * 显示本地视频
 *
 */
public class LocalVideoView extends LinearLayout {
    /**
     * Flat copy of the last bound list, used for selection, deletion and stitch updates; the
     * adapter's sections hold these same MVMedia objects, not copies.
     */
    protected List<MVMedia> mAllMediaList = new ArrayList();
    /**
     * Paths of bound media whose files pass Util.isValidFile, filled only inside resortMediaList
     * and cleared by bindData; the getter hands out this live list.
     */
    private ArrayList<String> mAllMediaPathList = new ArrayList();
    /**
     * Pattern comes from a string resource and is read once, so section titles follow the
     * resource's format.
     */
    protected final SimpleDateFormat mDateFormat;
    /**
     * Created in initViews and null until inflation finishes; refreshVisibility checks for null,
     * but getMediaCount and selectAll do not.
     */
    private HeaderForLocalVideoView mHeader;
    /**
     * Called at the end of every bindData, including binds that leave the list empty.
     */
    private OnDataChangedListener mOnDataChangedListener;

    public interface OnDataChangedListener {
        void onChanged(View view);
    }

    protected ListView mCameraVideoList;
    protected View mNoDataView;
    protected LocalVideoViewAdapter mAdapter;

    public LocalVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocalVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        String datePattern = context.getString(R.string.date_format_text_2);
        this.mDateFormat = new SimpleDateFormat(datePattern);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onEvent only receives events between this call and the unRegister in
        // onDetachedFromWindow.
        EventHelper.register(this);
        // The header's FETCH_AD_AND_SAMPLE_FINISHED may have come before this view was attached and
        // registered.
        this.refreshVisibility();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventHelper.unRegister(this);
        if (this.mHeader != null)
            this.mHeader.onDestroy();
    }

    protected void decorWithHeaderAndFooter() {
        // Width -2 is WRAP_CONTENT; the 45dp blank header and 63dp blank footer pad the list, and
        // this blank header is added before mHeader's view so it sits above it.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(-2, ScreenUtils.dp2px(45.0F));
        View header = new View(this.getContext());
        header.setLayoutParams(lp);
        this.mCameraVideoList.addHeaderView(header);
        View footer = new View(this.getContext());
        AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(-2, ScreenUtils.dp2px(63.0F));
        footer.setLayoutParams(lp1);
        this.mCameraVideoList.addFooterView(footer);
    }

    protected void initViews() {
        this.mCameraVideoList = ((ListView) this.findViewById(R.id.camera_video));

        this.mNoDataView = this.findViewById(R.id.no_local);
        Context context = this.getContext();
        this.mAdapter = new LocalVideoViewAdapter(context);
        // Headers and footer are added before setAdapter below, the order older ListView versions
        // require.
        this.decorWithHeaderAndFooter();

        this.mHeader = new HeaderForLocalVideoView(context);
        // The header is tied to the activity lifecycle only when the host is a BaseActivity;
        // otherwise only detach calls its onDestroy.
        if (context instanceof BaseActivity) {
            BaseActivity host = (BaseActivity) context;
            host.addLifeCycleComponent(this.mHeader);
        }

        ListView listView = this.mCameraVideoList;
        listView.addHeaderView(this.mHeader.getRootView());

        this.mCameraVideoList.setAdapter(this.mAdapter);
        ScrollMonitor sm = new ScrollMonitor();
        sm.monitor(this.mCameraVideoList, this.mAdapter);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.initViews();
    }

    public void bindData(List<MVMedia> mediaList) {
        this.mAllMediaList.clear();
        this.mAllMediaPathList.clear();
        List sectionList = null;
        // A null or empty list leaves sectionList null, which clearAndAddData receives as-is, and
        // the no-data view can then appear.
        int N = Util.getSize(mediaList);
        if (N > 0) {
            this.mAllMediaList.addAll(mediaList);
            sectionList = this.resortMediaList(mediaList);
        }
        this.mAdapter.clearAndAddData(sectionList);
        this.refreshVisibility();
        if (this.mOnDataChangedListener != null) {
            this.mOnDataChangedListener.onChanged(this);
        }
    }

    private void refreshVisibility() {
        // The list is shown when the header has any ad or sample entries, or when the adapter has
        // items; for example zero adapter items and a header with no data shows the no-data view.
        boolean showListView = false;
        if (this.mHeader != null) {
            // Import is enabled only while the adapter holds no items.
            this.mHeader.setImportEnabled(this.mAdapter.getCount() <= 0);
            AdAndSampleEntity headerData = this.mHeader.getHeaderData();
            if (headerData == null || (!Util.isNotEmpty(headerData.adList) && !Util.isNotEmpty(headerData.sampleMediaList))) {
                showListView = false;
            } else {
                showListView = true;
            }
        }

        // Combines the header result with the adapter count, so a non-empty adapter always shows
        // the list even when mHeader is null.
        if (!showListView && this.mAdapter.getCount() <= 0) {
            showListView = false;
        } else {
            showListView = true;
        }

        this.mCameraVideoList.setVisibility(showListView ? View.VISIBLE : View.GONE);
        this.mNoDataView.setVisibility(!showListView ? View.VISIBLE : View.GONE);
    }

    private void deleteAndRefresh(List<MVMedia> pendingDeleteList) {
        // Nothing happens for an empty list, so onResume with all files present causes no rebind.
        if (Util.isNotEmpty(pendingDeleteList)) {
            Iterator iterator = this.mAllMediaList.iterator();
            MVMedia media;

            loop:
            while (true) {
                // Skips null entries in mAllMediaList; a non-null entry is removed, and
                // deselected, when any pending entry has an equal local path.
                do {
                    if (!iterator.hasNext()) {
                        break loop;
                    }

                    media = (MVMedia) iterator.next();
                } while (media == null);

                Iterator iterator2 = pendingDeleteList.iterator();

                while (iterator2.hasNext()) {
                    MVMedia pMedia = (MVMedia) iterator2.next();
                    if (pMedia.getLocalPath().equals(media.getLocalPath())) {
                        LocalVideoSelectedDataCenter.sharedInstance().removeMedia(media);
                        iterator.remove();
                        break;
                    }
                }
            }

            MVMediaManager.sharedInstance().deleteLocalMedias(pendingDeleteList);
            // A copy is needed because bindData clears mAllMediaList before adding the passed
            // list; passing mAllMediaList itself would empty it.
            final List dest = new ArrayList<>(this.mAllMediaList.size());
            dest.addAll(this.mAllMediaList);
            EventHelper.post(ImagePickerConst.DELETE_LOCAL_MEDIA);

            // The rebind is posted, so it runs after the current message, following the
            // DELETE_LOCAL_MEDIA post.
            this.post(new Runnable() {
                public void run() {
                    LocalVideoView.this.bindData(dest);
                }
            });

        }
    }

    public void onResume() {
        List<MVMedia> pendingDeleteList = new ArrayList(1);

        for (MVMedia media : this.mAllMediaList) {
            // A media goes to the delete list when it is null or its local path is not a valid
            // file.
            if (media != null && !Util.isNotValidFile(media.getLocalPath())) {
                continue;
            }
            pendingDeleteList.add(media);
        }
        this.deleteAndRefresh(pendingDeleteList);
    }

    /**
     * Swaps equal items in place inside the adapter's sections and posts REPLACE_LOCAL_MEDIA once
     * per replacement. The adapter is not notified here.
     */
    public void replace(List<MVMedia> list) {
        if (Util.isNotEmpty(list)) {
            for (MVMedia mediaToReplace : list) {
                for (MediaSection section : this.mAdapter.getData()) {
                    List<MVMedia> groupMediaList = section.getData();
                    int N = Util.getSize(groupMediaList);
                    for (int i = 0; i < N; i++) {
                        // Matching uses MVMedia.equals; every match in every section is swapped
                        // and posts its own event, while mAllMediaList keeps the old object.
                        if (mediaToReplace.equals(groupMediaList.get(i))) {
                            groupMediaList.set(i, mediaToReplace);
                            EventHelper.post(ImagePickerConst.REPLACE_LOCAL_MEDIA, mediaToReplace);
                            Log.e("Orin", "didLocalMediasReloaded" + mediaToReplace.getThumbnailImagePath());
                        }
                    }
                }
            }
        }
    }

    public int getSectionCount() {
        // Counts day sections, not videos.
        return this.mAdapter.getData().size();
    }

    public List<MVMedia> getAllMediaList() {
        return this.mAllMediaList;
    }

    public int getMediaCount() {
        // Adds the header's sample media to the local count; mHeader must already exist.
        return Util.getSize(this.mAllMediaList) + Util.getSize(this.mHeader.getSampleMediaList());
    }

    public ArrayList<String> getAllMediaLocalPathList() {
        return this.mAllMediaPathList;
    }

    public void selectAll() {
        // Clearing first makes the selection exactly the local list plus those sample media that
        // are not in processing.
        LocalVideoSelectedDataCenter.sharedInstance().clearData();
        LocalVideoSelectedDataCenter.sharedInstance().setSelectAll(true);

        for (MVMedia vMedia : this.mAllMediaList) {
            if (!LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(vMedia)) {
                LocalVideoSelectedDataCenter.sharedInstance().addMedia(vMedia);
            }
        }

        for (MVMedia vMedia : this.mHeader.getSampleMediaList()) {
            if (!vMedia.isInProcessing() && !LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(vMedia)) {
                LocalVideoSelectedDataCenter.sharedInstance().addMedia(vMedia);
            }
        }

        // onEvent handles this code by redrawing the adapter rows.
        EventHelper.post(ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_ALL);
    }

    public void unSelectAll() {
        // Empties the selection; onEvent redraws the rows when the event arrives.
        LocalVideoSelectedDataCenter.sharedInstance().clearData();
        LocalVideoSelectedDataCenter.sharedInstance().setSelectAll(false);
        EventHelper.post(ImagePickerConst.CHANGE_LOCAL_VIDEO_UNSELECT_ALL);
    }

    public List<MediaSection> resortMediaList(List<MVMedia> medias) {
        List<MVMedia> medias1 = new ArrayList<>(medias);
        List<MediaSection> groupList = new ArrayList();

        for (MVMedia media : medias1) {
            String path = media.getLocalPath();
            if (Util.isValidFile(path)) {
                // Side effect: appends to the shared path list, which only bindData clears, so
                // direct calls add duplicates.
                mAllMediaPathList.add(path);
            }
            int gSize = groupList.size();
            if (gSize == 0) {
                MediaSection section = generateSection(media);
                groupList.add(section);
            } else {
                boolean hasGroup = false;

                // Group medias created on the same calendar day
                for (MediaSection section : groupList) {
                    // Each media is compared with the first item of each section, using Date
                    // fields in the default time zone; for example items at day1 10:00, day2
                    // 09:00, day1 08:00 form [day1: 10:00, 08:00] and [day2: 09:00].
                    Date date = media.getCreateDate();
                    List<MVMedia> list = section.getData();
                    MVMedia firstMedia = list.get(0);
                    Date firstDate = firstMedia.getCreateDate();
                    if (date.getYear() == firstDate.getYear()
                            && date.getMonth() == firstDate.getMonth()
                            && date.getDate() == firstDate.getDate()) {
                        hasGroup = true;
                        list.add(media);
                        break;
                    }
                }
                if (!hasGroup) {
                    MediaSection section = generateSection(media);
                    groupList.add(section);
                }
            }
        }

        // Newest sections first
        Collections.sort(groupList, new Comparator<MediaSection>() {
            // Sorts by each section's first item, so in the example above day2 comes first; items
            // inside a section keep input order.
            public int compare(MediaSection lM, MediaSection rM) {
                List<MVMedia> lhs = lM.getData();
                List<MVMedia> rhs = rM.getData();
                long lTime = lhs.get(0).getCreateDate().getTime();
                long rTime = rhs.get(0).getCreateDate().getTime();
                return lTime > rTime ? -1 : (lTime < rTime ? 1 : 0);
            }
        });
        return groupList;
    }

    protected MediaSection generateSection(MVMedia media) {
        MediaSection section = new MediaSection();
        List<MVMedia> list = new ArrayList();
        list.add(media);
        section.setData(list);
        // The title is formatted from the first media's create date, which is why later items are
        // grouped by comparing with list.get(0).
        String time = this.mDateFormat.format(media.getCreateDate());
        section.setTitle(time);
        return section;
    }

    /**
     * The event is assumed to be a Message. Selection-change codes only redraw rows, and
     * FETCH_AD_AND_SAMPLE_FINISHED re-evaluates which view is visible.
     */
    public void onEvent(Object event) {
        Message msg = (Message) event;
        boolean isSelectedMediaChanged = msg.what == ImagePickerConst.LOCAL_VIDEO_SELECTED
                || msg.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_ALL
                || msg.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_UNSELECT_ALL
                || msg.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE;
        if (isSelectedMediaChanged) {

            // Only redraws rows; section contents are unchanged.
            mAdapter.notifyDataSetChanged();

        } else if (msg.what == CustomMessageConstant.FETCH_AD_AND_SAMPLE_FINISHED) {
            this.refreshVisibility();
        }
    }

    public void refreshAfterStitch(ExportVideoActivity.StitchResult sr) {
        if (sr != null) {
            String newName = sr.stitchedPath;
            // File.length gives 0 when the stitched file is missing, and that 0 is stored as both
            // size and downloaded size.
            long newLength = new File(newName).length();
            for (MVMedia media : this.mAllMediaList) {
                // Both paths must be non-empty and equal; every matching media is updated and
                // saved, and the saved result is logged.
                if (Util.isAllNotEmptyAndEquals(media.getLocalPath(), sr.oriPath)) {
                    media.setLocalPath(newName);
                    media.setSize(newLength);
                    media.setIsStitched(true);
                    media.setDownloadedSize(newLength);
                    long r = media.save();
                    foundation.activeandroid.util.Log.e("Orin", String.format("refreshAfterStitch oriPath =-> %s, newPath =-> %s, saveResult =-> %s", sr.oriPath, sr.stitchedPath, r));
                }
            }
            // The adapter sections share these objects, so a redraw shows the new path and size;
            // mAllMediaPathList is not updated.
            this.mAdapter.notifyDataSetChanged();
        }
    }

    public void setOnDataChangeListener(OnDataChangedListener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.mOnDataChangedListener = listener;
    }
}
