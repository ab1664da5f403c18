/*
 * Adds pull-to-refresh and load-more to a ListView through an inflated header and footer.
 * onTouchEvent grows the header's container while the list is pulled down at its top, and on a
 * release past the content height it calls startHeaderRefresh. A pull up at the end, or a tap on
 * the footer, calls startLoadMore. mRefreshing and mLoadingMore block repeat requests until
 * stopRefresh and stopLoadMore reset them.
 */
package uikit.component.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrinex.madv.R;

/**
 * ListView with a pull-down header that asks for a refresh and a footer that asks for more
 * (tapped, or pulled up at the end of the list). The listener is told with the id it was set with;
 * the owner ends the states with stopRefresh() and stopLoadMore().
 */
public class XListView extends ListView {
    /**
     * Divides the finger's travel, so the header grows by half of each move: 30 px down adds 15
     * px.
     */
    private static final float PULL_RESISTANCE = 2f;

    private IXListViewListener mListener;
    private int mListenerId;

    private View mHeaderView;
    private View mHeaderContainer;
    private View mHeaderProgress;
    private TextView mHeaderText;
    /**
     * Read from the layout params of the header content, so that layout must give a fixed height;
     * pulling the header open beyond this height arms a refresh.
     */
    private int mHeaderContentHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mRefreshing;

    private View mFooterView;
    private View mFooterContent;
    private View mFooterProgress;
    private TextView mFooterText;
    private boolean mEnablePullLoad = true;
    private boolean mLoadingMore;

    private float mLastY = -1;
    private boolean mPulledUp;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);

        mHeaderView = inflater.inflate(R.layout.view_xlistview_header, this, false);
        mHeaderContainer = mHeaderView.findViewById(R.id.xlistview_header_container);
        View headerContent = mHeaderView.findViewById(R.id.xlistview_header_content);
        mHeaderContentHeight = headerContent.getLayoutParams().height;
        mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progress);
        mHeaderText = (TextView) mHeaderView.findViewById(R.id.xlistview_header_text);
        // Added as not selectable, so the header row is not offered as a list item.
        addHeaderView(mHeaderView, null, false);

        mFooterView = inflater.inflate(R.layout.view_xlistview_footer, this, false);
        mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
        mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progress);
        mFooterText = (TextView) mFooterView.findViewById(R.id.xlistview_footer_text);
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(mFooterView, null, false);
        // Load-more is off until the owner turns it on.
        setPullLoadEnable(false);
    }

    public void setXListViewListener(IXListViewListener listener, int id) {
        mListener = listener;
        mListenerId = id;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // A refresh already under way keeps its header open; otherwise the header collapses at
        // once.
        if (!enable && !mRefreshing) {
            setHeaderVisibleHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Only the inner content is hidden; the footer row itself stays in the list.
        mFooterContent.setVisibility(enable ? VISIBLE : GONE);
        if (!enable) {
            // Disabling also ends a load in progress and resets the footer text.
            stopLoadMore();
        }
    }

    /**
     * Hides the footer until loading more is enabled again.
     */
    public void loadMoreHide() {
        setPullLoadEnable(false);
    }

    public void setFooterViewBackgroundColor(int color) {
        mFooterView.setBackgroundColor(color);
    }

    /**
     * Shows the refreshing header and asks the listener for a refresh.
     */
    public void startHeaderRefresh() {
        // Guards against a second request while one is running. The header opens to exactly the
        // content height, and the list scrolls to the top so the header shows.
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        setHeaderVisibleHeight(mHeaderContentHeight);
        mHeaderProgress.setVisibility(VISIBLE);
        mHeaderText.setText(R.string.xlistview_refreshing);
        setSelection(0);
        if (mListener != null) {
            mListener.onRefresh(mListenerId);
        }
    }

    public void stopRefresh() {
        mRefreshing = false;
        mHeaderProgress.setVisibility(GONE);
        mHeaderText.setText(R.string.xlistview_pull_to_refresh);
        setHeaderVisibleHeight(0);
    }

    public void stopLoadMore() {
        mLoadingMore = false;
        mFooterProgress.setVisibility(GONE);
        mFooterText.setText(R.string.xlistview_load_more);
    }

    private void startLoadMore() {
        // Ignores taps and pull-ups while load-more is disabled or a request is still outstanding.
        if (!mEnablePullLoad || mLoadingMore) {
            return;
        }
        mLoadingMore = true;
        mFooterProgress.setVisibility(VISIBLE);
        mFooterText.setText(R.string.xlistview_loading);
        if (mListener != null) {
            mListener.onLoadMore(mListenerId);
        }
    }

    private void setHeaderVisibleHeight(int height) {
        // The cast needs the header container's parent to be a LinearLayout. Negative heights from
        // an upward pull are clamped to 0, which hides the header.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
        lp.height = Math.max(0, height);
        mHeaderContainer.setLayoutParams(lp);
    }

    private int getHeaderVisibleHeight() {
        return mHeaderContainer.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPulledUp = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                // mLastY is -1 after a release or when this view missed ACTION_DOWN, so the first
                // move measures from its own position with a delta of 0.
                if (mLastY < 0) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header takes the move when the first row is showing and the pull is downward
                // or the header is already open, so an upward move closes it first. Returning true
                // keeps the list from scrolling meanwhile.
                if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / PULL_RESISTANCE));
                    // The text switches to release once the open height exceeds the content
                    // height, the same test ACTION_UP uses.
                    mHeaderText.setText(getHeaderVisibleHeight() > mHeaderContentHeight
                            ? R.string.xlistview_release_to_refresh : R.string.xlistview_pull_to_refresh);
                    setSelection(0);
                    return true;
                }
                // getCount includes the header and footer, so this holds when the footer row is
                // visible.
                if (deltaY < 0 && getLastVisiblePosition() == getCount() - 1) {
                    mPulledUp = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (!mRefreshing && getHeaderVisibleHeight() > 0) {
                    // Only a completed release past the content height starts a refresh; a cancel
                    // or a shorter pull collapses the header.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && getHeaderVisibleHeight() > mHeaderContentHeight) {
                        startHeaderRefresh();
                    } else {
                        setHeaderVisibleHeight(0);
                    }
                } else if (mPulledUp && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
