/*
 * Adapts a list of SettingTreeNode entries to rows inflated from camera_setting_item, each a
 * SettingOptionView that fills itself from its node. setData swaps the list and redraws; getCount
 * reads dataList directly, so the list must not be null.
 */
package module.home.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zenrinex.madv.R;
import com.zenrinex.madv.model.SettingTreeNode;

import java.util.ArrayList;

import module.home.view.SettingOptionView;

import uikit.component.BeeBaseAdapter;

public class SettingOptionAdapter extends BeeBaseAdapter {
    public SettingOptionAdapter(Context c, ArrayList data) {
        super(c, data);
    }

    public void setData(ArrayList data) {
        this.dataList = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    protected BeeCellHolder createCellHolder(View cellView) {
        return null;
    }

    @Override
    protected View bindData(int position, View cellView, ViewGroup viewGroup, final BeeCellHolder h) {
        // Each entry must be a SettingTreeNode and each cell a SettingOptionView, or these casts
        // throw ClassCastException.
        SettingTreeNode result = (SettingTreeNode) dataList.get(position);

        final SettingOptionView sv = (SettingOptionView) cellView;
        sv.bindData(result);
        return null;
    }

    @Override
    public View createCellView() {
        View v = mInflater.inflate(R.layout.camera_setting_item, null);
        return v;
    }
}
