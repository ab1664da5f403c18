/*
 * Shows the system notification list. onCreate sets the layout, then initViews sets up the title
 * bar, a pull-to-refresh XListView with an empty view and an adapter, and starts the first
 * SysMsgListModel fetch. OnHttpResponse handles the reply: it stops both list indicators and
 * replaces the adapter rows with the model's mResult when that result is non-empty.
 * Pull-to-refresh and load-more both call the same getMessage, so load-more fetches the same list
 * again rather than a next page.
 */
package module.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenrinex.madv.R;

import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import module.home.adapter.NotificationFirstAdapter;
import module.home.view.TopView;
import module.model.SysMsgListModel;
import module.protocol.SysMsgListApi;

import uikit.component.BaseActivity;
import uikit.component.Util;
import uikit.component.view.IXListViewListener;
import uikit.component.view.XListView;

public class NotificationFirstActivity extends BaseActivity implements HttpApiResponse,IXListViewListener{
    private XListView mListView;
    private TopView mTopView;

    private SysMsgListModel sysMsgListModel;
    private NotificationFirstAdapter mNotificationAdapter;

    private TextView mTvEmpty;
    private TextView mTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.activity_notification_first);

        initViews();
    }

    @SuppressWarnings("deprecation")
    private void initViews() {

        mTopView = (TopView) findViewById(R.id.list_top_view);
        mTitle = (TextView) mTopView.findViewById(R.id.top_view_title);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.system_notification);

        mListView = (XListView) findViewById(R.id.message_list);
        mListView.setPullRefreshEnable(true);
        // The 0 passed here comes back as the id argument of onRefresh and onLoadMore, which
        // ignore it.
        mListView.setXListViewListener(this, 0);
        mListView.setFooterViewBackgroundColor(getResources().getColor(R.color.bg_color));
        mTvEmpty = getViewById(R.id.tv_empty);
        // The list shows mTvEmpty while the adapter has no rows.
        mListView.setEmptyView(mTvEmpty);

        mNotificationAdapter = new NotificationFirstAdapter(this);
        mListView.setAdapter(mNotificationAdapter);

        sysMsgListModel = new SysMsgListModel(this);
        // The reply to this first request arrives in OnHttpResponse, which reads the rows from
        // sysMsgListModel.mResult.
        sysMsgListModel.getMessage(this);
    }

    @Override
    public void OnHttpResponse(HttpApi api) {

        // This is an exact class match, so replies from any other API type, including subclasses,
        // are ignored.
        if(api.getClass().equals(SysMsgListApi.class)){
            mListView.stopRefresh();
            mListView.stopLoadMore();
            final int N = Util.getSize(sysMsgListModel.mResult);
            // An empty result leaves the previous rows in place, so a refresh that returns nothing
            // does not clear the list.
            if (N > 0) {
                mNotificationAdapter.clearAndAddData(sysMsgListModel.mResult);
            }
        }
    }
    @Override
    public void onRefresh(int id) {
        sysMsgListModel.getMessage(this);
    }

    @Override
    public void onLoadMore(int id) {
        sysMsgListModel.getMessage(this);
    }


    public static void startActivity(Activity activity){
        Intent intent = new Intent(activity, NotificationFirstActivity.class);
        activity.startActivity(intent);

    }
}
