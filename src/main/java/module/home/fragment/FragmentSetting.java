/*
 * Builds the settings screen from a background image, a camera connection label and six tappable
 * rows: camera, user manual, FAQ, notifications, feedback and more help. Each row is a
 * SettingEntity that keeps its own view and redraws its icon, title, badge and enabled state
 * through refreshView. A row's position in mSettingItemList is also its click index, which
 * onItemClicked maps to a web page or an activity. onResume re-checks the camera connection to
 * update the status label and to enable or disable the camera row, which is the first item.
 */
package module.home.fragment;

import android.content.Intent;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;

import foundation.helper.NetUtil;
import foundation.helper.SystemInfo;

import java.util.ArrayList;
import java.util.List;

import module.home.activity.CameraSettingActivity;
import module.home.activity.MoreHelpActivity;
import module.home.activity.NotificationFirstActivity;
import module.home.activity.UserFeedbackActivityFresh;
import module.utils.MultiLanguageUtil;

import uikit.component.BaseFragment;
import uikit.component.ToastUtil;
import uikit.component.Util;

/**
 * 配置页面
 */
public class FragmentSetting extends BaseFragment {
    private TextView mTvConnectStatus;
    /**
     * The order of this list is the click index used by onItemClicked, and onResume assumes the
     * camera row sits at index 0.
     */
    private List<SettingEntity> mSettingItemList = new ArrayList<SettingEntity>(6);

    private void initStr() {
        // Caches these four strings keyed by their own resource ids; initViews fills the map
        // before building any rows.
        mStringArray.put(R.string.state_of_connect, getString(R.string.state_of_connect));
        mStringArray.put(R.string.disconnected, getString(R.string.disconnected));
        mStringArray.put(R.string.madv_user_helper, getString(R.string.madv_user_helper));
        mStringArray.put(R.string.madv_q_a, getString(R.string.madv_q_a));

    }

    /**
     * Field initializers run at construction, so this map exists before initStr uses it even
     * though it is declared later.
     */
    private SparseArray<String> mStringArray = new SparseArray<String>(4);

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        initStr();
        //设置背景图片
        SimpleDraweeView sdv = (SimpleDraweeView) getViewById(R.id.img_bg);
        sdv.setImageURI(Util.getUriForRes(R.drawable.img_setting_bg));

        //相机连接状态
        mTvConnectStatus = (TextView) getViewById(R.id.tv_connect_status);

        LinearLayout itemContainer = (LinearLayout) getViewById(R.id.ll_setting_item_container);

        SettingEntity enCamera=new SettingEntity(R.drawable.selector_setting_icon_camera, R.string.camera);
        // The camera row starts disabled unless the camera is really connected; onResume sets this
        // again.
        enCamera.enabled=isRealConnectToCamera();
        mSettingItemList.add(enCamera);
        mSettingItemList.add(new SettingEntity(R.drawable.img_setting_icon_manual, R.string.madv_user_helper));
        mSettingItemList.add(new SettingEntity(R.drawable.img_setting_icon_faq, R.string.madv_q_a));

        SettingEntity enNotification = new SettingEntity(R.drawable.img_setting_icon_notification, R.string.system_notification);
        //判断App,固件,是否需要升级
        {
            // The new-message badge shows when either the app or the firmware needs an update.
            enNotification.hasNewMsg = SystemInfo.needUpdateApp(getActivity()) || SystemInfo.needUpdateFirm(getActivity());
        }

