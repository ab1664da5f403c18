/*
 * Handles a finished update download, whether the system download manager reports it or the update
 * service's own already-downloaded broadcast does. It acts by which of the service's static
 * download IDs the broadcast matches: the app package is opened for install, a firmware file is
 * moved to its final name and a finish screen opens, or the remote version and file name are
 * recorded. After every broadcast it posts a completion event. It then stops the update service
 * once none of the three downloads is pending, running or paused.
 */
package module.home.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import bootstrap.appContainer.AppStorageManager;

import foundation.helper.SystemInfo;

import java.io.File;

import module.CustomMessageConstant;
import uikit.component.EventHelper;

class CompleteReceiver extends BroadcastReceiver {
    /**
     * Kept from the last onReceive so downApkComplete can build and start its intent.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        // Both broadcasts carry the ID under one key, because the service's own intent uses the
        // literal extra_download_id, which is the value of EXTRA_DOWNLOAD_ID. A missing extra
        // gives 0.
        long downloadComplete = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        DownloadManager dManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query downloadQuery = new DownloadManager.Query().setFilterById(downloadComplete);
        Cursor cursor = dManager.query(downloadQuery);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                // Only a successful download is acted on. Any other status falls through to the
                // event and service check below.
                if (statusIndex >= 0 && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                    if (downloadComplete == UpdateService.apkDownloadID) {
                        String filePath = AppStorageManager.getDownloadDir() + "/MadV/download/apk/" + UpdateService.fileName;
                        downApkComplete(filePath);
                    } else if (downloadComplete == UpdateService.binDownloadID) {
                        SystemInfo.setLocalVersionName(context, UpdateService.firmName);
                        SystemInfo.setLocalFWFileName(context, UpdateService.fileName);
                        // The service downloads firmware as the name plus .tmp while the static
                        // fileName keeps the plain name, so the finished file is moved from
                        // name.tmp to name here.
                        String filePath = AppStorageManager.getDownloadDir() + File.separator + "MadV/download/bin" + File.separator + UpdateService.fileName;
                        File f = new File(filePath + ".tmp");
                        f.renameTo(new File(filePath));
                        Intent i = new Intent(context,
                                FirmDownloadFinishedActivity.class);
                        // NEW_TASK is needed to start an activity from a receiver's context.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    } else if (downloadComplete == UpdateService.remoterDownloadID) {
                        SystemInfo.setLocalRWVersionName(context, UpdateService.remoterName);
                        SystemInfo.setLocalRWFileName(context, UpdateService.fileName);
                    }
                }
            }
            cursor.close();
        }
        EventHelper.post(CustomMessageConstant.UPDATE_FILE_DOWNLOAD_COMPLETE);
        if (!hasPendingUpdateDownload(dManager)) {
            Intent serviceMain = new Intent(context, UpdateService.class);
            context.stopService(serviceMain);
        }
    }

    private boolean hasPendingUpdateDownload(DownloadManager dManager) {
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(UpdateService.apkDownloadID, UpdateService.binDownloadID, UpdateService.remoterDownloadID)
                .setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        Cursor c = dManager.query(query);
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }


    private void downApkComplete(String filePath) {
        File file = new File(filePath);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.DEFAULT");
        // targetSdk 24 and later refuse file:// URIs in intents: the app's FileProvider hands the apk over.
        Uri apkUri = android.support.v4.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

}
