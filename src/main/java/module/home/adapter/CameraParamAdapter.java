/*
 * Lists SettingTreeNode entries by name and marks the chosen one with a check icon and the
 * selected text state. Rows are inflated once and their child views are cached in a ViewHolder
 * tag. No entry is chosen at first, and setSelected stores a new index without redrawing, so the
 * caller refreshes the list afterwards.
 */
package module.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.model.SettingTreeNode;

import java.util.ArrayList;

public class CameraParamAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private ArrayList<SettingTreeNode> mList;

	/**
	 * -1 matches no position, so no row is marked until setSelected is called.
	 */
	private int mSelected = -1;

	public CameraParamAdapter(Context context, ArrayList<SettingTreeNode> item) {
		mInflater = LayoutInflater.from(context);
		this.mList = item;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A recycled row reuses its holder and still shows the previous entry, which is why both
		// branches of the selection check below reset the icon and the selected state.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.camera_setting_param_item, null);
			holder.mLinear = (LinearLayout) convertView.findViewById(R.id.camera_setting_param_item);
			holder.mTitle = (TextView) convertView.findViewById(R.id.camera_setting_param_title);
			holder.mIcon = (ImageView) convertView.findViewById(R.id.camera_setting_param_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SettingTreeNode info = mList.get(position);
		holder.mTitle.setText(info.name);

		if (mSelected == position) {
			holder.mTitle.setSelected(true);
			holder.mIcon.setImageResource(R.drawable.select_icon);
		} else {
			holder.mTitle.setSelected(false);
			holder.mIcon.setImageDrawable(null);
		}

		return convertView;
	}

	public static class ViewHolder {
		private LinearLayout mLinear;

		private TextView mTitle;

		private ImageView mIcon;
	}

	public void setSelected(int posotion) {
		this.mSelected = posotion;
	}
}
