/*
 * Shows an array of integers as a single-choice list of text rows, suffixed "X" or "S" according
 * to the type given at construction. The chosen row is drawn fully opaque with a background, and
 * the others at half opacity. The last entry starts chosen, and setSelected moves the mark but
 * leaves the redraw to the caller.
 */
package module.home.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrinex.madv.R;

public class CameraDelayedAdapter extends BaseAdapter {

	/** 延时拍照 */
	public static final int DELAYED_TYPE = 0;

	/** 微电影   */
	public static final int MICRO_TYPE = 1;

	private LayoutInflater mInflater;

	private int[] mList;

	private int mType;

	private int mSelected = 0;

	public CameraDelayedAdapter(Context context, int[] delayedItem, int type) {
		mInflater = LayoutInflater.from(context);
		this.mList = delayedItem;
		this.mType = type;

		// Preselects the last entry; an empty array gives -1, so no row is marked.
		mSelected = mList.length - 1;
	}

	@Override
	public int getCount() {
		return mList.length;
	}

	@Override
	public Object getItem(int position) {
		return mList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.camera_delayed_item, null);
			holder.mName = (TextView) convertView.findViewById(R.id.camera_delayed_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int value = mList[position];
		// MICRO_TYPE values read as seconds, and DELAYED_TYPE or any other type gets the "X"
		// suffix, so a value of 5 shows as "5X" or "5S".
		if (this.mType == DELAYED_TYPE) {
			holder.mName.setText(value+"X");
		}else if (this.mType == MICRO_TYPE) {
			holder.mName.setText(value+"S");
		} else {
			holder.mName.setText(value+"X");
		}

		if (position == mSelected) {
			holder.mName.setAlpha(1f);
			holder.mName.setBackgroundResource(R.drawable.timer_text_bg);
		} else {
			holder.mName.setAlpha(0.5f);
			holder.mName.setBackground(null);
		}
		
		return convertView;
	}

	public static class ViewHolder {
		private TextView mName;
	}

	/**
	 * Only stores the index, so rows already on screen keep their old look until the list is
	 * redrawn, for example by notifyDataSetChanged.
	 */
	public void setSelected(int posotion) {
		this.mSelected = posotion;
	}
}
