/*
 * Lists SYSMSG summaries for app notices and camera firmware notices. Each row shows a title
 * chosen by sys, along with the date and the text. A red mark appears when the message's version
 * compares above the current app version or the camera version from SystemInfo. Tapping a row
 * opens NotificationSecondActivity, passing the title and the sys type as extras.
 */
package module.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenrinex.madv.R;

import foundation.helper.SystemInfo;

import module.home.activity.NotificationSecondActivity;
import module.protocol.SYSMSG;

import uikit.component.Util;
import uikit.component.base.BaseListAdapter;

public class NotificationFirstAdapter extends BaseListAdapter<SYSMSG> {
    public NotificationFirstAdapter(Context context) {
        super(context);
    }

    @Override
    protected void fillUp(View convertView, int position) {
        final SYSMSG sysMsg = getItem(position);

        TextView tvTitle = (TextView) getViewById(convertView, R.id.msg_title);
        View vRedIcon = getViewById(convertView, R.id.msg_red_icon);
        TextView tvDate = (TextView) getViewById(convertView, R.id.msg_date);
        TextView tvContent = (TextView) getViewById(convertView, R.id.msg_content);

        // Only the two known sys values set the title and the red mark, while the date, text and
        // click handler are set for every row.
        if (sysMsg.sys == SYSMSG.SYS_ANDROID) {
            tvTitle.setText(R.string.soft_notification);
            // The current version is read again on each bind, so the mark follows an update
            // without rebuilding the adapter.
            String curAppVersion = SystemInfo.getAppVersionName(mContext);

            if (Util.isAllNotEmpty(curAppVersion, sysMsg.version)) {
                // The mark shows only when compareVersion of the message version against the
                // current version is positive; an empty version on either side hides it.
                boolean show = Util.compareVersion(sysMsg.version, curAppVersion) > 0;
                vRedIcon.setVisibility(show ? View.VISIBLE : View.GONE);
            } else {
                vRedIcon.setVisibility(View.GONE);
            }
        } else if (sysMsg.sys == SYSMSG.SYS_FIRMWARE) {
            tvTitle.setText(R.string.firm_notification);
            String curFirmVersion = SystemInfo.getCameraVersionName(mContext);
            if (Util.isAllNotEmpty(curFirmVersion, sysMsg.version)) {
                boolean show = Util.compareVersion(sysMsg.version, curFirmVersion) > 0;
                vRedIcon.setVisibility(show ? View.VISIBLE : View.GONE);
            } else {
                vRedIcon.setVisibility(View.GONE);
            }
        }
        tvDate.setText(sysMsg.createtime);
        tvContent.setText(sysMsg.sysinfo);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other sys value starts the activity with no extras.
                Intent intent = new Intent(mContext, NotificationSecondActivity.class);
                if (sysMsg.sys == SYSMSG.SYS_ANDROID) {
                    intent.putExtra("NOTIFICATION_TITLE", getString(R.string.soft_notification));
                    intent.putExtra("NOTIFICATION_TYPE", sysMsg.sys);
                } else if (sysMsg.sys == SYSMSG.SYS_FIRMWARE) {
                    intent.putExtra("NOTIFICATION_TITLE", getString(R.string.firm_notification));
                    intent.putExtra("NOTIFICATION_TYPE", sysMsg.sys);
                }
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    protected int getItemLayoutResId(int position) {
        return R.layout.notifaction_first_item;
    }
}
