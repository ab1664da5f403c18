/*
 * Base list adapter whose subclasses supply the cell view, its holder and the binding. getView
 * creates a cell and holder only when the list offers no recycled cell; otherwise it takes the
 * holder back from the cell's tag. It then records the position on the holder and hands everything
 * to bindData.
 */
package uikit.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a raw list: a cell is made by createCellView(), given a holder by
 * createCellHolder() (may be null) and filled by bindData(). getView returns the cell itself.
 */
public abstract class BeeBaseAdapter extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    /**
     * Public and used as given; getCount treats a null list as empty.
     */
    public List dataList;

    public BeeBaseAdapter(Context c, List dataList) {
        mContext = c;
        mInflater = LayoutInflater.from(c);
        this.dataList = dataList;
    }

    public static class BeeCellHolder {
        public int position;
    }

    public abstract View createCellView();

    protected abstract View bindData(int position, View cellView, ViewGroup parent, BeeCellHolder holder);

    protected abstract BeeCellHolder createCellHolder(View cellView);

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they are not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        BeeCellHolder holder;
        if (cellView == null) {
            cellView = createCellView();
            holder = createCellHolder(cellView);
            // When no holder is made the tag stays unset, so a recycled cell later yields a null
            // holder, and bindData must accept null.
            if (holder != null) {
                cellView.setTag(holder);
            }
        } else {
            holder = (BeeCellHolder) cellView.getTag();
        }
        if (holder != null) {
            holder.position = position;
        }
        // The view bindData returns is not used; the list shows the cell passed in.
        bindData(position, cellView, parent, holder);
        return cellView;
    }
}
