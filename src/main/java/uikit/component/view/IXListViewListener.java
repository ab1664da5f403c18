package uikit.component.view;

/**
 * Pull-to-refresh and load-more requests of an XListView; id is the one given with the listener.
 */
public interface IXListViewListener {
    void onRefresh(int id);

    void onLoadMore(int id);
}
