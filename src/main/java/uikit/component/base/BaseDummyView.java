/*
 * Inflates a layout into a detached root view and gives subclasses hooks around setup. The
 * constructor calls beforeInitViews, inflateRootView, initViews and afterInitViews in that order.
 * getViewById looks up views under that root with an unchecked cast to the caller's expected type.
 */
package uikit.component.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

public abstract class BaseDummyView<T extends View> implements OnClickListener {
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected T mRootView;

    public BaseDummyView(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        beforeInitViews();
        mRootView = inflateRootView();
        initViews();
        afterInitViews();
    }

    protected void beforeInitViews() {
    }

    protected void afterInitViews() {
    }

    protected T inflateRootView() {
        // Subclasses need to override getLayoutResId, because its default of 0 names no layout.
        // With a null parent, the layout's root params are not applied until the view is attached
        // somewhere.
        T rootView = (T) mInflater.inflate(getLayoutResId(), null);
        return rootView;
    }

    protected void initViews() {
    }

    public <E extends View> E getViewById(int id) {
        return (E) mRootView.findViewById(id);
    }

    public <E extends View> E getViewById(int id, OnClickListener listener) {
        E view = getViewById(id);
        // A null listener is skipped here rather than set on the view.
        if (view != null && listener != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    @Override
    public void onClick(View v) {

    }

    public T getRootView() {
        return mRootView;
    }

    public int getLayoutResId() {
        return 0;
    }
}
