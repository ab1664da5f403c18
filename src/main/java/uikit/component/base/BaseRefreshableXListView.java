/*
 * Drives a list with pull-to-refresh and load-more. The constructor builds the view and adapter,
 * can show local data first, and can start a header refresh. onRefresh and onLoadMore run the
 * subclass fetch through BackgroundTaskHelper.exec, then in onUICall turn the result into a list
 * and update the adapter, the paging state and the empty view. mIsRefreshing and mIsLoadingMore
 * allow one pending request of each kind. A null list counts as failure, which rolls back
 * load-more paging and runs the error hooks.
 */
package uikit.component.base;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import java.util.List;

import module.model.BackgroundTaskHelper;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.Util;
import uikit.component.view.IXListViewListener;
import uikit.component.view.XListView;

public abstract class BaseRefreshableXListView<RE, E> implements IXListViewListener,
        AdapterView.OnItemClickListener,
        ILifeCycle {
    protected FrameLayout mRootView;
    protected XListView mListView;
    protected BaseListAdapter<E> mAdapter;
    protected Context mContext;
    protected LayoutInflater mInflater;

    protected boolean mIsRefreshing;
    protected boolean mIsLoadingMore;
    protected boolean mHasNoMore;
    /**
     * When true, postInitViews fills the adapter from loadLocalData before any refresh runs.
     */
    protected boolean mWillLoadLocal = true;

    protected int mPageCount;
    protected int mStartIndex;
    protected String mCacheKey;
    /**
     * Page size. A page shorter than this marks the end of the data in checkHasMore.
     */
    protected int COUNT_PER_PAGE = 10;
    protected boolean mWillAutoRefresh = true;

    protected View mEmptyView;
    protected TextView mTvDefaultEmptyView;

    private boolean mIsRegisterEvent;

    public BaseRefreshableXListView(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // initViews runs from this constructor, so overrides such as initAdapter run before any
        // subclass field is initialized.
        initViews();
        // When the host is a BaseActivity, the adapter is registered with that activity's
        // lifecycle.
        if (mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).addLifeCycleComponent(mAdapter);
        }
        // postInitViews reads mWillLoadLocal and mWillAutoRefresh as their field initializers set
        // them, because a subclass constructor body has not run yet.
        postInitViews();
    }

    public void registerEventListener() {
        EventHelper.register(this);
        mIsRegisterEvent = true;
    }

    protected List<E> loadLocalData() {
        return null;
    }

    protected void postInitViews() {
        // The 0 is the id handed back to onRefresh and onLoadMore, and both ignore it.
        mListView.setXListViewListener(this, 0);
        if (mWillLoadLocal) {
            mAdapter.clearAndAddData(loadLocalData());
            mListView.loadMoreHide();
            checkAdapterSize();
        }
        if (mWillAutoRefresh) {
            mListView.startHeaderRefresh();
        }
    }

    public BaseListAdapter<E> getAdapter() {
        return mAdapter;
    }

    protected void initViews() {
        mRootView = (FrameLayout) mInflater.inflate(R.layout.view_x_listview, null, false);
        mTvDefaultEmptyView = (TextView) mRootView.findViewById(R.id.tv_default_empty_view);
        mEmptyView = mTvDefaultEmptyView;
        mListView = initListView();
        mListView.setOnItemClickListener(this);
        mAdapter = initAdapter();
        mListView.setAdapter(mAdapter);
    }

    public void setDefaultEmptyViewText(int resId) {
        if (mTvDefaultEmptyView != null) {
            mTvDefaultEmptyView.setText(resId);
        }
    }

    public void setEmptyView(View emptyView) {
        if (mTvDefaultEmptyView != null) {
            mTvDefaultEmptyView.setVisibility(View.GONE);
        }
        // The default text view belongs to the layout and is only hidden, never removed. A custom
        // view added earlier is removed before the new one is added, centered.
        if (mEmptyView != null && mEmptyView != mTvDefaultEmptyView) {
            mRootView.removeView(mEmptyView);
        }

        // When null is passed, mEmptyView is left pointing at the previous view.
        if (emptyView != null && mRootView != null) {
            mEmptyView = emptyView;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            mRootView.addView(emptyView, layoutParams);
        }
    }

    public View getRootView() {
        return mRootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    protected XListView initListView() {
        XListView listView = mRootView.findViewById(R.id.list_view);
        return listView;
    }

    protected abstract BaseListAdapter<E> initAdapter();

    public void preRefresh() {
        // Resets to the first page and clears the cache key and the end-of-data flag before the
        // fetch, so doOnRefresh sees the reset values.
        mStartIndex = 0;
        mPageCount = 0;
        mCacheKey = "";
        mHasNoMore = false;
    }

    public void preLoadMore() {
        mPageCount++;
        // Paging advances before the fetch, so doOnLoadMore reads the next page. After one load
        // with a page size of 10, mPageCount is 1 and mStartIndex is 10.
        mStartIndex += COUNT_PER_PAGE;
    }

    @Override
    public void onRefresh(int id) {
        // Further pulls while a refresh is pending are ignored; only the result callback clears
        // the flag.
        if (!mIsRefreshing) {
            mIsRefreshing = true;
            preRefresh();
            BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<RE>() {
                @Override
                public RE run() {
                    return doOnRefresh();
                }
            }, new BackgroundTaskHelper.CallbackAdapter<RE>() {
                @Override
                public void onUICall(RE re) {
                    mIsRefreshing = false;
                    List<E> list = transformForRefresh(re);
                    onRefreshCompleted(list, re);
                }
            });
        }
    }

    protected abstract RE doOnRefresh();

    @Override
    public void onLoadMore(int id) {
        // Load-more is also skipped once mHasNoMore is set by a short page; preRefresh clears that
        // flag again.
        if (!mIsLoadingMore && !mHasNoMore) {
            mIsLoadingMore = true;
            preLoadMore();
            BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<RE>() {
                @Override
                public RE run() {
                    return doOnLoadMore();
                }
            }, new BackgroundTaskHelper.CallbackAdapter<RE>() {
                @Override
                public void onUICall(RE re) {
                    mIsLoadingMore = false;
                    List<E> list = transformForLoadMore(re);
                    onLoadMoreCompleted(list, re);
                }
            });
        }
    }

    protected abstract RE doOnLoadMore();

    protected abstract List<E> transformForLoadMore(RE re);

    protected abstract List<E> transformForRefresh(RE re);

    protected void onRefreshError(RE re) {

    }

    protected void onLoadMoreError(RE re) {

    }

    /**
     * Hides load-more, shows mEmptyView, and writes a fixed text into the default text view, even
     * when a custom empty view has replaced it.
     */
    protected void onNoContent() {
        mListView.loadMoreHide();
        mEmptyView.setVisibility(View.VISIBLE);
        mTvDefaultEmptyView.setText(R.string.no_production);
    }

    protected void checkAdapterSize() {
        if (mAdapter.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            onNoContent();
        }
    }

    protected void checkHasMore(List<E> list) {
        if (list != null) {
            // With a page size of 10, a page of 7 sets mHasNoMore, while a page of 10 leaves it
            // false even if the next page is empty. Pull-load is toggled only while the adapter
            // has items, and a null list changes nothing.
            mHasNoMore = list.size() < COUNT_PER_PAGE;
            if (mAdapter.getCount() > 0) {
                mListView.setPullLoadEnable(!mHasNoMore);
            }
        }

    }

    protected void onRefreshCompleted(List<E> list, RE re) {
        mListView.stopRefresh();
        // The adapter is replaced only when Util.isNotEmpty accepts the list; otherwise the
        // current rows stay.
        if (Util.isNotEmpty(list)) {
            mAdapter.clearAndAddData(list);
        }
        // The empty view is hidden first; checkAdapterSize shows it again if the adapter is still
        // empty.
        mEmptyView.setVisibility(View.GONE);
        checkAdapterSize();
        checkHasMore(list);
        // The error hook runs only after the list, empty view and paging state have been updated.
        if (list == null) {
            onRefreshError(re);
        }
    }

    protected void onLoadMoreCompleted(List<E> list, RE re) {
        mListView.stopLoadMore();
        mAdapter.addData(list);
        checkHasMore(list);
        if (list == null) {
            // This undoes preLoadMore so the next attempt asks for the same page. A failed second
            // page moves 10/1 back to 0/0, and the retry requests index 10 again.
            mPageCount--;
            mStartIndex -= COUNT_PER_PAGE;
            onLoadMoreError(re);
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // Unregisters only if registerEventListener was called, keeping the two calls paired.
        if (mIsRegisterEvent) {
            EventHelper.unRegister(this);
        }
    }
}
