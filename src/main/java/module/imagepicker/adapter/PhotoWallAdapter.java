/*
 * Grid of local images offered for import. Each cell shows the ImageInfo's thumbnail, plus a check
 * icon and a mask that reflect BaseListAdapter's selection state at that position. Tapping a cell
 * toggles its selection, rebinds all cells and posts SELECT_LOCAL_IMAGE_FOR_IMPORT.
 */
package module.imagepicker.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;

import java.io.File;

import module.CustomMessageConstant;
import module.protocol.ImageInfo;
import module.utils.ImageLoaderUtils;

import uikit.component.EventHelper;
import uikit.component.base.BaseListAdapter;

public class PhotoWallAdapter extends BaseListAdapter<ImageInfo> {

    public PhotoWallAdapter(Context context) {
        super(context);
    }

    @Override
    protected void fillUp(View convertView, final int position) {
        final ImageInfo imageInfo = getItem(position);

        SimpleDraweeView imageView = (SimpleDraweeView) convertView.findViewById(R.id.photo_wall_item_photo);
        View mBg = convertView.findViewById(R.id.mask);
        ImageView checkBox = (ImageView) convertView.findViewById(R.id.photo_wall_item_cb);

        // This value is fixed when the cell binds. After each tap, notifyDataSetChanged rebinds
        // the cell, so the click handler gets the updated state.
        final boolean isSelected = isSelected(position);
        checkBox.setImageResource(isSelected?R.drawable.img_check_3_sel:R.drawable.img_check_3);
        mBg.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelected(position, !isSelected);
                notifyDataSetChanged();
                EventHelper.post(CustomMessageConstant.SELECT_LOCAL_IMAGE_FOR_IMPORT);
            }
        });

        // thumbPath must be non-null, because new File(null) throws a NullPointerException.
        String showPath = imageInfo.thumbPath;
        ImageLoaderUtils.getInstance().setImage(imageView, Uri.fromFile(new File(showPath)));
    }

    @Override
    protected int getItemLayoutResId(int position) {
        return R.layout.local_photo_wall_item;
    }
}
