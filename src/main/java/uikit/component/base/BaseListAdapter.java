/*
 * Subclasses give a layout per position and bind a row view. getView inflates only when no
 * recycled view is offered, then always calls fillUp, so recycled rows are rebound to their new
 * position. Selected positions are kept in a sorted set beside mData. clearAndAddData, clear and
 * delete keep that set aligned with the data, while addData and edits through getData leave it
 * unchanged. The lifecycle callbacks are empty for subclasses to override.
 */
package uikit.component.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Adapter over a typed list. Rows are inflated from getItemLayoutResId() and filled by fillUp().
 * Item ids are positions. Selection is kept by position and cleared when the data is replaced.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter implements ILifeCycle {

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<T> mData = new ArrayList<T>();
    /**
     * A sorted set keeps positions ascending, which lets getSelectedList follow list order and
     * lets delete take every position from the deleted index upward.
     */
    private final TreeSet<Integer> mSelected = new TreeSet<Integer>();

    public BaseListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    protected abstract int getItemLayoutResId(int position);

    protected abstract void fillUp(View convertView, int position);

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The parent is passed with attachToRoot false, so the row root's layout params apply
            // but the ListView adds the row itself.
            convertView = mInflater.inflate(getItemLayoutResId(position), parent, false);
        }
        fillUp(convertView, position);
        return convertView;
    }

    /**
     * The live list; changes made to it show after notifyDataSetChanged().
     */
    public List<T> getData() {
        return mData;
    }

    public void clearAndAddData(List<T> list) {
        mData.clear();
        mSelected.clear();
        if (list != null) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> list) {
        if (list != null) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        mSelected.clear();
        notifyDataSetChanged();
    }

    public void delete(T item) {
        // Only the first equal element is removed. For example, with selection {1, 3, 5}, deleting
        // the item at 3 drops 3 and shifts the tail {5} down to 4, giving {1, 4}. When the item is
        // absent, indexOf is -1 and the selection stays as it was.
        int index = mData.indexOf(item);
        mData.remove(item);
        if (index >= 0) {
            mSelected.remove(index);
            TreeSet<Integer> tail = new TreeSet<Integer>(mSelected.tailSet(index));
            mSelected.removeAll(tail);
            for (Integer pos : tail) {
                mSelected.add(pos - 1);
            }
        }
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return mSelected.contains(position);
    }

    public void setSelected(int position, boolean selected) {
        if (selected) {
            // No notify happens here, so the caller must call notifyDataSetChanged to redraw the
            // rows.
            mSelected.add(position);
        } else {
            mSelected.remove(position);
        }
    }

    /**
     * The selected items in list order.
     */
    public List<T> getSelectedList() {
        List<T> list = new ArrayList<T>(mSelected.size());
        for (Integer pos : mSelected) {
            // A selected position beyond mData, for example after items were removed through
            // getData, makes get throw.
            list.add(mData.get(pos));
        }
        return list;
    }

    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            mSelected.add(i);
        }
        notifyDataSetChanged();
    }

    public void unSelectAll() {
        mSelected.clear();
        notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    protected <V extends View> V getViewById(View parent, int id) {
        // The cast is unchecked, so a wrong view type surfaces as a ClassCastException where the
        // caller assigns the result.
        return (V) parent.findViewById(id);
    }

    protected TextView getTextViewById(View parent, int id, String text) {
        TextView tv = getViewById(parent, id);
        tv.setText(text);
        return tv;
    }

    protected TextView getTextViewById(View parent, int id, int textResId) {
        TextView tv = getViewById(parent, id);
        tv.setText(textResId);
        return tv;
    }

    protected String getString(int resId) {
        return mContext.getString(resId);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }
}
