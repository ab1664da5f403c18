/*
 * Shows one day's group of camera media as a grid with a date heading and a select-all toggle
 * button. bindData hands the list to a CameraVideoWallAdapter and sets the heading from the first
 * item's date. It then works out the toggle state by checking each item against the shared
 * CameraSelectedDataCenter singleton. A click adds or removes the group's items in that shared
 * selection and posts CHANGE_CAMERA_SELECT_MODE. While attached to a window the view is registered
 * with EventBus, and onEvent keeps the button's visibility and state in step with selection
 * messages from other views. IS_SELECT_ALL is the state that bindData, the click listener and
 * toggleSelectAll all read or write.
 */
package module.imagepicker.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import foundation.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import module.imagepicker.ImagePickerConst;
import module.imagepicker.adapter.CameraVideoWallAdapter;
import module.imagepicker.utils.CameraSelectedDataCenter;

import uikit.component.EventHelper;
import uikit.component.Util;

public class CameraVideoSegGroupView extends LinearLayout {

    private Context mContext;
    private MyGridView mPhotoWallGrid;
    private CameraVideoWallAdapter mCameraVideoWallAdapter;
    private TextView mPhotoDate;
    private TextView mSelectAll;
    /**
     * True means the button currently offers "unselect all"; the click listener branches on it and
     * then flips it, while bindData and toggleSelectAll overwrite it from a fresh check.
     */
    private boolean IS_SELECT_ALL = true;

    /**
     * Formats only the date part, so items taken at different times on the same day give the same
     * heading text.
     */
    SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy年MM月dd日");

    /**
     * Holds the same list reference given to the adapter, and is read at click or event time, so
     * it reflects whichever list was bound last.
     */
    private ArrayList mDataList;

    public CameraVideoSegGroupView(Context context) {
        super(context);
        mContext = context;
    }

