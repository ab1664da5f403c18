/*
 * Camera-side variant of LocalVideoView that lists camera media in date sections through a
 * CameraVideoViewAdapter. Selection is kept in the CameraSelectedDataCenter singleton. selectAll
 * and unSelectAll change it first and then post CHANGE_CAMERA_SELECT_ALL or
 * CHANGE_CAMERA_UNSELECT_ALL, and onEvent redraws the list on those and related messages.
 * resortMediaList groups media by calendar day, newest first, and generateSection builds each new
 * one-item section. cameraConnectFailed, cameraEmpty and bindData decide which one of the list,
 * the no-data view and the no-camera view is shown.
 */
package module.imagepicker.view;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import module.imagepicker.ImagePickerConst;
import module.imagepicker.adapter.CameraVideoViewAdapter;
import module.imagepicker.model.MediaSection;
import module.imagepicker.utils.CameraSelectedDataCenter;

import uikit.component.EventHelper;
import uikit.component.Util;

public class CameraVideoView extends LocalVideoView{

    /**
     * Made visible by cameraConnectFailed and hidden by bindData and cameraEmpty.
     */
    private View mNoCameraView;

    public CameraVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The selection is cleared before CHANGE_CAMERA_UNSELECT_ALL is posted, so listeners that
     * re-read the selection see it empty.
     */
    @Override
    public void unSelectAll() {
        CameraSelectedDataCenter.sharedInstance().clearData();
        CameraSelectedDataCenter.sharedInstance().setSelectAll(false);
        EventHelper.post(ImagePickerConst.CHANGE_CAMERA_UNSELECT_ALL);
    }

