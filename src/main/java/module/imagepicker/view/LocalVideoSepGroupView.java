/*
 * Renders one dated group of media as a header, a grid fed by LocalVideoWallAdapter, and a
 * select-all toggle. bindData swaps the list into an adapter that it reuses, sets the date from
 * the first item, and derives the toggle's state by checking each item against
 * LocalVideoSelectedDataCenter. Clicking the toggle adds or removes the whole group and posts
 * LOCAL_VIDEO_SELECTED on EventBus. That post reaches the item cells and, through onEvent, this
 * view, which recomputes its state while it is attached.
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
import module.imagepicker.adapter.LocalVideoWallAdapter;
import module.imagepicker.utils.LocalVideoSelectedDataCenter;

public class LocalVideoSepGroupView extends LinearLayout {

    public MyGridView mPhotoWallGrid;
    public TextView mPhotoDate;
    private LocalVideoWallAdapter mLocalVideoWallAdapter;
    /**
     * Raw list of MVMedia shared with the adapter. Items are cast at each use.
     */
    private ArrayList mDataList;
    private TextView mSelectAll;
    /**
     * Result of the last all-selected check. The click handler reads it to decide whether to clear
     * or fill the group.
     */
    private boolean mIsSelectAll = true;

    public LocalVideoSepGroupView(Context context) {
        super(context);
        mContext = context;
    }

    public LocalVideoSepGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public LocalVideoSepGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * Used to build the adapter and to load the date pattern string.
     */
    private Context mContext;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPhotoWallGrid = (MyGridView) findViewById(R.id.photo_wall_grid);
        mPhotoDate = (TextView) findViewById(R.id.datetime);
        mSelectAll = (TextView) findViewById(R.id.select_group_all);
    }


    /**
     * The first call creates the adapter. Later calls replace its list field and notify it, so the
     * grid keeps the same adapter instance.
     */
    public void bindData(ArrayList dataList) {
        mDataList = dataList;
        if (mLocalVideoWallAdapter == null) {
            mLocalVideoWallAdapter = new LocalVideoWallAdapter(mContext, dataList);
            mPhotoWallGrid.setAdapter(mLocalVideoWallAdapter);
        } else {
            mLocalVideoWallAdapter.dataList = dataList;
            mLocalVideoWallAdapter.notifyDataSetChanged();
        }

        // With an empty list the date label keeps its previous text. Otherwise it shows the first
        // item's modify date in the pattern from resources.
        if (dataList.size() > 0) {
            MVMedia media = (MVMedia) dataList.get(0);
            SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.date_format_text));
            String datetime = sdf.format(media.getModifyDate());
            mPhotoDate.setText(datetime);
        }

        if (LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
            mSelectAll.setVisibility(VISIBLE);
        } else {
            mSelectAll.setVisibility(GONE);
        }


        //判断是否有选中  且是否全部选中
        boolean isSelectAll = true;
        // Stops at the first unselected item. With 3 items and only the second unselected, the
        // loop exits at index 1 with false. An empty list stays true, so the toggle shows the
        // un-select label.
        for (int i = 0; i < mDataList.size(); i++) {
            MVMedia mv = (MVMedia) mDataList.get(i);
            if (!LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(mv)) {
                isSelectAll = false;
                break;
            }
        }

        mIsSelectAll = isSelectAll;


        if (isSelectAll) {
            mSelectAll.setText(R.string.un_select_all);
            mSelectAll.setTextColor(Color.parseColor("#FFFFFF"));
            mSelectAll.setBackgroundResource(R.drawable.rect_selected_group);
        } else {
            mSelectAll.setText(R.string.select_all);
            mSelectAll.setTextColor(Color.parseColor("#352d2d"));
            mSelectAll.setBackgroundResource(R.drawable.rect_unselected_group);
        }

        // Updates the button text and style immediately. mIsSelectAll itself is only refreshed
        // when this view's onEvent handles the posted message.
        mSelectAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsSelectAll) {
                    for (int i = 0; i < mDataList.size(); i++) {
                        MVMedia media = (MVMedia) mDataList.get(i);
                        LocalVideoSelectedDataCenter.sharedInstance().removeMedia(media);
                    }
                    mSelectAll.setText(R.string.select_all);
                    mSelectAll.setTextColor(Color.parseColor("#352d2d"));
                    mSelectAll.setBackgroundResource(R.drawable.rect_unselected_group);
                } else {
                    // Adds only the items that are missing, so already-selected media are not
                    // added again.
                    for (int i = 0; i < mDataList.size(); i++) {
                        MVMedia media = (MVMedia) mDataList.get(i);
                        if (!LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(media)) {
                            LocalVideoSelectedDataCenter.sharedInstance().addMedia(media);
                        }
                    }
                    mSelectAll.setText(R.string.un_select_all);
                    mSelectAll.setTextColor(Color.parseColor("#FFFFFF"));
                    mSelectAll.setBackgroundResource(R.drawable.rect_selected_group);
                }

                // selection changed
                Message m = new Message();
                m.what = ImagePickerConst.LOCAL_VIDEO_SELECTED;
                EventBus.getDefault().post(m);

            }
        });
    }

    /**
     * Unregisters on detach, so a view that is off the screen stops reacting to selection events.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (EventBus.getDefault().isregister(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isregister(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * CHANGE_LOCAL_VIDEO_SELECT_MODE only toggles the button's visibility. LOCAL_VIDEO_SELECTED,
     * CHANGE_LOCAL_VIDEO_SELECT_ALL and CHANGE_LOCAL_VIDEO_UNSELECT_ALL recompute the select-all
     * state. bindData must have run first, because mDataList is read directly.
     */
    public void onEvent(Object o) {
        Message m = (Message) o;
        if (m.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_MODE) {
            if (LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
                mSelectAll.setVisibility(VISIBLE);
            } else {
                mSelectAll.setVisibility(GONE);
            }
        } else if (m.what == ImagePickerConst.LOCAL_VIDEO_SELECTED || m.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_SELECT_ALL || m.what == ImagePickerConst.CHANGE_LOCAL_VIDEO_UNSELECT_ALL) {


            //判断是否有选中  且是否全部选中
            boolean isSelectAll = true;
            // Uses the same all-selected rule as bindData and relies on the list set there.
            for (int i = 0; i < this.mDataList.size(); i++) {
                MVMedia mv = (MVMedia) mDataList.get(i);
                if (!LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(mv)) {
                    isSelectAll = false;
                    break;
                }
            }

            mIsSelectAll = isSelectAll;

            if (isSelectAll) {
                mSelectAll.setText(R.string.un_select_all);
                mSelectAll.setTextColor(Color.parseColor("#FFFFFF"));
                mSelectAll.setBackgroundResource(R.drawable.rect_selected_group);
            } else {
                mSelectAll.setText(R.string.select_all);
                mSelectAll.setTextColor(Color.parseColor("#352d2d"));
                mSelectAll.setBackgroundResource(R.drawable.rect_unselected_group);
            }

        }
    }

}