    public CameraVideoSegGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CameraVideoSegGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // bindData uses these children, so it has to run after inflation has finished.
        mPhotoWallGrid = (MyGridView)findViewById(R.id.photo_wall_grid);
        mPhotoDate     = (TextView) findViewById(R.id.datetime);
        mSelectAll     = (TextView) findViewById(R.id.select_group_all);
    }

    public void bindData(final ArrayList mGroupList){
        mDataList = mGroupList;
        // The first bind creates the adapter; later binds reuse it by swapping its dataList and
        // notifying, so a recycled view keeps its grid adapter.
        if(mCameraVideoWallAdapter == null){
            mCameraVideoWallAdapter = new CameraVideoWallAdapter(mContext, mGroupList);
            mPhotoWallGrid.setAdapter(mCameraVideoWallAdapter);
        }else{
            mCameraVideoWallAdapter.dataList = mGroupList;
            mCameraVideoWallAdapter.notifyDataSetChanged();
        }

        // With an empty list the heading is not touched and keeps any earlier text.
        if(mGroupList.size() > 0){
            MVMedia mvMedia = (MVMedia)mGroupList.get(0);
            String dateText =  mDateFormat.format(mvMedia.getCreateDate());
            mPhotoDate.setText(dateText);
        }

        // This sets only the button's visibility; its text and colours are derived from the loop
        // below.
        refreshSelectAllBtnStatus();

        boolean allSelected =true;
        // An item counts as selected if the data center holds it or it is in processing, and the
        // loop stops at the first that is neither; e.g. two selected items plus one in processing
        // give all-selected, while one idle unselected item gives false.
        for(int i=0,N=mDataList.size();i<N;i++) {
            MVMedia mvMedia = (MVMedia) mDataList.get(i);
            boolean select = CameraSelectedDataCenter.sharedInstance().isMediaSelected(mvMedia);
            if(!select){
                select = mvMedia.isInProcessing();
            }

            if(!select){
                allSelected = false;
                break;
            }
        }
        IS_SELECT_ALL = allSelected;

        if(IS_SELECT_ALL){
            mSelectAll.setText(R.string.un_select_all);
            mSelectAll.setTextColor(Color.parseColor("#FFFFFF"));
            mSelectAll.setBackgroundResource(R.drawable.rect_selected_group);
        }else{
            mSelectAll.setText(R.string.select_all);
            mSelectAll.setTextColor(Color.parseColor("#352d2d"));
            mSelectAll.setBackgroundResource(R.drawable.rect_unselected_group);
        }

        // The listener is replaced on each bind and reads mDataList and IS_SELECT_ALL when
        // clicked, not when bound.
        mSelectAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(IS_SELECT_ALL){
                    // Removes each of the group's items from the shared selection; the selections
                    // of other groups are left as they are.
                    for(int i=0;i<mDataList.size();i++){
                        MVMedia mvMedia = (MVMedia) mDataList.get(i);
                        CameraSelectedDataCenter.sharedInstance().removeMedia(mvMedia);
                    }
                    mSelectAll.setText(R.string.select_all);
                    mSelectAll.setTextColor(Color.parseColor("#352d2d"));
                    mSelectAll.setBackgroundResource(R.drawable.rect_unselected_group);
                }else{
                    for(int i=0;i<mDataList.size();i++){
                        MVMedia mvMedia = (MVMedia) mDataList.get(i);
                        // The isMediaSelected check keeps an item that is already selected from
                        // being added a second time.
                        if(!CameraSelectedDataCenter.sharedInstance().isMediaSelected(mvMedia)) {
                            CameraSelectedDataCenter.sharedInstance().addMedia(mvMedia);
                        }
                    }
                    mSelectAll.setText(R.string.un_select_all);
                    mSelectAll.setTextColor(Color.parseColor("#FFFFFF"));
                    mSelectAll.setBackgroundResource(R.drawable.rect_selected_group);
                }
                // Flipped after the button is redrawn, so the next click takes the other branch.
                IS_SELECT_ALL = !IS_SELECT_ALL;
                // This view's own onEvent handles CHANGE_CAMERA_SELECT_MODE by rechecking whether
                // the button should be visible.
                EventHelper.post(ImagePickerConst.CHANGE_CAMERA_SELECT_MODE);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering on detach stops a view that is no longer on screen from handling selection
        // events.
        if (EventBus.getDefault().isregister(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The isregister guard prevents a second registration when the view is attached again.
        if (!EventBus.getDefault().isregister(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Outside selecting mode the button is hidden; inside it, the button is hidden when every item
     * is in processing. A null or empty list leaves allInProcessing true, so the button is hidden
     * then too.
     */
    private void refreshSelectAllBtnStatus() {
        if (CameraSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
            boolean allInProcessing = true;
            if (Util.isNotEmpty(mDataList)) {
                for (Object obj : mDataList) {
                    MVMedia media = (MVMedia) obj;
                    if(!media.isInProcessing()){
                        allInProcessing = false;
                        break;
                    }
                }
            }
            mSelectAll.setVisibility(allInProcessing ? View.GONE : View.VISIBLE);
        } else {
            mSelectAll.setVisibility(View.GONE);
        }
    }


    /**
     * For SELECT_GROUP_ALL_STATUS the state is recomputed the same way bindData does it. For
     * CHANGE_CAMERA_UNSELECT_ALL and CHANGE_CAMERA_SELECT_ALL it is forced off or on without
     * checking the items.
     */
    public void onEvent(Object event){
        // Events delivered here are expected to be Message objects; the cast throws for any other
        // type.
        Message msg = (Message)event;
        if(msg.what == ImagePickerConst.CHANGE_CAMERA_SELECT_MODE){
            refreshSelectAllBtnStatus();
        }else if(msg.what == ImagePickerConst.SELECT_GROUP_ALL_STATUS){
            boolean isAllSelected = true;
            for(int i=0;i<mDataList.size();i++){
                MVMedia mvMedia = (MVMedia) mDataList.get(i);
                boolean selected = CameraSelectedDataCenter.sharedInstance().isMediaSelected(mvMedia);
                if(!selected){
                    selected = mvMedia.isInProcessing();
                }

                if(!selected){
                    isAllSelected = false;
                    break;
                }
            }
            toggleSelectAll(isAllSelected);
        }else if (msg.what == ImagePickerConst.CHANGE_CAMERA_UNSELECT_ALL || msg.what == ImagePickerConst.CHANGE_CAMERA_SELECT_ALL) {
            boolean isSelectAll = msg.what == ImagePickerConst.CHANGE_CAMERA_SELECT_ALL;
            toggleSelectAll(isSelectAll);
        }
    }

    /**
     * Sets the button's look and IS_SELECT_ALL together, so the next click acts on the state that
     * is shown.
     */
    private void toggleSelectAll(boolean isSelectAll) {
        if (isSelectAll) {
            mSelectAll.setText(R.string.un_select_all);
            mSelectAll.setTextColor(Color.parseColor("#FFFFFF"));
            mSelectAll.setBackgroundResource(R.drawable.rect_selected_group);
        } else {
            mSelectAll.setText(R.string.select_all);
            mSelectAll.setTextColor(Color.parseColor("#352d2d"));
            mSelectAll.setBackgroundResource(R.drawable.rect_unselected_group);
        }
        IS_SELECT_ALL = isSelectAll;
    }
}
