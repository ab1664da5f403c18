/*
 * Specializes the refreshable list for an HttpResult whose obj holds a pair of item list and cache
 * key. Both transforms unwrap the pair, store the key in mCacheKey for later requests, and return
 * the list. A null pair yields null, which the base class treats as failure.
 */
package uikit.component.base;

import android.content.Context;

import foundation.fds.HttpResult;
import foundation.fds.ObjWrapper2;

import java.util.List;

public abstract class BaseRefreshableXListViewWithCacheKey<E> extends BaseRefreshableXListView<HttpResult, E> {

    public BaseRefreshableXListViewWithCacheKey(Context context) {
        super(context);
    }

    @Override
    protected List<E> transformForLoadMore(HttpResult re) {
        List<E> list = null;
        // re must not be null, and obj must be this pair type, or the cast fails with
        // ClassCastException.
        ObjWrapper2<List<E>, String> data = (ObjWrapper2<List<E>, String>) re.obj;
        if (data != null) {
            mCacheKey = data.obj2;
            list = data.obj;
        }
        return list;
    }

    @Override
    protected List<E> transformForRefresh(HttpResult re) {
        List<E> list = null;
        ObjWrapper2<List<E>, String> data = (ObjWrapper2<List<E>, String>) re.obj;
        if (data != null) {
            mCacheKey = data.obj2;
            list = data.obj;
        }
        return list;
    }

}
