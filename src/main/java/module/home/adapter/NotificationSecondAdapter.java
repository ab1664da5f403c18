/*
 * Shows SYSMSGDETAIL rows with a version, a date and release text, and puts a history heading
 * above the second row. Only the first row can show a download button, which appears when its
 * version compares above the installed app version or the camera version. The button starts
 * UpdateService after a Wi-Fi check and a one-second progress dialog. For firmware,
 * isLatestFirmwareDownload is checked first, and if the offered file is already in the local
 * download folder, a toast is shown instead.
 */
package module.home.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.UiThreadExecutor;

import foundation.helper.SystemInfo;

import java.io.File;

import module.home.update.UpdateService;
import module.protocol.SYSMSG;
import module.protocol.SYSMSGDETAIL;
import module.utils.WifiChecker;

import uikit.component.MyProgressDialog;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BaseListAdapter;

public class NotificationSecondAdapter extends BaseListAdapter<SYSMSGDETAIL> {

    /**
     * Folder where isLatestFirmwareDownload looks for the locally stored firmware file.
     */
    private String firmwareLocalPath = AppStorageManager.getDownloadDir() + "/MadV/download/bin/";

    public NotificationSecondAdapter(Context context) {
        super(context);
    }

    @Override
    protected void fillUp(View convertView, int position) {
        final SYSMSGDETAIL sysmsgdetail = getItem(position);

        TextView tvHistoryTitle = (TextView) getViewById(convertView, R.id.history_title);
        TextView tvVersion = (TextView) getViewById(convertView, R.id.msg_version);
        TextView tvDate = (TextView) getViewById(convertView, R.id.msg_date);
        TextView tvContent = (TextView) getViewById(convertView, R.id.msg_content);
        TextView tvDownloadBtn = (TextView) getViewById(convertView, R.id.msg_download_btn);

        // The heading sits above the second row and separates the first entry from the rest.
        tvHistoryTitle.setVisibility((position == 1) ? View.VISIBLE : View.GONE);
        tvVersion.setText("V" + sysmsgdetail.version);
        tvDate.setText(sysmsgdetail.createtime);

        if (Util.isNotEmpty(sysmsgdetail.sysinfo)) {
            // Replaces each two-character sequence of a backslash and n with a real line break, so
            // text stored as "a\nb" shows on two lines.
            String temp = sysmsgdetail.sysinfo.replace("\\n", "\n");
            tvContent.setText(temp);
        } else {
            tvContent.setText("");
        }
        // An empty current or message version hides the button, since no comparison can be made.
        if (position == 0) {
            if (sysmsgdetail.sys == SYSMSG.SYS_ANDROID) {
                String curAppVersion = SystemInfo.getAppVersionName(mContext);
                if (Util.isAllNotEmpty(curAppVersion, sysmsgdetail.version)) {
                    boolean canShow = Util.compareVersion(sysmsgdetail.version, curAppVersion) > 0;
                    tvDownloadBtn.setVisibility(canShow ? View.VISIBLE : View.GONE);
                } else {
                    tvDownloadBtn.setVisibility(View.GONE);
                }
            } else if (sysmsgdetail.sys == SYSMSG.SYS_FIRMWARE) {
                String curFirmVersion = SystemInfo.getCameraVersionName(mContext);
                if (Util.isAllNotEmpty(curFirmVersion, sysmsgdetail.version)) {
                    boolean canShow = Util.compareVersion(sysmsgdetail.version, curFirmVersion)>0;
                    tvDownloadBtn.setVisibility(canShow ? View.VISIBLE : View.GONE);
                } else {
                    tvDownloadBtn.setVisibility(View.GONE);
                }
            }
        } else {
            tvDownloadBtn.setVisibility(View.GONE);
        }

        // The listener is set on every row, but the button is hidden except on the first row, and
        // sys values other than the two known ones do nothing.
        tvDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sysmsgdetail.sys == SYSMSG.SYS_ANDROID) {
                    startDownload(true, sysmsgdetail.url, sysmsgdetail.version);

                } else if (sysmsgdetail.sys == SYSMSG.SYS_FIRMWARE) {
                    if (isLatestFirmwareDownload(sysmsgdetail.version, sysmsgdetail.url)) {
                        ToastUtil.toastShow(R.string.latest_firmware_already_download_connect_to_update);
                    } else {
                        startDownload(false, sysmsgdetail.url, sysmsgdetail.version);
                    }
                }
            }
        });

    }

    @Override
    protected int getItemLayoutResId(int position) {
        return R.layout.notifaction_second_item;
    }

    private void startDownload(boolean soft, String url, String versionName) {
        // Resets the saved cancel time to null before each download started here.
        SystemInfo.setLatestCancelDownloadTime(mContext, null);
        final Intent service = new Intent(mContext.getApplicationContext(), UpdateService.class);
        service.putExtra("download_url", url);
        // 0 = app update, 1 = firmware update
        service.putExtra("download_type", soft ? 0 : 1);
        service.putExtra("download_name", versionName);

        // WifiChecker is given the non-Wi-Fi message and two options; the download only proceeds
        // through the ok option, and the cancel option does nothing.
        WifiChecker.obtain(mContext)
                .message(R.string.current_net_is_not_wifi)
                .okOptions(new WifiChecker.Options() {
                    @Override
                    public void call() {
                        final MyProgressDialog dialog = new MyProgressDialog(mContext, getString(R.string.update_downloading));
                        // The dialog cannot be dismissed with the back key, so it stays up for the
                        // full second before the service starts.
                        dialog.setCancelable(false);
                        dialog.show();
                        // After 1000 ms the task named "StartUpdate" closes the dialog and starts
                        // the service with the prepared intent.
                        UiThreadExecutor.runTask("StartUpdate", new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                mContext.startService(service);
                            }
                        }, 1000);
                    }
                })
                .cancelOptions(new WifiChecker.Options() {
                    @Override
                    public void call() {
                        //Nothing
                    }
                })
                .check();
    }

    /**
     * Returns true only when every one of these holds: the offered version compares above the
     * camera's, a local version is recorded, the URL ends with the local file name, that file
     * exists in firmwareLocalPath, and the offered version is not above the local one. For
     * example, if compareVersion ranks 1.2 above 1.0, then a camera on 1.0 with 1.2 offered and a
     * local 1.2 file present gives true, while a local 1.1 gives false, so the download starts.
     */
    private boolean isLatestFirmwareDownload(String versionName, String downloadUrl) {
        boolean download = false;
        String cameraFirmwareVersion = SystemInfo.getCameraVersionName(mContext);
        String localFirmwareVersion = SystemInfo.getLocalVersionName(mContext);
        final String latestFirmwareVersion = versionName;
        if (Util.isAllNotEmpty(cameraFirmwareVersion, latestFirmwareVersion)) {
            int ret = Util.compareVersion(latestFirmwareVersion, cameraFirmwareVersion);
            if (ret > 0) {
                if (Util.isNotEmpty(localFirmwareVersion)) {
                    String fileName = SystemInfo.getLocalFWFileName(mContext);
                    // A URL that ends in another file name counts as not downloaded, even if a
                    // local file exists.
                    if (downloadUrl.endsWith(fileName)) {
                        File localFile = new File(firmwareLocalPath, fileName);
                        if (localFile.exists()) {
                            if (Util.compareVersion(latestFirmwareVersion, localFirmwareVersion) <= 0) {
                                download = true;
                            } else {
                                download = false;
                            }
                        }
                    }
                }
            }
        }

        return download;
    }

}