        mSettingItemList.add(enNotification);
        mSettingItemList.add(new SettingEntity(R.drawable.img_setting_icon_feedback, R.string.feedback));
        mSettingItemList.add(new SettingEntity(R.drawable.img_setting_icon_more_help, R.string.more_help));

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final int N = mSettingItemList.size();
        for (int i = 0; i < N; i++) {
            final SettingEntity en = mSettingItemList.get(i);
            en.iteView = inflater.inflate(R.layout.item_setting, itemContainer, false);
            // Copied into a final local so that each anonymous listener keeps its own row index.
            final int finalI = i;
            en.iteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(finalI);
                }
            });
            // Must come after inflation, because refreshView looks up children of iteView.
            en.refreshView();
            itemContainer.addView(en.iteView);
        }
    }

    private class SettingEntity {
        int iconResId;
        int title;
        String descStr;
        boolean hasNewMsg;
        /**
         * The row's view, assigned in initViews; refreshView dereferences it, so it must be set
         * first.
         */
        View iteView;
        boolean enabled = true;

        public SettingEntity(int iconResId, int title) {
            this.iconResId = iconResId;
            this.title = title;
        }

        void refreshView() {
            iteView.setEnabled(enabled);
            ImageView ivIcon = (ImageView) iteView.findViewById(R.id.iv_icon);
            ivIcon.setImageResource(iconResId);
            ivIcon.setEnabled(enabled);

            TextView tvTitle = (TextView) iteView.findViewById(R.id.tv_title);
            tvTitle.setText(title);
            tvTitle.setEnabled(enabled);


            // With no descStr, the description keeps whatever text the item layout gives it.
            if (descStr != null) {
                TextView tvDesc = (TextView) iteView.findViewById(R.id.tv_desc);
                tvDesc.setText(descStr);
            }

            View vNewMsg = iteView.findViewById(R.id.view_new_msg);
            // GONE rather than INVISIBLE, so the badge takes no space when there is nothing new.
            vNewMsg.setVisibility(hasNewMsg ? View.VISIBLE : View.GONE);
            iteView.findViewById(R.id.iv_arrow).setEnabled(enabled);
        }
    }


    private boolean isRealConnectToCamera() {
        // All three checks must hold: the network check reports a camera connection, the client
        // has a camera it is connecting to, and the client's state is STATE_CONNECTED.
        return NetUtil.isConnectedToCamera(getActivity()) && MVCameraClient.getInstance().connectingCamera() != null && MVCameraClient.getInstance().getState() == MVCameraClient.STATE_CONNECTED;
    }

    /**
     * 点击选项的事件
     * 在这里开启对应的界面
     *
     * @param index
     */
    private void onItemClicked(int index) {

        switch (index) {
            case 0:
                // The connection is rechecked at tap time; when the camera is not connected, the
                // tap does nothing.
                if (isRealConnectToCamera()) {

                    int state = MVCameraClient.getInstance().getWorkState();
                    // Only work states 0 and 1 open camera settings; any other state shows a
                    // please-wait toast and returns.
                    if (state != 0 && state != 1){
                        ToastUtil.toastShow(R.string.shoot_ing_pls_wait);
                        return;
                    }
                    Intent intent = new Intent(getActivity(), CameraSettingActivity.class);
                    startActivity(intent);
                }
                break;

            //手册
            case 1: {
                // The manual and FAQ URLs come from MultiLanguageUtil using the activity, and each
                // opens in a web page titled with its row's string.
                String userManualUrl = MultiLanguageUtil.getServerUserManualUrl(getActivity());
                Util.startActivityToWebPage(getActivity(), getString(R.string.madv_user_helper), userManualUrl);
                break;
            }

            //Q&A
            case 2: {
                String faqUrl = MultiLanguageUtil.getServerFaqUrl(getActivity());
                Util.startActivityToWebPage(getActivity(), getString(R.string.madv_q_a), faqUrl);
                break;
            }

            //通知
            case 3:
                NotificationFirstActivity.startActivity(getActivity());
                break;

            //反馈
            case 4:
                Intent intentFeedBack=new Intent();
                intentFeedBack.setClass(getActivity(), UserFeedbackActivityFresh.class);
                startActivity(intentFeedBack);
                break;

            //求助
            case 5:
                Intent intentMoreHelp=new Intent();
                intentMoreHelp.setClass(getActivity(), MoreHelpActivity.class);
                startActivity(intentMoreHelp);
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean connect=isRealConnectToCamera();
        // Both the selected state and the text follow the live connection, so the label's look and
        // wording stay in step.
        mTvConnectStatus.setSelected(connect);
        mTvConnectStatus.setText(connect ? R.string.state_of_connect : R.string.disconnected);
        //判断相机相关选项
        SettingEntity en=mSettingItemList.get(0);
        en.enabled=connect;
        en.refreshView();
    }

    public void onEvent(Object event) {

    }
}
