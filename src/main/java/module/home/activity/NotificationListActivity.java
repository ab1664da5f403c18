/*
 * Shows the system notification list from MessegeListModel, with paging. init sets up the title
 * and the XListView, then calls startHeaderRefresh; it makes no direct fetch. Refresh calls
 * getMessege and load-more calls getMessegeMore, and both results arrive in OnHttpResponse.
 * OnHttpResponse replaces the adapter rows when the result is non-empty and turns the load-more
 * footer on or off from the result size. The boolean extra IS_FROM_UPDATE_DIALOG decides whether
 * the adapter starts with every item expanded.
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

import module.home.adapter.NotificationAdapter;
import module.home.view.TopView;
import module.model.MessegeListModel;
import module.protocol.SysmsgApi;

import uikit.component.BaseActivity;
import uikit.component.Util;
import uikit.component.view.IXListViewListener;
import uikit.component.view.XListView;

public class NotificationListActivity extends BaseActivity implements HttpApiResponse,IXListViewListener{
    /**
     * This is the intent extra key written by startActivity and read in init.
     */
    public static final String IS_FROM_UPDATE_DIALOG = "IS_FROM_UPDATE_DIALOG";
    private XListView mListView;
    private TopView mTopView;
    private MessegeListModel mMessegeListModel;
    private NotificationAdapter mNotificationAdapter;
    private TextView mTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.activity_notifaction_list);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        mMessegeListModel = new MessegeListModel(this);
        mTopView = (TopView) findViewById(R.id.list_top_view);
        mTitle = (TextView) mTopView.findViewById(R.id.top_view_title);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.system_notification);
        mListView = (XListView) findViewById(R.id.message_list);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this, 0);
        mListView.setAdapter(null);
        mListView.startHeaderRefresh();
        mListView.setFooterViewBackgroundColor(getResources().getColor(R.color.bg_color));
        mNotificationAdapter = new NotificationAdapter(this);
        // The extra defaults to false when the intent lacks it, so items stay collapsed unless a
        // caller asks otherwise.
        mNotificationAdapter.expandAll(getIntent().getBooleanExtra(IS_FROM_UPDATE_DIALOG, false));
        mListView.setAdapter(mNotificationAdapter);
    }

    @Override
    public void OnHttpResponse(HttpApi api) {
        if(api.getClass().equals(SysmsgApi.class)){
            mListView.stopRefresh();
            mListView.stopLoadMore();
            final int N = Util.getSize(mMessegeListModel.mResult);
            if (N > 0) {
                // When N is 0 the old rows are kept, because clearAndAddData runs only for a
                // non-empty result.
                mNotificationAdapter.clearAndAddData( mMessegeListModel.mResult);
            }
            // Load-more stays enabled only while the result fills the model's count. For example,
            // with count 20, a result of 20 rows keeps it on and 15 rows turns it off.
            mListView.setPullLoadEnable(N >= mMessegeListModel.count);
        }
    }

    @Override
    public void onRefresh(int id) {
        mMessegeListModel.getMessege(this);
    }

    @Override
    public void onLoadMore(int id) {
        mMessegeListModel.getMessegeMore(this);
    }


    /**
     * The fromUpdateDialog value is stored under IS_FROM_UPDATE_DIALOG and read by init in the new
     * activity.
     */
    public static void startActivity(Activity activity,boolean fromUpdateDialog){
        Intent intent = new Intent(activity,NotificationListActivity.class);
        intent.putExtra(IS_FROM_UPDATE_DIALOG, fromUpdateDialog);
        activity.startActivity(intent);
    }
}
