/*
 * Turns a ListView's scroll-state changes into start and stop calls on one OnScrollListener.
 * monitor stores the listener and installs a list scroll listener. That listener hands each new
 * state to change, which compares it with the last state.
 */
package uikit.component.scroll;

import android.widget.AbsListView;
import android.widget.ListView;

public class ScrollMonitor {
    OnScrollListener scrollListener;
    ListView hostListView;
    /**
     * Starts at 0, which is SCROLL_STATE_IDLE, so the first move out of idle reports a start.
     */
    int currentState;

    public void monitor(ListView listView, OnScrollListener listener) {
        this.scrollListener = listener;
        attach(listView);
    }

    private void attach(ListView listView) {
        hostListView = listView;
        // Setting this replaces any scroll listener the list already had.
        hostListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                change(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void change(int state) {
        int oldState = currentState;
        currentState = state;
        if (oldState != currentState) {
            if (currentState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (scrollListener != null) {
                    scrollListener.onScroll(false);
                }
            } else if (oldState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (scrollListener != null) {
                    scrollListener.onScroll(true);
                }
            }
        }
    }
}
