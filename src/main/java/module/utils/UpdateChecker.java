/*
 * Queries a version server for newer phone app, camera firmware and remote-controller firmware,
 * then decides which single update to offer. A caller gets an instance from an Activity that also
 * implements HttpApiResponse and calls one of the startCheck variants, which pass that object as
 * the response callback. It later calls endCheck or endCheckInMoreHelpPage, which read the results
 * that the shared VersionCheckModel holds. App and camera updates go through a dialog whose
 * confirm path asks for storage permission, runs a Wi-Fi check and starts UpdateService with the
 * download details. Remote-controller firmware downloads start as soon as write permission is
 * granted, and cancelling a dialog stores a time that throttles later automatic prompts.
 */
package module.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.UserAppConst;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.UiThreadExecutor;

import foundation.helper.SystemInfo;
import foundation.network.wrapper.HttpApiResponse;

import java.io.File;
import java.util.Date;

import module.CustomMessageConstant;
import module.home.activity.NotificationSecondActivity;
import module.home.update.UpdateService;
import module.model.VersionCheckModel;
import module.protocol.VERSION_INFO;

import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.SPHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

public class UpdateChecker
{
    private Context mContext;

    private Activity mActivity;

    private HttpApiResponse mHttpAPiResponse;
    private VersionCheckModel mVersionCheckModel;

    /**
     * Directory searched for downloaded camera firmware; isLatestFirmwareDownload and
     * needUpdateFirm join it with the file name from SystemInfo.getLocalFWFileName.
     */
    private String firmwareLocalPath = AppStorageManager.getDownloadDir() + "/MadV/download/bin/";
    /**
     * Same directory as firmwareLocalPath; needUpdateRemoter appends the file name by plain string
     * concatenation, so the trailing slash here is what separates directory and file.
     */
    private String remoterLocalPath = AppStorageManager.getDownloadDir() + "/MadV/download/bin/";

    /**
     * Private, so instances come only from obtain, which guarantees that mActivity and
     * mHttpAPiResponse are set.
     */
    private UpdateChecker()
    {
    }

    /**
     * The one context serves as the Activity for permission requests and as the HttpApiResponse
     * callback for the version request; any other context throws a RuntimeException. Each checker
     * creates its own VersionCheckModel, so results are read back only through the same instance.
     */
    public static UpdateChecker obtain(Context context)
    {
        UpdateChecker checker = new UpdateChecker();
        checker.mContext = context;
        if (context instanceof Activity && context instanceof HttpApiResponse)
        {
            checker.mHttpAPiResponse = (HttpApiResponse) context;
            checker.mActivity = (Activity) context;
        }
        else
        {
            throw new RuntimeException("context should be instanceof Activity and HttpApiResponse !!");
        }
        checker.mVersionCheckModel = new VersionCheckModel(context);
        return checker;
    }

    /**
     * 检测更新 相机和手机
     */
    public UpdateChecker startCheck()
    {
        // Sends app, phone serial, camera and remote versions in one request; the final false is
        // what the soft and firm variants pass as true, and VersionCheckModel.getVersion decides
        // what it changes. Returning this allows chaining.
        mVersionCheckModel.getVersion(mHttpAPiResponse, SystemInfo.getAppVersionName(mContext),
                SystemInfo.getPhoneSerialID(), SystemInfo.getCameraVersionName(mContext),
                SystemInfo.getCameraSerialID(mContext), SystemInfo.getRemoterVersionName(mContext), false);
        return this;
    }

    /**
     * 检测手机更新
     */
    public UpdateChecker startCheckSoft()
    {
        // Only the app version and phone serial are sent; camera and remote fields go as empty
        // strings.
        mVersionCheckModel.getVersion(mHttpAPiResponse, SystemInfo.getAppVersionName(mContext),
                SystemInfo.getPhoneSerialID(), "", "", "", true);
        return this;
    }

    /**
     * 检测相机固件更新
     */
    public UpdateChecker startCheckFirm()
    {
            // With no camera version name from SystemInfo, no request is sent and the method
            // simply returns this.
            String versionName = SystemInfo.getCameraVersionName(mContext);
            if (Util.isNotEmpty(versionName))
            {
                mVersionCheckModel.getVersion(mHttpAPiResponse, "", "",
                        SystemInfo.getCameraVersionName(mContext), SystemInfo.getCameraSerialID(mContext), "", true);
            }
        return this;
    }

