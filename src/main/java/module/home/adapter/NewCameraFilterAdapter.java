/*
 * Shows ImageFilterBean entries as rows with a name and an icon loaded through ImageLoaderUtils.
 * The selected row is marked by showing a background view and a select icon. Rows are inflated
 * once and their views are kept in a ViewHolder tag. The first entry starts selected, and
 * setSelected only stores the index, leaving the redraw to the caller. The list field is public,
 * so other code can read or replace the backing list.
 */
package module.home.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;
import com.zenrinex.madv.model.ImageFilterBean;

import java.util.List;

import module.utils.ImageLoaderUtils;

public class NewCameraFilterAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	public List<ImageFilterBean> mList;

	/**
	 * Starts at 0, so the first filter is marked before any call to setSelected.
	 */
	private int mSelected = 0;

	public NewCameraFilterAdapter(Context context, List<ImageFilterBean> list) {
		mInflater = LayoutInflater.from(context);
		this.mList = list;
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

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.new_camera_filter_item, null);
			holder.mImage = (SimpleDraweeView) convertView.findViewById(R.id.camera_filter_item_image);
			holder.mName = (TextView) convertView.findViewById(R.id.camera_filter_item_name);
			holder.mBg = convertView.findViewById(R.id.camera_filter_item_bg);
			holder.mSelect = (ImageView) convertView.findViewById(R.id.camera_filter_item_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImageFilterBean filter = mList.get(position);
		holder.mName.setText(filter.name);

		// An empty icon URI skips loading and clears the image of a recycled row.
		if(!TextUtils.isEmpty(filter.iconPNGUri1)){
			ImageLoaderUtils.getInstance().setImage(holder.mImage, filter.iconPNGUri1);
		} else {
			holder.mImage.setImageURI((Uri) null);
		}

		// Both views are set in each branch, because a recycled row may still show the marks of
		// the row it held before.
		if (position == mSelected) {
			holder.mBg.setVisibility(View.VISIBLE);
			holder.mSelect.setVisibility(View.VISIBLE);
		} else {
			holder.mBg.setVisibility(View.GONE);
			holder.mSelect.setVisibility(View.GONE);
		}

		return convertView;
	}

	public static class ViewHolder {
		
		private SimpleDraweeView mImage;

		private TextView mName;

		private View mBg;
		
		private ImageView mSelect;
	}

	public void setSelected(int posotion) {
		this.mSelected = posotion;
	}
}
