/*
 * Lists the detail messages for one system notification type. init reads the type (default 1) and
 * an optional title from the intent, sets up the list with pull-to-refresh, load-more and an empty
 * view, and makes the first getMessageDetail call. Refresh repeats getMessageDetail and load-more
 * calls getMessageDetailMore, each with the same type. OnHttpResponse uses the request id of the
 * reply to choose: a non-empty id appends rows and an empty id replaces them.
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

import module.home.adapter.NotificationSecondAdapter;
import module.home.view.TopView;
import module.model.SysMsgDetailListModel;
import module.protocol.SysMsgDetailListApi;

import uikit.component.BaseActivity;
import uikit.component.Util;
import uikit.component.view.IXListViewListener;
import uikit.component.view.XListView;

public class NotificationSecondActivity extends BaseActivity implements HttpApiResponse,IXListViewListener{
    /**
     * These are intent extra keys read in init. The static startActivity below sets neither of
     * them.
     */
    public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    private XListView mListView;
    private TopView mTopView;

    private SysMsgDetailListModel sysMsgDetailListModel;
    private NotificationSecondAdapter mNotificationAdapter;
    private TextView mTvEmpty;

    private TextView mTitle;
    /**
     * Starts at 1 and is overwritten in init from NOTIFICATION_TYPE. It is sent with every detail
     * request.
     */
    private  int type = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.activity_notification_second);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        mTopView = (TopView) findViewById(R.id.list_top_view);
        mTitle = (TextView) mTopView.findViewById(R.id.top_view_title);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.system_notification);

        mListView = (XListView) findViewById(R.id.message_list);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        mListView.setXListViewListener(this, 0);
        mListView.setFooterViewBackgroundColor(getResources().getColor(R.color.bg_color));
        mTvEmpty = getViewById(R.id.tv_empty);
        mListView.setEmptyView(mTvEmpty);

        String title = getIntent().getStringExtra(NOTIFICATION_TITLE);
        type = getIntent().getIntExtra(NOTIFICATION_TYPE,1);
        // The title changes only for a non-empty extra; otherwise the system_notification string
        // set above stays.
        if (Util.isNotEmpty(title)) {
            mTitle.setText(title);
        }

        mNotificationAdapter = new NotificationSecondAdapter(this);
        mListView.setAdapter(mNotificationAdapter);

        sysMsgDetailListModel = new SysMsgDetailListModel(this);
        sysMsgDetailListModel.getMessageDetail(this,  type);
    }

    @Override
    public void OnHttpResponse(HttpApi api) {

        if(api.getClass().equals(SysMsgDetailListApi.class)){
            mListView.stopRefresh();
            mListView.stopLoadMore();
            // The cast cannot fail, because the class check above has already matched
            // SysMsgDetailListApi.
            SysMsgDetailListApi detailListApi = (SysMsgDetailListApi)api;
            // A request carrying an id is treated as a follow-up page, so its rows are appended,
            // and only when the result is non-empty.
            if (Util.isNotEmpty(detailListApi.request.id)) {
                final int N = Util.getSize(sysMsgDetailListModel.mResult);
                if (N > 0) {
                    mNotificationAdapter.addData(sysMsgDetailListModel.mResult);
                }

            } else {
                // With no id the rows are replaced by mResult. Unlike the append branch, this runs
                // without a size check.
                mNotificationAdapter.clearAndAddData(sysMsgDetailListModel.mResult);

            }
        }
    }

    @Override
    public void onRefresh(int id) {
        sysMsgDetailListModel.getMessageDetail(this, type);
    }

    @Override
    public void onLoadMore(int id) {
        sysMsgDetailListModel.getMessageDetailMore(this, type);
    }


    /**
     * No extras are added, so the screen opens with type 1 and the default title.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, NotificationSecondActivity.class);

        activity.startActivity(intent);

    }
}