    /**
     * Every section entry that matches a given media by isEqualRemoteMedia is replaced in place,
     * and REPLACE_CAMERA_MEDIA is posted once per replacement. A null or empty list does nothing.
     * Cost is the list size times all section entries.
     */
    @Override
    public void replace(List<MVMedia> list) {
        if (Util.isNotEmpty(list)) {
            for (MVMedia localMedia : list) {
                for (MediaSection section : mAdapter.getData()) {
                    List<MVMedia> sectionData = section.getData();
                    int N = Util.getSize(sectionData);
                    for (int i = 0; i < N; i++) {
                        if(localMedia.isEqualRemoteMedia(sectionData.get(i))){
                            sectionData.set(i, localMedia);
                            EventHelper.post(ImagePickerConst.REPLACE_CAMERA_MEDIA, localMedia);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void selectAll() {

        // If every section holds only items in processing, nothing can be selected, so the
        // selection is left untouched and no event is posted; an empty adapter also leaves
        // allInProcessing true.
        boolean allInProcessing = true;
        for (MediaSection section : mAdapter.getData()) {
            boolean isSectionAllInProcessing = ((CameraVideoViewAdapter) mAdapter).isSectionAllInProcessing(section);
            if(!isSectionAllInProcessing){
                allInProcessing = false;
                break;
            }
        }

        if(!allInProcessing){
            // Cleared first, so after the loop the selection holds exactly the items not in
            // processing.
            CameraSelectedDataCenter.sharedInstance().clearData();
            CameraSelectedDataCenter.sharedInstance().setSelectAll(true);

            for (MediaSection section : mAdapter.getData()) {
                List<MVMedia> sectionData = section.getData();
                for (MVMedia media : sectionData) {
                    if(!media.isInProcessing()) {
                        CameraSelectedDataCenter.sharedInstance().addMedia(media);
                    }
                }
            }
            // Posted after the selection is filled, so listeners see the complete set.
            EventHelper.post(ImagePickerConst.CHANGE_CAMERA_SELECT_ALL);
        }
    }

    @Override
    public void onEvent(Object ev) {
        Message msg = (Message) ev;
        // Each of these messages can change which items look selected, so the whole list is
        // redrawn.
        if (msg.what == ImagePickerConst.CHANGE_CAMERA_SELECT_MODE
                || msg.what == ImagePickerConst.CHANGE_CAMERA_UNSELECT_ALL
                || msg.what == ImagePickerConst.CHANGE_CAMERA_SELECT_ALL
                || msg.what == ImagePickerConst.CAMERA_VIDEO_SELECTED) {
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void initViews() {
        mCameraVideoList = (ListView)findViewById(R.id.camera_video);
        decorWithHeaderAndFooter();
        mNoDataView = findViewById(R.id.no_local);

        // The cast requires the view's Context to be an Activity.
        mAdapter = new CameraVideoViewAdapter((Activity)getContext());
        mCameraVideoList.setAdapter(mAdapter);

        mNoCameraView = findViewById(R.id.no_camera);
    }

    @Override
    public void bindData(List<MVMedia> list) {
        super.bindData(list);
        // Hides both placeholder views after the base bind, so the list is what is shown.
        mNoDataView.setVisibility(View.GONE);
        mNoCameraView.setVisibility(View.GONE);
    }

    public void refresh()
    {
        // The null check covers calls made before initViews has created the adapter.
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public List<MediaSection> resortMediaList(List<MVMedia> medias) {
        // Groups by local year, month and day, comparing each media with the first item of each
        // section. Inside a section a media is inserted before the first older item, so sections
        // are newest first, and an equal time goes after existing ones. Example: A 10:00, A 12:00,
        // then B 09:00 on a later day gives A[10:00], then A[12:00, 10:00], then [B, A].
        List<MediaSection> data = new ArrayList<MediaSection>();
        List<MVMedia> items = new ArrayList<MVMedia>(medias);
        int N = Util.getSize(items);
        for(int j = 0; j < N; j++){
            MVMedia media = items.get(j);
            int gSize = data.size();

            if(gSize == 0){
                MediaSection section = generateSection(media);
                data.add(section);
            }else {
                boolean isFound = false;
                for(MediaSection section : data){
                    Date createDate = media.getCreateDate();
                    List<MVMedia> sectionList = section.getData();
                    int sSize = Util.getSize(sectionList);
                    MVMedia m1 = sectionList.get(0);
                    Date createDate1 = m1.getCreateDate();
                    if(createDate.getYear() == createDate1.getYear() && createDate.getMonth() == createDate1.getMonth() && createDate.getDate() == createDate1.getDate()){
                        isFound = true;
                        int pos = sSize;
                        for(int i=0;i<sSize;i++){
                            if (createDate.getTime() > sectionList.get(i).getCreateDate().getTime()) {
                                pos = i;
                                break;
                            }
                        }
                        sectionList.add(pos, media);
                        break;
                    }
                }
                if(!isFound){
                    MediaSection section = generateSection(media);
                    int pos = gSize;
                    for(int i=0;i<gSize;i++){
                        // A section's createTime comes from the media that created it and is not
                        // updated when newer items join, so sections are ordered by that first
                        // time.
                        if (section.getCreateTime() > data.get(i).getCreateTime()) {
                            pos = i;
                            break;
                        }
                    }
                    data.add(pos,section);
                }
            }
        }
        return data;
    }

    @Override
    protected MediaSection generateSection(MVMedia media){
        MediaSection section = new MediaSection();
        List<MVMedia> mVMedias = new ArrayList<MVMedia>();
        mVMedias.add(media);
        section.setData(mVMedias);
        Date date = media.getCreateDate();
        section.setCreateTime(date.getTime());
        String title = mDateFormat.format(date);
        section.setTitle(title);
        return section;
    }

    public void cameraConnectFailed() {
        // The adapter is cleared and set again so the list resets, and it scrolls to the top
        // before being hidden behind the no-camera view.
        mAdapter.clear();
        mCameraVideoList.setAdapter(mAdapter);
        mCameraVideoList.setSelection(0);
        mCameraVideoList.setVisibility(View.GONE);
        mNoDataView.setVisibility(View.GONE);
        mNoCameraView.setVisibility(View.VISIBLE);
    }

    /**
     * Only changes visibility; the adapter's data is kept.
     */
    public void cameraEmpty() {
        mCameraVideoList.setVisibility(View.GONE);
        mNoCameraView.setVisibility(View.GONE);
        mNoDataView.setVisibility(View.VISIBLE);
    }
}
