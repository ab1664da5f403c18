/*
 * Starts or reuses a system download for an app package, a firmware file or a remote file, chosen
 * by the type extra: 0, 1 or any other value. The file name and the download ID go into static
 * fields that CompleteReceiver reads when the download finishes. Each type's URL and download ID
 * are also saved as JSON in preferences. A later request for the same URL can then reuse a
 * successful earlier download instead of fetching it again. The receiver is registered on the
 * first start with an intent and unregistered when the service is destroyed.
 */
package module.home.update;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import bootstrap.appContainer.AppStorageManager;

import com.google.gson.Gson;
import com.zenrinex.madv.R;

import java.io.File;

import uikit.component.SPHelper;
import uikit.component.Util;

@SuppressLint("NewApi")
public class UpdateService extends Service {
    CompleteReceiver completeReceiver;
    public static final String DOWNLOAD_TYPE = "download_type";
    public static final String DOWNLOAD_URL = "download_url";
    public static final String DOWNLOAD_CODE = "download_code";
    public static final String DOWNLOAD_NAME = "download_name";
    public static final String MADV_BC_APK_ALREADY_DOWNLOAD = "MADV_BC_APK_ALREADY_DOWNLOAD";
    /**
     * Shared with CompleteReceiver and overwritten by each start, so the receiver sees the name
     * set by the latest request.
     */
    public static String fileName;

    public static String firmName;

    public static String remoterName;

    private int type;
    private String url;
    private int code;

    private String name;

    private SPHelper mSpHelper;


    /**
     * Latest download ID per type, set for new and reused downloads alike and compared against the
     * ID in each completion broadcast.
     */
    public static long apkDownloadID;

    public static long binDownloadID;

    public static long remoterDownloadID;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            url = intent.getStringExtra(DOWNLOAD_URL);
            type = intent.getIntExtra(DOWNLOAD_TYPE, 0);
            code = intent.getIntExtra(DOWNLOAD_CODE, 0);
            name = intent.getStringExtra(DOWNLOAD_NAME);
            // The name is the URL's last segment: a URL ending in /files/app-release gives
            // app-release.apk for type 0, and other types keep the segment unchanged. Without a
            // slash past the first character, the name is the current time in milliseconds plus
            // .apk or .bin.
            if (url.lastIndexOf("/") > 0 && url.lastIndexOf("/") < url.length()) {
                if (type == 0) {
                    fileName = url.substring(url.lastIndexOf("/") + 1);
                    if (!fileName.endsWith(".apk")) {
                        fileName += ".apk";
                    }
                } else if (type == 1) {
                    // This name is the version name CompleteReceiver stores after a successful
                    // firmware download.
                    firmName = name;
                    fileName = url.substring(url.lastIndexOf("/") + 1);
                } else {
                    remoterName = name;
                    fileName = url.substring(url.lastIndexOf("/") + 1);
                }

            } else {
                if (type == 0) {
                    fileName = System.currentTimeMillis() + ".apk";
                } else if (type == 1) {
                    firmName = name;
                    fileName = System.currentTimeMillis() + ".bin";
                } else {
                    remoterName = name;
                    fileName = System.currentTimeMillis() + ".bin";
                }
            }

            // Registered once per service instance. It also listens for the service's own
            // broadcast, so a reused download is handled like a fresh one.
            if (completeReceiver == null) {
                completeReceiver = new CompleteReceiver();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                intentFilter.addAction(UpdateService.MADV_BC_APK_ALREADY_DOWNLOAD);

                registerReceiver(completeReceiver, intentFilter);
            }
            downloadFile(type, fileName);
        }
    }

    private void downloadFile(int type, String fileName) {

        mSpHelper = SPHelper.obtain(this, "update_info");
        long downType;
        DownloadManager dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Every type other than 0 shares the bin folder.
        String filePath = AppStorageManager.getDownloadDir() + "/" + (type == 0 ? "MadV/download/apk" : "MadV/download/bin");
        File f = new File(filePath);

        if (!f.exists()) {
            f.mkdirs();
        }
        boolean alreadyDownload;

        String preferenceName;

        if (type == 0) {
            preferenceName = "soft_version";
        } else if (type == 1) {
            // Only this local parameter gets .tmp. The static fileName stays plain so the receiver
            // can rename the file after success.
            fileName += ".tmp";
            preferenceName = "hard_version";
        } else {
            preferenceName = "remoter_version";
        }

        // An existing file counts as finished only when the saved entry for this type has the same
        // URL and its download reports STATUS_SUCCESSFUL. In every other case the file is deleted
        // and a new download is queued.
        if (new File(filePath, fileName).exists()) {
            String json = mSpHelper.getString(preferenceName);
            alreadyDownload = false;
            downType = 0;
            if (Util.isNotEmpty(json)) {
                Entity entity = new Gson().fromJson(json,
                        Entity.class);
                if (Util.isAllNotEmptyAndEquals(url, entity.getDownloadUrl())) {
                    downType = entity.getDownloadId();
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downType);
                    Cursor c = dManager.query(query);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            if (statusIndex >= 0) {
                                int status = c.getInt(statusIndex);
                                alreadyDownload = (status == DownloadManager.STATUS_SUCCESSFUL);
                            } else {
                                alreadyDownload = false;
                            }
                        }
                        c.close();
                    }
                } else {
                    new File(filePath, fileName).delete();
                }
            }
            if (!alreadyDownload) {
                new File(filePath, fileName).delete();
            }
        } else {
            alreadyDownload = false;
            downType = 0;
        }

        // The broadcast runs CompleteReceiver's success path at once with the saved ID, for
        // example opening the stored package for install, without downloading again.
        if (alreadyDownload) {
            if (type == 0) {
                apkDownloadID = downType;
            } else if (type == 1) {
                binDownloadID = downType;
            } else {
                remoterDownloadID = downType;
            }
            Intent intent = new Intent(MADV_BC_APK_ALREADY_DOWNLOAD);
            intent.putExtra("extra_download_id", downType);
            sendBroadcast(intent);
        } else {
            DownloadManager.Request request = new DownloadManager.Request(Uri
                    .parse(url));
            if (type == 0) {
                // Firmware is written under its .tmp name, which CompleteReceiver renames after
                // success.
                request.setDestinationInExternalPublicDir("MadV/download/apk", fileName);
            } else {
                request.setDestinationInExternalPublicDir("MadV/download/bin", fileName);
            }
            request.allowScanningByMediaScanner();
            request.setTitle(getString(R.string.madv_version_update));
            request.setDescription(getString(R.string.madv_version_updating));
            // The system notification is shown while the download runs and stays after it
            // completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            long downloadId = dManager.enqueue(request);

            Entity entity = new Entity();
            entity.setCode(code);
            entity.setDownloadUrl(url);
            entity.setDownloadId(downloadId);

            if (type == 0) {
                apkDownloadID = downloadId;
            } else if (type == 1) {
                binDownloadID = downloadId;
            } else {
                remoterDownloadID = downloadId;
            }

            // This saved entry is what the existence check above reads on the next start of the
            // same type.
            mSpHelper.setString(preferenceName, new Gson().toJson(entity));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(completeReceiver);
    }

    /**
     * Gson writes and reads the public fields code, downloadUrl and downloadId as the stored JSON.
     */
    public static class Entity {
        public int code;
        public String downloadUrl;
        public long downloadId;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public long getDownloadId() {
            return downloadId;
        }

        public void setDownloadId(long downloadId) {
            this.downloadId = downloadId;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }
    }
}
