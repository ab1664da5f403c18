/*
 * Backs a ViewPager that previews local images before sending. Each page is a new SimpleDraweeView
 * with fit-center scaling that loads the path at its position as a file Uri. instantiateItem adds
 * that view to the container at full size and destroyItem removes it. Because the view itself
 * serves as the page key, isViewFromObject compares by identity.
 */
package module.imagepicker.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;

/**
 * One full-screen page per local image path.
 */
public class SendImagePreviewAdapter extends PagerAdapter {

    private final Context mContext;
    private final ArrayList<String> mLocalPaths;

    public SendImagePreviewAdapter(Context context, ArrayList<String> localPaths) {
        mContext = context;
        mLocalPaths = localPaths;
    }

    @Override
    public int getCount() {
        // A null path list yields zero pages rather than failing.
        return mLocalPaths == null ? 0 : mLocalPaths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fresh view is built for every page and never reused, so only the pages the pager keeps
        // alive hold decoded images.
        SimpleDraweeView view = new SimpleDraweeView(mContext,
                new GenericDraweeHierarchyBuilder(mContext.getResources())
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .build());
        view.setImageURI(Uri.fromFile(new File(mLocalPaths.get(position))));
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
