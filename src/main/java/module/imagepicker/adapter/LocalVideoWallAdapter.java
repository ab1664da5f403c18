/*
 * Shows each element of the adapter's list, which must be an MVMedia, as a local video cell
 * through LocalVideoItemView.binddata. Each position gets its own view type modulo 10000. A
 * recycled view is only offered back to a position with the same type, so positions below 10000
 * never share views.
 */
package module.imagepicker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import java.util.List;

import module.imagepicker.view.LocalVideoItemView;

import uikit.component.BeeBaseAdapter;

public class LocalVideoWallAdapter extends BeeBaseAdapter {

    public LocalVideoWallAdapter(Context context, List dataList) {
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

        // The root of the inflated layout must be a LocalVideoItemView for the cast below.
        // createCellHolder returns null here, so no tag is set.
        if (cellView == null) {
            cellView = mInflater.inflate(R.layout.local_video_wall_item, null);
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
        // An element that is not an MVMedia makes this cast throw.
        MVMedia mvMedia = (MVMedia) dataList.get(position);
        LocalVideoItemView itemView = (LocalVideoItemView) cellView;
        itemView.binddata(mvMedia);
        return cellView;
    }

}
