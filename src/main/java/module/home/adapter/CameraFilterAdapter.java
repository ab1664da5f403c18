/*
 * Binds ImageFilterBean entries into rows. BaseListAdapter takes the row layout from
 * getItemLayoutResId and calls fillUp for each position. Each row shows the filter name and its
 * icon in a Fresco SimpleDraweeView. The selected row is fully opaque with an overlay drawable,
 * and the others are dimmed to half opacity. setSelected redraws the list itself, but only when
 * the index actually changes.
 */
package module.home.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;
import com.zenrinex.madv.model.ImageFilterBean;

import java.util.List;

import module.imagepicker.utils.ScreenUtils;

import uikit.component.Util;
import uikit.component.base.BaseListAdapter;

public class CameraFilterAdapter extends BaseListAdapter<ImageFilterBean> {

    private int mSelected = 0;

    public CameraFilterAdapter(Context context, List<ImageFilterBean> list) {
        super(context);
        // mData is the base adapter's backing list, and it is assigned the caller's list by
        // reference, so later edits to that list show after a redraw.
        mData = list;
    }

    public void setSelected(int position){
        if(mSelected != position) {
            mSelected = position;
            notifyDataSetChanged();
        }
    }

    @Override
    protected void fillUp(View convertView, int position) {
        ImageFilterBean filter = getItem(position);
        SimpleDraweeView mImage = (SimpleDraweeView) getViewById(convertView, R.id.camera_filter_item_image);
        TextView mName = (TextView) getViewById(convertView, R.id.camera_filter_item_name);
        mName.setText(filter.name);

        // with at most 5 items, spread them evenly across the screen width
        if(getCount() <=5) {
            // For example, a 1080-pixel-wide screen with 4 filters gives rows 270 pixels wide;
            // with more than 5 items the rows keep their layout width.
            int itemWidth = ScreenUtils.getScreenW() / getCount();
            View viewWrapper = getViewById(convertView, R.id.ll_filter_item);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewWrapper.getLayoutParams();
            // Margins are cleared so the row widths add up to the full screen, and the width check
            // skips a layout request when a recycled row already has that width.
            if(lp != null && lp.width != itemWidth) {
                lp.setMargins(0, 0, 0, 0);
                lp.width = itemWidth;
                viewWrapper.requestLayout();
            }
        }

        String url = filter.iconPNGUri2;
        if (Util.isNotEmpty(url)) {
            Uri uri = Uri.parse(url);
            mImage.setImageURI(uri);
        } else {
            // Clears the image so a recycled row does not keep the previous filter's icon.
            mImage.setImageURI((Uri) null);
        }

        // A new hierarchy is built on every bind, because the overlay must be present on the
        // selected row and absent from recycled rows that were selected before.
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(mContext.getResources());
        if (position == mSelected) {
            mName.setSelected(true);
            GenericDraweeHierarchy hierarchy = builder.setFadeDuration(300).setOverlay(mContext.getDrawable(R.drawable.drawable_filter_selected)).build();
            mImage.setHierarchy(hierarchy);
            convertView.setAlpha(1f);
        } else {
            GenericDraweeHierarchy hierarchy = builder.setFadeDuration(300).build();
            mName.setSelected(false);
            mImage.setHierarchy(hierarchy);
            convertView.setAlpha(0.5f);
        }
    }

    @Override
    protected int getItemLayoutResId(int position) {
        return R.layout.camera_filter_item;
    }

}