    public void endCheck()
    {
        // Nothing happens unless rval is 0, not even the last-check timestamp. Updates are tried
        // in the order app, camera firmware, remote controller, and at most one is acted on per
        // call.
        if (mVersionCheckModel.rval == 0)
        {
            if (needUpdateSoft()) // 手机更新
            {
                // 之前取消过的话，需已隔天且超过六小时才再次提示
                Date latestCancelUpdateTime = SystemInfo.getLatestCancelDownloadTime(mContext);
                // A null cancel time means no cancel is on record, since confirming a download
                // clears it, so the dialog appears at once; otherwise checkUpdateTime must allow
                // it.
                if (latestCancelUpdateTime != null)
                {
                    if (checkUpdateTime(latestCancelUpdateTime))
                    {
                        showUpdateDialog(mVersionCheckModel.soft_version_info, true);
                    }
                }
                else
                {
                    showUpdateDialog(mVersionCheckModel.soft_version_info, true);
                }
            }
            else if (needUpdateFirm()) // 相机固件更新
            {
                // 之前取消过的话，需已隔天且超过六小时才再次提示
                Date latestCancelUpdateTime = SystemInfo.getLatestCancelDownloadTime(mContext);
                if (latestCancelUpdateTime != null)
                {
                    if (checkUpdateTime(latestCancelUpdateTime))
                    {

                        showUpdateDialog(mVersionCheckModel.firm_version_info, false);
                    }
                }
                else
                {
                    showUpdateDialog(mVersionCheckModel.firm_version_info, false);
                }

            }
            else if (needUpdateRemoter())
            {
                // Remote firmware gets no dialog and ignores the cancel throttle; the download
                // starts once permission is granted.
                checkPermissionAndUpdateRemoter(mVersionCheckModel.remoter_version_info);
            }
            // Stores the time of this successful check in USER_DATA preferences, whether or not
            // any prompt was shown.
            SPHelper.obtain(mContext, UserAppConst.USER_DATA).setLong(
                    "last_check_version_time", System.currentTimeMillis());

            // 保存从服务器获取到的最新版本号
            saveLatestVersionOnServer();
        }
    }

    /**
     * 设置页面进行检查
     */
    public void endCheckInMoreHelpPage()
    {
        // Manual check: unlike endCheck it ignores the cancel throttle and the remote controller,
        // writes no last-check time, and always gives feedback, either a dialog or one of two
        // toasts.
        if (mVersionCheckModel.rval == 0)
        {
            if (needUpdateSoft()) // 手机更新
            {
                showUpdateDialog(mVersionCheckModel.soft_version_info, true);
            }
            else if (needUpdateFirm()) // 相机固件更新
            {
                showUpdateDialog(mVersionCheckModel.firm_version_info, false);
            }
            else if (isLatestFirmwareDownload())
            {
                ToastUtil.toastShow(R.string.latest_firmware_already_download_connect_to_update);
            }
            else
            {
                ToastUtil.toastShow(R.string.already_latest_version);
            }
            // 保存从服务器获取到的最新版本号
            saveLatestVersionOnServer();
        }
    }

    /**
     * 保存从服务器获取到的最新版本号
     */
    private void saveLatestVersionOnServer()
    {
        // Each server version name is stored only when present and non-empty, so a missing entry
        // keeps the value saved earlier.
        if (mVersionCheckModel.soft_version_info != null)
        {
            String appVersionName = mVersionCheckModel.soft_version_info.version_name;
            if (Util.isNotEmpty(appVersionName))
            {
                SystemInfo.setAppLatestVersionOnServer(mContext, appVersionName);
            }
        }

        if (mVersionCheckModel.firm_version_info != null)
        {
            String appVersionName = mVersionCheckModel.firm_version_info.version_name;
            if (Util.isNotEmpty(appVersionName))
            {
                SystemInfo.setFirmLatestVersionOnServer(mContext, appVersionName);
            }
        }
    }

