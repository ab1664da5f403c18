/*
 * Specializes the refreshable list for an HttpResult whose obj is the item list itself, which both
 * transforms return with an unchecked cast. On a failed refresh or load-more, re.msg is passed to
 * ToastUtil.toastShow when Util.isNotEmpty accepts it.
 */
package uikit.component.base;

import android.content.Context;

import foundation.fds.HttpResult;

import java.util.List;

import uikit.component.ToastUtil;
import uikit.component.Util;

public abstract class BaseRefreshableXListViewWithHttpResult<E> extends BaseRefreshableXListView<HttpResult, E> {

    public BaseRefreshableXListViewWithHttpResult(Context context) {
        super(context);
    }

    @Override
    protected List<E> transformForRefresh(HttpResult re) {
        return (List<E>) re.obj;
    }

    @Override
    protected List<E> transformForLoadMore(HttpResult re) {
        return (List<E>) re.obj;
    }

    /**
     * The base class calls this only when the transformed list is null; a null result shows
     * nothing.
     */
    @Override
    protected void onRefreshError(HttpResult re) {
        if (re != null && Util.isNotEmpty(re.msg)) {
            ToastUtil.toastShow(re.msg);
        }
    }

    @Override
    protected void onLoadMoreError(HttpResult re) {
        if (re != null && Util.isNotEmpty(re.msg)) {
            ToastUtil.toastShow(re.msg);
        }
    }
}
