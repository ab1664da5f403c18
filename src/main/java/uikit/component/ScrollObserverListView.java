/*
 * Relays every scroll change the ListView reports to at most one optional listener, and does so
 * only after the ListView's own handling has run. With no listener set, the view behaves as a
 * plain ListView.
 */
package uikit.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that reports its scroll changes.
 */
public class ScrollObserverListView extends ListView {

    public interface OnScrollChangedListener {
        /**
         * Gets the new horizontal and vertical scroll positions first, then the old ones, exactly
         * as the view received them.
         */
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Setting a new listener replaces the old one, and setting null stops the callbacks.
     */
    private OnScrollChangedListener mOnScrollChangedListener;

    public ScrollObserverListView(Context context) {
        super(context);
    }

    public ScrollObserverListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollObserverListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The null check lets the list scroll normally before any listener is attached.
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
