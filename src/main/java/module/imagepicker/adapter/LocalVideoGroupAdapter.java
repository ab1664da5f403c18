/*
 * Shows each element of the adapter's list as a local video group view; each element must be an
 * ArrayList, passed whole to LocalVideoSepGroupView.bindData. Each position gets its own view type
 * modulo 10000. A recycled view is only offered back to a position with the same type, so
 * positions below 10000 never share views.
 */
package module.imagepicker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrinex.madv.R;

import java.util.ArrayList;
import java.util.List;

import module.imagepicker.view.LocalVideoSepGroupView;

import uikit.component.BeeBaseAdapter;

public class LocalVideoGroupAdapter extends BeeBaseAdapter {
    public LocalVideoGroupAdapter(Context context, List dataList) {
        super(context, dataList);
    }

    @Override
    public View createCellView() {
        return null;
    }

    @Override
    protected View bindData(int position, View cellView, ViewGroup parent, BeeCellHolder holder) {
        return null;
    }

    @Override
    protected BeeCellHolder createCellHolder(View cellView) {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 10000;
    }

    @Override
    public int getItemViewType(int position) {
        return position % 10000;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        BeeCellHolder holder = null;

        // The root of the inflated layout must be a LocalVideoSepGroupView for the cast below.
        // createCellHolder returns null here, so no tag is set.
        if (cellView == null) {
            cellView = mInflater.inflate(R.layout.local_video_seg_group_view, null);
            holder = createCellHolder(cellView);
            if (holder != null) {
                cellView.setTag(holder);
            }
        } else {
            holder = (BeeCellHolder) cellView.getTag();
        }

        if (holder != null) {
            holder.position = position;
        }
        // An element that is not an ArrayList makes this cast throw.
        ArrayList groupList = (ArrayList) dataList.get(position);
        LocalVideoSepGroupView itemView = (LocalVideoSepGroupView) cellView;
        itemView.bindData(groupList);
        return cellView;
    }

}
