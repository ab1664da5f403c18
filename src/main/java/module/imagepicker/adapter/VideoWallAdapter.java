/*
 * Binds each video cell of an import picker grid. It shows the duration, the video indicator, a
 * check icon and a mask that follow the selection state kept by the base adapter, and a thumbnail.
 * Tapping the thumbnail flips that cell's selection, redraws the list and posts a selection event
 * through EventHelper.
 */
package module.imagepicker.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;

import java.io.File;

import module.CustomMessageConstant;
import module.protocol.VideoInfo;
import module.utils.ImageLoaderUtils;

import uikit.component.EventHelper;
import uikit.component.Util;
import uikit.component.base.BaseListAdapter;

public class VideoWallAdapter extends BaseListAdapter<VideoInfo> {
	
	public VideoWallAdapter(Context context) {
		super(context);
	}
	
	@Override
	protected int getItemLayoutResId(int position) {
		return R.layout.local_video_wall_item_for_import;
	}
	
	@Override
	protected void fillUp(View convertView, final int position) {
		VideoInfo videoInfo = getItem(position);
		final SimpleDraweeView imageView = (SimpleDraweeView) convertView.findViewById(R.id.photo_wall_item_photo);
		View mBg = convertView.findViewById(R.id.mask);
		ImageView checkBox = (ImageView) convertView.findViewById(R.id.photo_wall_item_cb);
		TextView time = (TextView) convertView.findViewById(R.id.duration);
		
		getViewById(convertView, R.id.iv_video_indicator).setVisibility(View.VISIBLE);
		time.setVisibility(View.VISIBLE);
		
		// The click listener below captures this bind-time value. notifyDataSetChanged rebinds the
		// cell, so the next tap sees the updated state.
		final boolean isSelected = isSelected(position);
		checkBox.setImageResource(isSelected ? R.drawable.img_check_3_sel : R.drawable.img_check_3);
		mBg.setVisibility(isSelected ? View.VISIBLE : View.GONE);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelected(position,!isSelected);
				notifyDataSetChanged();
				EventHelper.post(CustomMessageConstant.SELECT_LOCAL_VIDEO_FOR_IMPORT);
			}
		});
		
		imageView.setTag(videoInfo.path);
		time.setText(videoInfo.time);
		String thumbPath = videoInfo.thumbPath;
		// Uses the stored thumbnail file when Util accepts it. Otherwise the image loader gets the
		// video path itself as a file: URI.
		if(Util.isValidFile(thumbPath)){
			imageView.setImageURI(Uri.fromFile(new File(thumbPath)));
		}else{
			ImageLoaderUtils.getInstance().setImage(imageView,"file:"+videoInfo.path);
		}

	}

}
