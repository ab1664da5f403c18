/*
 * Serves ready-made page views to a ViewPager. instantiateItem attaches a page's view and returns
 * that same view as the page key, isViewFromObject matches by identity, and destroyItem detaches
 * the view again. Views stay in the list rather than being rebuilt, so a page keeps its state
 * after being swiped away.
 */
package uikit.component.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over ready-made page views; each page may carry a title.
 */
public class BasePagerAdapter extends PagerAdapter {

    public static class Entity {
        public View view;
        public String title;

        public Entity(View view) {
            this(view, null);
        }

        public Entity(View view, String title) {
            this.view = view;
            this.title = title;
        }
    }

    /**
     * The list is held as given, so any change to it must be followed by notifyDataSetChanged.
     */
    protected List<Entity> mList;

    public BasePagerAdapter(List<Entity> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mList.get(position).view;
        // A page view may still sit in an earlier pager (the adapter was replaced).
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Detaching the view first matters because addView throws when a view already has a
        // parent.
        container.addView(view);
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

    @Override
    public CharSequence getPageTitle(int position) {
        return mList.get(position).title;
    }
}