    /**
     * 检测最新相机固件是否已经下载
     */
    private boolean isLatestFirmwareDownload()
    {
        // True only when the server firmware is newer than the camera's, a local firmware version
        // is recorded, the download URL ends with the recorded file name, that file exists in
        // firmwareLocalPath, and the local version is not older than the server's. Example: camera
        // 1.0, server 1.2, local 1.2 with the file present gives true; local 1.1 gives false.
        boolean retValue = false;
        VERSION_INFO firm_version_info = mVersionCheckModel.firm_version_info;
        if (firm_version_info != null)
        {
            String cameraFirmwareVersion = SystemInfo.getCameraVersionName(mContext);
            String localFirmwareVersion = SystemInfo.getLocalVersionName(mContext);

            String latestFirmwareVersion = firm_version_info.version_name;

            if (Util.isAllNotEmpty(cameraFirmwareVersion, latestFirmwareVersion))
            {
                int ret = Util.compareVersion(latestFirmwareVersion, cameraFirmwareVersion);
                if (ret > 0)
                {
                    if (Util.isNotEmpty(localFirmwareVersion))
                    {
                        String fileName = SystemInfo.getLocalFWFileName(mContext);
                        if (firm_version_info.download_url.endsWith(fileName))
                        {
                            File localFile = new File(firmwareLocalPath, fileName);
                            if (localFile.exists())
                            {
                                // 本地已下载的固件不比服务器上的旧
                                if (Util.compareVersion(latestFirmwareVersion, localFirmwareVersion) <= 0)
                                {
                                    retValue = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return retValue;
    }

    private boolean needUpdateSoft()
    {
        // True only when both the installed and the server app versions are non-empty and
        // Util.compareVersion ranks the server one higher; missing data gives false.
        boolean needUpdate = false;
        VERSION_INFO soft_version_info = mVersionCheckModel.soft_version_info;
        if (soft_version_info != null)
        {
            String localSoftVersionName = SystemInfo.getAppVersionName(mContext);
            String latestSoftVersionName = soft_version_info.version_name;
            if (Util.isAllNotEmpty(localSoftVersionName, latestSoftVersionName))
            {
                int ret = Util.compareVersion(latestSoftVersionName, localSoftVersionName);
                if (ret > 0)
                {
                    needUpdate = true;
                }
            }
        }
        return needUpdate;
    }

    private boolean needUpdateFirm()
    {
        // Counterpart of isLatestFirmwareDownload that asks whether a download is still needed.
        // The server must beat the camera version, and then it is true if no local version is
        // recorded, the local one is older, the URL's file name differs, or the recorded file is
        // missing. Example: camera 1.0, server 1.2, local 1.2 with a matching existing file gives
        // false, so the settings check shows the already-downloaded toast.
        boolean needUpdate = false;
        VERSION_INFO firm_version_info = mVersionCheckModel.firm_version_info;
        if (firm_version_info != null)
        {
            String cameraFirmwareVersion = SystemInfo.getCameraVersionName(mContext);
            String localFirmwareVersion = SystemInfo.getLocalVersionName(mContext);

            String latestFirmwareVersion = firm_version_info.version_name;

            if (Util.isAllNotEmpty(cameraFirmwareVersion, latestFirmwareVersion))
            {
                int ret = Util.compareVersion(latestFirmwareVersion, cameraFirmwareVersion);
                if (ret > 0)
                {
                    // 服务器版本较新，再对比本地已下载的固件版本
                    if (Util.isEmpty(localFirmwareVersion))
                    {
                        needUpdate = true;
                    }
                    else
                    {
                        // 本地已下载的固件不比服务器上的旧
                        if (Util.compareVersion(latestFirmwareVersion, localFirmwareVersion) <= 0)
                        {
                            String fileName = SystemInfo.getLocalFWFileName(mContext);
                            // A different file name means the local download is another build, so
                            // a new download is requested.
                            if (firm_version_info.download_url.endsWith(fileName))
                            {
                                File localFile = new File(firmwareLocalPath, fileName);
                                if (!localFile.exists())
                                {
                                    needUpdate = true;
                                }
                            }
                            else
                            {
                                // 因为不一致,直接下载.
                                needUpdate = true;
                            }
                        }
                        else
                        {
                            needUpdate = true;
                        }
                    }

                }
            }
        }
        return needUpdate;
    }


    private boolean needUpdateRemoter()
    {
        // Same rule as needUpdateFirm for remote-controller firmware, except that no URL file name
        // is compared; only the existence of the recorded file under remoterLocalPath is checked.
        boolean needUpdate = false;
        VERSION_INFO remoter_version_info = mVersionCheckModel.remoter_version_info;
        if (remoter_version_info != null)
        {
            String remoterVersionName = SystemInfo.getRemoterVersionName(mContext);
            String localRWVersionName = SystemInfo.getLocalRWVersionName(mContext);

            String latestRemoterVersionName = remoter_version_info.version_name;

            if (Util.isAllNotEmpty(remoterVersionName, latestRemoterVersionName))
            {
                int ret = Util.compareVersion(latestRemoterVersionName, remoterVersionName);
                if (ret > 0)
                {
                    // 服务器版本较新，再对比本地已下载的遥控器固件版本
                    if (Util.isEmpty(localRWVersionName))
                    {
                        needUpdate = true;
                    }
                    else
                    {
                        // 本地已下载的固件不比服务器上的旧
                        if (Util.compareVersion(latestRemoterVersionName, localRWVersionName) <= 0)
                        {
                            String fileName = SystemInfo.getLocalRWFileName(mContext);
                            String localFilePath = remoterLocalPath + fileName;
                            File localFile = new File(localFilePath);
                            if (!localFile.exists())
                            {
                                needUpdate = true;
                            }
                        }
                        else
                        {
                            needUpdate = true;
                        }
                    }

                }
            }
        }
        return needUpdate;
    }

    public static boolean checkUpdateTime(Date cancelTime)
    {
        // True only when now falls on a different calendar date (year, month and day from
        // DateUtil) than cancelTime and is more than six hours later. Example: cancelled at 23:00,
        // at 02:00 next day the date differs but only 3 h passed, so false; at 05:01 it is true.
        // Cancelled at 08:00, at 20:00 the same day gives false despite 12 h.
        boolean retValue = false;

        Date nowTime = new Date();

        int year = DateUtil.getYear(nowTime);
        int month = DateUtil.getMonth(nowTime);
        int day = DateUtil.getDay(nowTime);

        long milliseconds = nowTime.getTime();

        int cancelYear = DateUtil.getYear(cancelTime);
        int cancelMonth = DateUtil.getMonth(cancelTime);
        int cancelDay = DateUtil.getDay(cancelTime);

        long cancelMilliseconds = cancelTime.getTime();

        boolean isNotSameUpdate = (year != cancelYear || month != cancelMonth || day != cancelDay);

        // 6 * 3600 * 1000 = 21,600,000 ms, which fits in int before it is added to the long value.
        if (isNotSameUpdate && milliseconds > cancelMilliseconds + 6 * 3600 * 1000)
        {
            retValue = true;
        }

        return retValue;
    }

    /**
     * soft picks app or firmware titles, button text, the detail page type and the download type.
     * The message is the server content followed by a clickable detail label.
     */
    private void showUpdateDialog(final VERSION_INFO info, final boolean soft)
    {
        // 追加查看更新详情的链接
        SpannableStringBuilder ssb = new SpannableStringBuilder(info.content);

        final String detailStr = mContext.getString(R.string.detail_with_brachets);
        SpannableString spStr = new SpannableString(detailStr);
        // Exclusive-exclusive span covering the whole label, so text inserted at its edges is not
        // clickable.
        spStr.setSpan(new ClickableSpan()
        {
            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                ds.setColor(0xff8da6df);
                // The link keeps its colour but loses the default underline.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget)
            {
                Intent intent = new Intent(mContext, NotificationSecondActivity.class);
                if (soft)
                {
                    intent.putExtra("NOTIFICATION_TITLE",
                            mContext.getString(R.string.soft_notification));
                    // NotificationSecondActivity receives type 2 for app notes and 3 for firmware
                    // notes.
                    intent.putExtra("NOTIFICATION_TYPE", 2);
                }
                else
                {
                    intent.putExtra("NOTIFICATION_TITLE",
                            mContext.getString(R.string.firm_notification));
                    intent.putExtra("NOTIFICATION_TYPE", 3);
                }
                mContext.startActivity(intent);
            }
        }, 0, detailStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append(spStr);

        // When the camera reports exactly this version string, the cancel button is hidden and the
        // dialog offers only the positive action.
        boolean forceUpdate = "1.3.85.70.5.11443".equals(SystemInfo.getCameraVersionName(mContext));
        BottomTextDialog.obtain(mContext)
                .content(ssb)
                .enableContentClickableSpan(true)
                .title(soft ? R.string.soft_update_title : R.string.hard_update_title)
                .positive(soft ? R.string.update_confirm : R.string.update_download)
                .negative(R.string.update_cancel)
                .negativeVisibility(forceUpdate ? View.GONE : View.VISIBLE)
                .positive(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // If the newest firmware is already on the phone, a toast asks the user to
                        // connect instead of downloading again.
                        if (!soft && isLatestFirmwareDownload())
                        {
                            ToastUtil.toastShow(R.string.latest_firmware_already_download_connect_to_update);
                        }
                        else
                        {
                        	// Read permission comes first; on grant the cancel time is cleared so
                        	// later automatic checks prompt without delay, and the download goes
                        	// through WifiChecker, whose ok path requests write permission in
                        	// checkPermission.
                        	PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(mActivity,
                            new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new PermissionsResultAction(){
                                
                                @Override
                                public void onGranted()
                                {
		                            SystemInfo.setLatestCancelDownloadTime(mContext, null);
		                            final Intent service = new Intent(mContext.getApplicationContext(), UpdateService.class);
		                            service.putExtra("download_url", info.download_url);
		                            // download_type is 0 for the app and 1 for camera firmware;
		                            // the remote-controller path uses 2.
		                            service.putExtra("download_type", soft ? 0 : 1);
		                            service.putExtra("download_code", info.version_code);
		                            service.putExtra("download_name", info.version_name);
		                            
		                            WifiChecker.obtain(mContext)
		                                    .message(R.string.current_net_is_not_wifi)
		                                    .okOptions(new WifiChecker.Options()
		                                    {
		                                        @Override
		                                        public void call()
		                                        {
		                                            checkPermission(service, soft);
		                                        }
		                                    })
		                                    .cancelOptions(new WifiChecker.Options()
		                                    {
		                                        @Override
		                                        public void call()
		                                        {
		
		                                        }
		                                    })
		                                    .check();
                                }

                                public void onDenied(String permission)
                                {
                                    // On denial a dialog offers to open this app's system settings
                                    // page so the permission can be granted there.
                                    BottomTextDialog
                                            .obtain(mContext)
                                            .content(R.string.madv_helper_storage_message)
                                            .title(R.string.system_remider_text)
                                            .positive(R.string.madv_helper_setting)
                                            .negative(R.string.madv_helper_cancel)
                                            .positive(
                                                    new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick (View view)
                                                        {
                                                            Intent intent = new Intent(
                                                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                                                            mContext.startActivity(intent);
                                                        }
                                                    }).show();
                                }
                            });
                        }
                    }
                })
                .negative(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Storing now is what endCheck later passes to checkUpdateTime to suppress
                        // automatic prompts; the event is posted to EventHelper after it.
                        SystemInfo.setLatestCancelDownloadTime(mContext, new Date());
                        EventHelper.post(CustomMessageConstant.CHECK_NEW_VERSION_REMINDER);
                    }
                })
                .show();
    }

	private void checkPermission(final Intent intent, final boolean isSoft) 
	{
	    // Does nothing unless the context is an Activity. On grant, firmware is checked once more
	    // against the local download; otherwise a non-cancelable progress dialog is shown, and
	    // 1000 ms later UiThreadExecutor dismisses it and starts the service.
	    if (mContext instanceof Activity)
	    {
	        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(mActivity,
	        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionsResultAction()
	        {
	            public void onGranted()
	            {
	                boolean isSame = !isSoft && isLatestFirmwareDownload();
	                if (!isSame)
	                {
	                    final MyProgressDialog dialog = new MyProgressDialog(mContext, mContext.getString(R.string.update_downloading));
	                    dialog.setCancelable(false);
	                    dialog.show();
	                    UiThreadExecutor.runTask("StartUpdate", new Runnable()
	                    {
	                        @Override
	                        public void run()
	                        {
	                            dialog.dismiss();
	                            mContext.startService(intent);
	                        }
	                    }, 1000L);
	                }
	                else
	                {
	                    ToastUtil.toastShow(R.string.latest_firmware_already_download_connect_to_update);
	                }
	            }

	            public void onDenied(String permission)
	            {
	                // Only a denial of write storage shows the explanation dialog with a shortcut
	                // to app settings; any other permission name is ignored.
	                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
	                {
	                    BottomTextDialog.obtain(mContext)
	                            .content(R.string.storage_permission_message)
	                            .title(R.string.system_remider_text)
	                            .positive(R.string.camera_setting, new View.OnClickListener()
	                            {
	                                        @Override
	                                        public void onClick(View arg0)
	                                        {
	                                            Intent intent = new Intent(
	                                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	                                            intent.setData(Uri.parse("package:" + mContext.getPackageName()));
	                                            mContext.startActivity(intent);
	                                        }
	                            })
	                            .show();
	                }
	            }
	        });
	    }
	}
    
    private void checkPermissionAndUpdateRemoter(final VERSION_INFO info)
    {
        if (mContext instanceof Activity)
        {
            // No dialog or Wi-Fi check here; the download starts once write permission is granted,
            // and a denial is silent.
            PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(mActivity,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionsResultAction()
            {
                public void onGranted()
                {
                    final Intent service = new Intent(mContext.getApplicationContext(), UpdateService.class);
                    service.putExtra("download_url", info.download_url);
                    service.putExtra("download_type", 2);
                    service.putExtra("download_code", info.version_code);
                    service.putExtra("download_name", info.version_name);
                    mContext.startService(service);
                }

                public void onDenied(String permission)
                {
                }
            });
        }
    }

}
